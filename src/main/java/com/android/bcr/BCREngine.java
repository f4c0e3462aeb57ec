/*
 * Wraps a native business-card recognition library behind a lazily created singleton. getInstance
 * loads the shared library from a configurable directory, then builds the engine from a raw
 * resource descriptor using the context stored by BCREngineInit or BCREngineInit2, so one of those
 * must run first. Each recognition call (byte buffer, file or signature string) fills a fresh
 * BCR_RESULT that the instance keeps until the next call. parseBcrResults, backupBinMap,
 * getTextImage, getCardRotation and getCardBound then read that stored result. Progress callbacks
 * are forwarded to the registered OnOcrListener, and a cancel flag set by cancelOcrProgress makes
 * the next callback return false; the loading, ongoing, suspend and cancel flags are static and
 * shared.
 */
package com.android.bcr;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BCREngine {
	/**
	 * Listener to receive character recognition progress updates.
	 */
	public interface OnOcrListener {
		/** Called when progress updated */
		boolean onOcrProgressUpdated(int progress);
	}

	private static final String TAG = "BCREngine";

	// Result codes returned by the native engine
	public static final int OCR_RESULT_OK = 1;
	public static final int OCR_ERR_GENERAL_ERROR = -1;
	public static final int OCR_ERR_MEM_ERROR = -2;
	public static final int OCR_ERR_WRONG_FOCUS = -3;
	public static final int OCR_ERR_LIGHT_WEAK = -4;
	public static final int OCR_ERR_NOT_RECOGNIZABLE = -6;
	public static final int OCR_ERR_LANGUAGE_NOT_SUPPORTED = -7;
	public static final int OCR_ERR_USER_CANCELED = -10;
	/**
	 * FIND_NO_TEXT_LINE_IN_PAGE and PAGE_LIGHT_TOO_WEAK have no case in OcrResultToStringId, so
	 * they get its default message.
	 */
	public static final int FIND_NO_TEXT_LINE_IN_PAGE = -8;
	public static final int PAGE_LIGHT_TOO_WEAK = -5;

	public static final int LANGUAGE_NOT_SUPPORT = -100;

	public static final int COUNTRY_CODE_JAPAN = 0;
	public static final int COUNTRY_CODE_KOREAN = 1;
	public static final int COUNTRY_CODE_CHINA = 2;

	public static final int INPUT_IMAGE_WIDTH = 1600;
	public static final int INPUT_IMAGE_HEIGHT = 1200;

	/**
	 * Language bit mask passed to every recognition call; 3 is LANGUAGE_ChsSimp |
	 * LANGUAGE_ChsTrad. setLanguage replaces it for all later calls.
	 */
	public static int mLanguages = 3;

	/**
	 * Each language owns one distinct bit from 0 to 17, so several can be OR-ed into mLanguages;
	 * the bits are not declared in numeric order.
	 */
	public static final int LANGUAGE_ChsSimp = (1 << 0);
	public static final int LANGUAGE_ChsTrad = (1 << 1);
	public static final int LANGUAGE_Japan = (1 << 2);
	public static final int LANGUAGE_Korean = (1 << 3);
	public static final int LANGUAGE_France = (1 << 4);
	public static final int LANGUAGE_Spain = (1 << 5);
	public static final int LANGUAGE_Italy = (1 << 8);
	public static final int LANGUAGE_Portuguese = (1 << 6);
	public static final int LANGUAGE_German = (1 << 7);
	public static final int LANGUAGE_Dutch = (1 << 9);
	public static final int LANGUAGE_Russia = (1 << 10);
	public static final int LANGUAGE_Greek = (1 << 11);
	public static final int LANGUAGE_Turkish = (1 << 12);
	public static final int LANGUAGE_Swedish = (1 << 13);
	public static final int LANGUAGE_Finnish = (1 << 14);
	public static final int LANGUAGE_Danish = (1 << 15);
	public static final int LANGUAGE_Norwegian = (1 << 16);
	public static final int LANGUAGE_Hungarian = (1 << 17);

	/**
	 * Read by getInstance when the singleton is first built, so it must be set before that call.
	 */
	public static Context mContext;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built engine to
	 * other threads.
	 */
	private static volatile BCREngine INSTANCE;

	private static boolean mLibLoaded = false;
	/**
	 * Set by cancelOcrProgress and cleared by the first progress callback that sees it, so exactly
	 * one callback returns false per cancel request.
	 */
	private static boolean mDoCancelAction = false;
	private static boolean mSuspendOcr = false;
	/**
	 * True only while a recognition call runs; suspendOcrProgress and cancelOcrProgress do nothing
	 * when it is false.
	 */
	private static boolean mBcrOnGoing = false;

	private OnOcrListener mOcrListener;
	private FindCardPara find_card_para;
	/**
	 * Result of the last successful recognition, or null after a failure, so the getters fall back
	 * to defaults.
	 */
	private BCR_RESULT mBcrResult;
	/**
	 * Flattened size table built by parseBcrResults; null until the first parse.
	 */
	private short[] textLinesArray;
	/**
	 * When false, the recognition methods skip the native call and return their failure value.
	 */
	private boolean mEngineInitSuccessed;

	// Word segment file
	public static final String STRING_OCR_WORDSEG_FILE = "/wordsegdict_chn.dat";
	/**
	 * Used only by loadBcrLibrary; changing it after a successful load has no effect because
	 * loading is not repeated.
	 */
	private static String mLIBPATH = "/data/data/com.pelrofen.camcardhd/lib";

	protected BCREngine(Context context) {
		Log.i(TAG, "BCREngine()");
		find_card_para = null;
		mBcrResult = null;
		textLinesArray = null;
		mOcrListener = null;

		// The raw resource lives inside the package file, so the engine gets the shared descriptor
		// plus the resource's start offset and length within it.
		AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.tempdata);
		long offset = fd.getStartOffset();
		long length = fd.getLength();
		// Only OCR_RESULT_OK counts as success; the instance is still created on failure and then
		// recognizes nothing.
		int nRet = InitBCREngineByFd(fd.getFileDescriptor(), offset, length);
		if (nRet == OCR_RESULT_OK) {
			mEngineInitSuccessed = true;
		} else {
			mEngineInitSuccessed = false;
		}

		// Preview detection parameters reused by every findCardInPreview call.
		find_card_para = new FindCardPara();
		find_card_para.dirFlag = 0;
		find_card_para.displayFlag = 1;
		find_card_para.drawColor = 0;
	}

	/**
	 * Set the directory the BCR library is loaded from.
	 */
	public static void setLibPath(String libPath) {
		mLIBPATH = libPath;
	}

	/**
	 * Load the native BCR library.
	 *
	 * @return true if the library is loaded, false if loading failed.
	 */
	private static boolean loadBcrLibrary() {

		// Loads once per process; after a failure the flag stays false, so the next getInstance
		// tries again.
		if (!mLibLoaded) {
			try {
				CardUtils.logDebug("BCRNativeInterface", "<<<<<<<<<<<<<<>>>>>>>>>>>Try to load the BCR library....");
				// System.load needs an absolute path, so the file name is appended to the
				// configured directory.
				System.load(mLIBPATH + "/libscr-bcr.so");
				
				mLibLoaded = true;
			} catch (UnsatisfiedLinkError ex) {
				CardUtils.logError(TAG, "Cannot load libbcr.so library:\n " + ex.toString());
				return false;
			} catch (Exception e) {
				CardUtils.logError(TAG, "Cannot load libbcr.so library:\n " + e.toString());
				return false;
			}
		}

		return true;
	}

	public static boolean isBcrLoad() {
		return mLibLoaded;
	}

	/**
	 * verify bcr sn
	 */
	public static boolean verifySN(String strSN, String type, String version, int days) {
		// A native method cannot be bound before the library is loaded, so this returns false
		// instead of calling it.
		if(!mLibLoaded) {
            return false;
        } else {
			return VerifySN(strSN, type, version, days);
		}
    }
	
	/**
	 * verify bcr sn
	 */
	private static native boolean VerifySN(String strSN, String type, String version, int days);

	/**
	 *  recognize card signature
	 */
	public boolean recogSignature(String strSignature) {
		int recResult = OCR_ERR_GENERAL_ERROR;
		int str_Recresult = OCR_ERR_GENERAL_ERROR;
		if(mEngineInitSuccessed) {
			mBcrOnGoing = true;
            str_Recresult = OCR_ERR_GENERAL_ERROR;

            // A new result object per call; the native side fills it and the arrays passed
            // alongside it.
            mBcrResult = new BCR_RESULT();

            try {
                recResult = recogSignature(strSignature, mBcrResult, mBcrResult.pLinePos, mBcrResult.pLineItem, mBcrResult.pLineText);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                // An out-of-range array access during native filling is treated as an ordinary
                // recognition failure.
                recResult = OCR_ERR_GENERAL_ERROR;
            }

            if (recResult == OCR_RESULT_OK) {
                str_Recresult = OCR_RESULT_OK;
            } else {
                Log.v(TAG, "failed to recognized!");
                str_Recresult = OCR_ERR_GENERAL_ERROR;
                mBcrResult = null;
            }

            mBcrOnGoing = false;
		}
		
		// Also false when engine initialisation failed, since the result code then keeps its
		// initial error value.
		return (str_Recresult == OCR_RESULT_OK);
	}

	/**
	 * Returning false reports cancellation; the listener's own return value is ignored here.
	 */
	public boolean showOcrProgress(int current_level) {
		Log.i(TAG, String.format("current_level=%d\n", current_level));
		setBcrProgress(current_level);

		if (mDoCancelAction) {
            mDoCancelAction = false;

			return false;
		}

		return true;
	}

	/**
	 * Static variant that reaches the singleton; it still checks the cancel flag when no instance
	 * exists.
	 */
	public static boolean showRecognizingProgress(int current_level) {
		Log.i(TAG, String.format("current_level=%d\n", current_level));
		if (INSTANCE != null) {
			INSTANCE.setBcrProgress(current_level);
		} else {
			Log.e(TAG, "BCR engine instance is null!");
		}

		if (mDoCancelAction) {
			mDoCancelAction = false;

			return false;
		}

		return true;
	}

	public boolean isBcrOnGoing() {
		return mBcrOnGoing;
	}

	public boolean isOcrSuspended() {
		return mSuspendOcr;
	}

	/**
	 * Records the state for isOcrSuspended and forwards it to the native engine.
	 */
	public void suspendOcrProgress(boolean bSuspend) {
		if (mBcrOnGoing) {
			mSuspendOcr = bSuspend;
			SuspendOcr(bSuspend);
		}
	}

	public void cancelOcrProgress() {
		if (mBcrOnGoing) {
			// Setting the flag before resuming means the first progress callback after the resume
			// already sees the cancel.
			mDoCancelAction = true;

			// resume from pause
			suspendOcrProgress(false);
		}
	}

	private void setBcrProgress(int current_level) {
		if (mOcrListener != null) {
			Log.i(TAG, "set progress here.....");
			mOcrListener.onOcrProgressUpdated(current_level);
		} else {
			Log.e(TAG, "mOcrListener==null");
		}
	}

	/**
	 * The library stays loaded, so the next getInstance only builds a new engine.
	 */
	public static void freeInstance() {
		if (INSTANCE != null) {
			Log.i(TAG, "BCR freeInstance...");
			INSTANCE.UninitializeBCREngine();
			// Must run before INSTANCE is cleared because resetStates reads INSTANCE.
			INSTANCE.resetStates();
			INSTANCE = null;
		}
	}

	public static void BCREngineInit2(Context context) {
		mContext = context;
	}

	public static BCREngine BCREngineInit(Context context) {
		mContext = context;
		return getInstance();
	}

	/**
	 * Returns null when the library cannot be loaded and no engine exists yet; confidence
	 * highlighting is switched off on every call, not only at creation.
	 */
	public static BCREngine getInstance() {
		if (loadBcrLibrary()) {
			if (INSTANCE == null) {
				synchronized (BCREngine.class) {
					if (INSTANCE == null) {
						INSTANCE = new BCREngine(mContext);
					}
				}
			}
		}
		if (INSTANCE != null) INSTANCE.EnableConfidenceHighlight(false);
		return INSTANCE;
	}

	/**
	 * Works on the singleton rather than this object; does nothing when the preview parameters are
	 * missing.
	 */
	public void resetStates() {
		if (INSTANCE.find_card_para != null) {
			INSTANCE.find_card_para.drawColor = 0;
			INSTANCE.find_card_para.moveLineCount = 0;
			INSTANCE.ResetEngineStates();
			mSuspendOcr = false;
		}
	}

	/**
	 * A null listener is accepted; progress updates are then only logged.
	 */
	public void setOnOcrListener(OnOcrListener l) {
		if (l != null) {
			Log.i(TAG, "Set message handler for BCR....");
		} else {
			Log.e(TAG, "msg handler is null!");
		}
		mOcrListener = l;
	}

	public FindCardPara getFindCardPara() {
		return find_card_para;
	}

	/**
	 * width and height go into the native slots named searchLen and languages. A positive native
	 * result counts as OCR_RESULT_OK only when drawColor is above 0; for example 2 with drawColor
	 * 0 is returned as 2, and negative error codes pass through unchanged.
	 */
	public int findCardInPreview(byte[] bData, int width, int height) {
		int nRecognizable = FindCardInPreview(bData, width, height, find_card_para);

		if (nRecognizable > 0 && find_card_para.drawColor > 0) {
			return OCR_RESULT_OK;
		} else {
			return nRecognizable;
		}
	}

	/**
	 * Unlike recognizeBusinessCard, returns the native code itself, or OCR_ERR_GENERAL_ERROR when
	 * the engine failed to initialise.
	 */
	public int recognizeBusinessCardFromFile(String fullPath) {
		int recResult = OCR_ERR_GENERAL_ERROR;
		int str_Recresult = OCR_ERR_GENERAL_ERROR;

		if (mEngineInitSuccessed) {
			// Clears the preview draw state before each recognition.
			find_card_para.drawColor = 0;
			mBcrOnGoing = true;
			str_Recresult = OCR_ERR_GENERAL_ERROR;
			if (mBcrResult != null) {
				mBcrResult = null;
			}
			mBcrResult = new BCR_RESULT();
			
			// Passes 0 as searchLen and no bin map buffer; results arrive in mBcrResult and its
			// arrays.
			recResult = RecognizeCardFromFile(fullPath, mLanguages, 0, mBcrResult, mBcrResult.pLinePos,
					mBcrResult.pLineItem, mBcrResult.pLineText, null);

			if (recResult == OCR_RESULT_OK) {
				str_Recresult = OCR_RESULT_OK;
				Log.v(TAG, "recognized!");
			} else {
				Log.v(TAG, "failed to recognized!");
				str_Recresult = recResult;
				mBcrResult = null;
			}

			mBcrOnGoing = false;
		}

		return str_Recresult;
	}

	/**
	 * Maps a result code to a message resource; OCR_ERR_WRONG_FOCUS shares the not-recognizable
	 * message, OCR_ERR_MEM_ERROR falls through to the user-canceled message, and any other code
	 * gets the default.
	 */
	public static int OcrResultToStringId(int nOcrError) {
		switch (nOcrError) {
		case OCR_ERR_LANGUAGE_NOT_SUPPORTED:
			return R.string.ocr_err_msg_language_not_supported;
		case OCR_ERR_LIGHT_WEAK:
			return R.string.ocr_err_msg_light_weak;
		case OCR_ERR_WRONG_FOCUS:
			return R.string.ocr_err_msg_image_not_recognizable;
		case OCR_ERR_NOT_RECOGNIZABLE:
			return R.string.ocr_err_msg_image_not_recognizable;
		case OCR_ERR_MEM_ERROR:
		case OCR_ERR_USER_CANCELED:
			return R.string.ocr_err_msg_user_canceled;
		default:
			return R.string.ocr_err_msg_null_pointer;
		}
	}

	/**
	 * Reduces the native code to a boolean, so callers cannot tell which error occurred.
	 */
	public boolean recognizeBusinessCard(byte[] bData, String strTmpFile) {
		int recognizedResult = OCR_ERR_GENERAL_ERROR;
		boolean bSuccess = false;

		if (mEngineInitSuccessed) {
			find_card_para.drawColor = 0;
			mBcrOnGoing = true;
			mBcrResult = new BCR_RESULT();
			
			recognizedResult = RecognizeCard(bData, mLanguages, 0, strTmpFile, mBcrResult, mBcrResult.pLinePos,
					mBcrResult.pLineItem, mBcrResult.pLineText, null);

			if (recognizedResult == OCR_RESULT_OK) {
				bSuccess = true;
				Log.v(TAG, "recognized!");
			} else {
				Log.v(TAG, "failed to recognized!");
				bSuccess = false;
				mBcrResult = null;
			}

			mBcrOnGoing = false;
		}

		return bSuccess;
	}

	public static void setLanguage(int languages) {
		mLanguages = languages;
	}

	public int getCardRotation() {
		if (mBcrResult == null) {
			return 0;
		}

		return mBcrResult.nCardRotation;
	}

	/**
	 * Returns the native array with eight coordinates per text line, or { 0, -1 } when no result
	 * is stored.
	 */
	public int[] getCardBound() {
		if (mBcrResult == null) {
			return new int[] { 0, -1 };
		}

		return mBcrResult.pCardBound;
	}

	/**
	 * Line indices reordered by type, built by parseBcrResults; backupBinMap walks it, so parsing
	 * must come first.
	 */
	private ArrayList mLinesSequenceList;

	/**
	 * Turns the stored result into ContactItem objects and, as a side effect, builds
	 * textLinesArray and mLinesSequenceList; returns null when there is no result or no line.
	 */
	public ArrayList parseBcrResults() {
		Log.i(TAG, "Parse BCR results...");
		ArrayList elementsList;

		if (mBcrResult == null) {
			return null;
		}

		if (mBcrResult.nLineNum <= 0) {
			return null;
		}

		elementsList = new ArrayList();
		
		// 18 header counters, followed by the size entries of each text line
		ArrayList ContactTextLines = new ArrayList();
		// One counter per line type at indices 0 to 17; the per-line size entries are inserted
		// after them.
		for (int i = 0; i < 18; i++) {
			ContactTextLines.add(new Integer(0));
		}

		int nLineNum = mBcrResult.nLineNum;
		int LengOfLineType = mBcrResult.pLineType.length;
		int[] CardBoundPos = getCardBound();
		mLinesSequenceList = new ArrayList();
		ContactItem previousItem = null;
		ContactItem prePreItem = null;
		ContactItem typeTwoItem = null;
		ContactItem currentItem = null;
		AddressContactItem addressContantItem = null;
		// Bounded by both the reported count and the array size, so a native count above 32 cannot
		// overrun.
		for (int i = 0; i < nLineNum && i < LengOfLineType; i++) {
			int lineType = mBcrResult.pLineType[i];

			int nNumOfSameElement = ((Integer) ContactTextLines.get(mBcrResult.pLineType[i])).intValue();
			ContactTextLines.set(mBcrResult.pLineType[i], nNumOfSameElement + 1);
			int nIdx = 0;
			// nIdx counts earlier lines of smaller type, so a new line goes ahead of earlier lines
			// of its own type. For types 3, 1, 3 the list becomes [0], then [1, 0], then [1, 2,
			// 0].
			for (int iElementType = 0; iElementType < mBcrResult.pLineType[i]; iElementType++) {
				nIdx += ((Integer) ContactTextLines.get(iElementType)).intValue();
			}
			mLinesSequenceList.add(nIdx, new Integer(i));
			// Three slots per line after the 18 counters; the third line above has nIdx 1, so its
			// entries start at 21.
			int insertPos = nIdx * 3 + 18;
			
			// for text size
			if (insertPos <= ContactTextLines.size() && insertPos >= 0) {
				ContactTextLines.add(insertPos, new Integer(mBcrResult.pLinePos[i].width));
				ContactTextLines.add(insertPos + 1, new Integer(mBcrResult.pLinePos[i].height));

				// for binary map size
				if (mBcrResult.pBinMap[i] == null) {
					Log.d(TAG, "pOutResult.pBinMap[i]==null");
				} else {
					ContactTextLines.add(insertPos + 2, new Integer(mBcrResult.pBinMap[i].length));
				}
			} else {
				Log.d(TAG,"ContactTextLines.add() insertPos out of bounds");
			}

			// Type 11 starts an address item; a later type 12 line attaches to it as postcode
			// instead of joining the list.
			if (lineType == 11) {
				currentItem = addressContantItem = new AddressContactItem();
			} else {
				currentItem = new ContactItem();
			}

			currentItem.mContent = mBcrResult.pLineText[i];

			if ((!TextUtils.isEmpty(currentItem.mContent))
					&& ((mBcrResult.pLineType[i] == 5)
					|| (mBcrResult.pLineType[i] == 4)
					|| (mBcrResult.pLineType[i] == 3)
					|| (mBcrResult.pLineType[i] == 6))) {
                // For non-empty lines of types 3 to 6, every "p" becomes ",,".
                currentItem.mContent = currentItem.mContent.replace("p", ",,");
			}

			// itemCount is a byte, so zero or negative values leave the id list null.
			final byte itemCount = mBcrResult.pLineItem[i].itemCount;
			if (itemCount > 0) {
				currentItem.mIdList = new byte[itemCount];
				for (int index = 0; index < itemCount; ++index) {
					currentItem.mIdList[index] = mBcrResult.pLineItem[i].itemList[index];
				}
			} else {
				currentItem.mIdList = null;
			}
			
			currentItem.mBitData = mBcrResult.pBinMap[i];
			currentItem.mBound = mBcrResult.pLinePos[i];
			currentItem.mDefaultId = (byte) mBcrResult.pLineType[i];

			if (lineType == 12 && addressContantItem != null) {
				addressContantItem.postCodeItem = currentItem;
			} else {
				elementsList.add(currentItem);
			}

			CardUtils.logInfo(TAG, currentItem.mDefaultId + "_" + currentItem.mContent);	

			currentItem.dumy();

			// Remembers the last item of types 0, 1 and 2 for the upper-case name handling below.
			if (currentItem.mDefaultId == 0) {
				prePreItem = currentItem;
			} else if (currentItem.mDefaultId == 1) {
				previousItem = currentItem;
			} else if (currentItem.mDefaultId == 2) {
				typeTwoItem = currentItem;
			}

			// Reorders the line's four coordinate pairs starting at 8 * i into the order pair 1,
			// pair 3, pair 2, pair 0.
			currentItem.setBounds(
					new int[] { CardBoundPos[8 * i + 2], CardBoundPos[8 * i + 3],
							    CardBoundPos[8 * i + 6], CardBoundPos[8 * i + 7],
							    CardBoundPos[8 * i + 4], CardBoundPos[8 * i + 5],
							    CardBoundPos[8 * i + 0], CardBoundPos[8 * i + 1] });

		}

		/*
		 * OCR recognition result is fully upper case string, refactor the string
		 */
		if (prePreItem != null && NameRefactor.isUpperCaseStr(prePreItem.getContent())) {
			// Runs only when the last type-0 line is entirely upper case; only the last type-1 and
			// type-2 items are rewritten.
			if (previousItem != null) {
				previousItem.mContent = NameRefactor.refactorName(previousItem.mContent);
			}
			if (typeTwoItem != null) {
				typeTwoItem.mContent = NameRefactor.refactorName(typeTwoItem.mContent);
			}
		}

		textLinesArray = new short[ContactTextLines.size()];
		for (int i = 0; i < textLinesArray.length; i++) {
			// shortValue keeps the low 16 bits, so sizes above 32767 wrap to negative values.
			textLinesArray[i] = ((Integer) ContactTextLines.get(i)).shortValue();
		}

		return elementsList;
	}

	/**
	 * Writes each line's bin map, in the type order of mLinesSequenceList, into one file; false
	 * means no result, no lines, an open failure or a write/close failure.
	 */
	public boolean backupBinMap(String binFileName) {
		boolean status = false;

		if (mBcrResult == null) {
			return status;
		}

		if (mBcrResult.nLineNum <= 0) {
			return status;
		}

		File outFile = new File(binFileName);
		FileOutputStream out_stream;

		try {
			out_stream = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return status;
		}

		int nLineNum = mBcrResult.nLineNum;
		for (int i = 0; i < mLinesSequenceList.size(); i++) {
			try {
				if ((mLinesSequenceList.get(i) != null)
				&& (mBcrResult.pBinMap[((Integer) mLinesSequenceList.get(i)).intValue()] != null)) {
					if (mBcrResult.pBinMap[((Integer) mLinesSequenceList.get(i)).intValue()].length > 0) 
						out_stream.write(mBcrResult.pBinMap[((Integer) mLinesSequenceList.get(i)).intValue()]);
					else 
						Log.d(TAG, "pOutResult.pBinMap[mLinesSequenceList.get(i)].length <= 0");
					
				} else {
					Log.d(TAG, "(mLinesSequenceList.get(i)=null) || (pOutResult.pBinMap[mLinesSequenceList.get(i)] = null)");
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The stream is closed before returning so a failed write leaves no open file.
				try {
					out_stream.close();
				} catch (IOException ignored) {
				}
				return status;
			}
		}
		try {
			out_stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return status;
		}
		
		return true;
	}

	public short[] getTextLines() {
		return textLinesArray;
	}	
	
	/**
	 * Get the bitmap of special text line.
	 *
	 * @param nTextLine index of the text line
	 * @return Bitmap
	 */
	public Bitmap getTextImage(int nTextLine) {
		Bitmap retBm = null;

		if (mBcrResult == null) {
			return retBm;
		}

		if (nTextLine >= mBcrResult.nLineNum) {
			return retBm;
		}

		if (mBcrResult.pBinMap[nTextLine] == null) {
			return retBm;
		}

		// Each row is padded to whole bytes; width 13 takes 2 bytes, i.e. 16 pixels.
		int nWidth = mBcrResult.pLinePos[nTextLine].width;
		int nHeight = mBcrResult.pLinePos[nTextLine].height;
		int size = nWidth / 8;
        size += nWidth % 8 == 0 ? 0 : 1;
        size = size * 8;
		// row width padded to whole bytes
		int bitmapWidth = size;
		size = size * nHeight;

		try {
			int[] pixels = new int[size];

			if (pixels == null) {
				return retBm;
			}
			int bi = 0;
			// Reads size / 8 bytes; bit j of each byte, lowest first, becomes white when set and
			// black otherwise.
			for (int i = 0; i < size / 8; i++) {
				byte data = mBcrResult.pBinMap[nTextLine][i];
				for (int j = 0; j < 8; j++) {
					if (((1 << j) & data) > 0) {
						pixels[bi] = 0xffffffff;
					} else {
						pixels[bi] = 0xff000000;
					}
					bi++;
				}
			}

			retBm = Bitmap.createBitmap(pixels, bitmapWidth, nHeight, Bitmap.Config.RGB_565);
			// Tall, narrow lines are rotated a quarter turn; 16 by 30 is rotated because 16 < 30 *
			// 2 / 3 = 20.
			if (bitmapWidth < nHeight * 2 / 3) {
			    Matrix matrix = new Matrix();
				matrix.setRotate(-90);
				retBm = Bitmap.createBitmap(retBm, 0, 0, bitmapWidth, nHeight, matrix, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "getTextImage Error:" + e.toString());
			retBm = null;
		}

		return retBm;
	}

	/**
	 * A positive native result fetches the text lines in direction 0; otherwise returns null.
	 */
	public String recognizePageRegion(String fullPath, int nThreshold, int left, int top, int right, int bottom) {
		mBcrOnGoing = true;
		String retLines = null;
		if (RecognizePageRegion(fullPath, nThreshold, mLanguages, left, top, right, bottom) > 0) {
			mBcrOnGoing = false;
			retLines = GetPageTextLines(0);
		} else {
			mBcrOnGoing = false;
			retLines = null;
		}

		return retLines;
	}

	// parse the address
	public native static String[] ParseAddress(String strParas);

	// for company logo

	private native boolean InsertOneCompanyLogo(String logoFaceName, byte[] logoInfo, String dbFileName);

	private native byte[] SearchCompanyLogo(String input_str, String companyNameOutput, String pserson);

	// for Chinese word segment
	public native String[] GetPinYin(String strInput, boolean bOutput, int nNUM);

	public native String GetPageTextLines(int nDirection);

	// for BCR

	private native int InitBCREngine(String strTempPath);

	/**
	 * Returns OCR_RESULT_OK on success, as the constructor expects.
	 */
	private native int InitBCREngineByFd(FileDescriptor fd, long offset, long length);

	public native void EnableConfidenceHighlight(boolean enable);

	/**
	 * The result object and its arrays are passed separately, so the native side fills them in
	 * place.
	 */
	private native int RecognizeCard(byte[] bData, int languages, int searchLen, String strTmpFile, BCR_RESULT OutResult,
			RectBox[] pLinePos, ITEM_LIST[] pLineItem, String[] pLineText, byte[] pBinMap);

	private native int RecognizeCardFromFile(String fullPath, int languages, int searchLen, BCR_RESULT OutResult,
			RectBox[] pLinePos, ITEM_LIST[] pLineItem, String[] pLineText, byte[] pBinMap);

	private native int recogSignature(String strSignature, BCR_RESULT outResult,
			RectBox[] pLinePos, ITEM_LIST[] pLineItem, String[] pLineText);
			
	private native void ResetEngineStates();

	private native int FindCardInPreview(byte[] bData, int searchLen, int languages, FindCardPara findCardPara);

	private native void UninitializeBCREngine();

	private native void SuspendOcr(boolean bSuspend);

	public native int RecognizePageRegion(String fullPath, int nThreshold, int languages, int left, int top, int right, int bottom);

	public native String GetCompanyPinYin(String strInput, int nNUM);

	public native int GetChsStokeNum(char chS);

	public static native boolean saveTextImage(byte[] src, String dst_path);

}
