/*
 * Static helpers for the card app, grouped around card images, storage, text and contact data.
 * Image helpers first decode bounds only, take a sample size from calcSampleSize, and then rotate
 * and scale through a Matrix. decodeThumbnail backs several size-specific wrappers, and cropBitmap
 * reloads its crop through loadBitmapSampled. buildVCard turns one person's provider rows into
 * vCard text within the maxVcardSize budget, while script detection feeds pinyin conversion in
 * BCREngine and name ordering in buildDisplayName. Shared static state covers the lazily created
 * logger, the read-once pendingId, the label caches and the single error dialog, and no access to
 * any of it is synchronized.
 */
package com.pelrofen.camcardhd.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.bcr.BCREngine;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.EditContactActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.logging.LogWriter;
import com.pelrofen.logging.LogWriterFactory;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tsapp.CamCardUtil;
import com.pelrofen.util.CoornidateTransform;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardUtils {
	// script type of the first character, see getScriptType()
	private static final int TYPE_JAPANESE = 0;
	private static final int TYPE_KOREAN = 1;
	private static final int TYPE_CHINESE = 2;
	private static final int TYPE_OTHERS = 3;
	/**
	 * Level switches read by the log methods below; with these defaults only info and error
	 * messages reach the logger.
	 */
	private static boolean infoEnabled = true;
	private static boolean errorEnabled = true;
	private static boolean warnEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean traceEnabled = false;
	/**
	 * Each constant copies a CamCardUtil field with a different name, e.g. tmpDir takes
	 * CamCardUtil.imgDir and cacheDir takes CamCardUtil.thumbnailDir. saveGalleryImage,
	 * moveCardImage, isAccountDirReady and introCardZipPath join names straight onto these with no
	 * separator, while cropBitmap adds "/" itself.
	 */
	public static final String appDir = CamCardUtil.sdcardPath;
	public static final String baseDir = CamCardUtil.appDir;
	public static final String tmpDir = CamCardUtil.imgDir;
	public static final String cacheDir = CamCardUtil.thumbnailDir;
	public static final String exportDir = CamCardUtil.cardCateThumbDir;
	public static final String backupDir = CamCardUtil.imageFolderName;
	public static final String originalTmpImagePath = appDir
			+ "/CamCardHD/imgs/dealImgOrginalTmp.jpg";
	public static final String logDir = appDir + "/log";
	public static final String introCardZipPath = baseDir + "introCard.zip";

	// contact insert keys mapped to label types
	public static HashMap insertKeyTypes = new HashMap(12);

	static {
		insertKeyTypes.put("name", 2);
		insertKeyTypes.put("phonetic_name", 17);
		insertKeyTypes.put("phone", 3);
		insertKeyTypes.put("secondary_phone", 3);
		insertKeyTypes.put("tertiary_phone", 3);
		insertKeyTypes.put("email", 7);
		insertKeyTypes.put("secondary_email", 7);
		insertKeyTypes.put("tertiary_email", 7);
		insertKeyTypes.put("company", 10);
		insertKeyTypes.put("job_title", 9);
		insertKeyTypes.put("im_handle", 14);
		insertKeyTypes.put("notes", 13);
	}

	private static LogWriter logger;
	/**
	 * One-shot slot that holds -1 when empty; setPendingId overwrites any value not yet read.
	 */
	private static long pendingId = -1;
	public static void setPendingId(long id){
		pendingId = id;
	}
	/**
	 * Read-and-clear: a second call with no setPendingId in between returns -1.
	 */
	public static long getPendingId(){
		long result = pendingId;
		pendingId = -1;
		return result; 
	}

	public static HashMap labelNames = null;
	/**
	 * Byte budget that buildVCard checks when hasLimit is true; it is public and mutable, so a
	 * change applies to every later call.
	 */
	public static int maxVcardSize = 500;
	public static int defaultMaxSize = 500;

	/**
	 * Creates the shared logger on first use, and every log method calls this first, so no setup
	 * call is needed.
	 */
	private static void initLogger() {
		if (logger == null) {
			logger = LogWriterFactory.create("CamCardHD");
		}
	}

	/**
	 * Each log method drops the message when its switch is off or when tag or msg is null, so
	 * callers can pass values without checking them.
	 */
	public static void logTrace(String tag, String msg) {
		initLogger();
		if (traceEnabled && tag != null && msg != null) {
			logger.trace(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		initLogger();
		if (infoEnabled && tag != null && msg != null) {
			logger.info(tag, msg);
		}
	}

	public static void logError(String tag, String msg) {
		initLogger();
		if (errorEnabled && tag != null && msg != null) {
			logger.error(tag, msg);
		}
	}

	public static void logException(String tag, String msg, Throwable t) {
		initLogger();
		if (errorEnabled && tag != null && msg != null) {
			logger.error(tag, msg, t);
		}
	}

	public static void logDebug(String tag, String msg) {
		initLogger();
		if (debugEnabled && tag != null && msg != null) {
			logger.debug(tag, msg);
		}
	}

	/**
	 * Gated by warnEnabled and written at debug level, so with the defaults it logs nothing.
	 */
	public static void logVerbose(String tag, String msg) {
		initLogger();
		if (warnEnabled && tag != null && msg != null) {
			logger.debug(tag, msg);
		}
	}
	/**
	 * Hides the keyboard using the given view's window token; any failure, such as a null view, is
	 * swallowed.
	 */
	public static void hideSoftInput(Activity act,View view){
        try {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏软键盘
			imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}
	/**
	 * Uses the focused view's token; when nothing has focus, getCurrentFocus() returns null, the
	 * exception is swallowed and the call does nothing.
	 */
	public static void hideSoftInput(Activity act){
        try {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏软键盘
			imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}
	/**
	 * The two-argument Builder constructor exists from API 11, so only those releases get the
	 * theme from getDialogThemeId.
	 */
	public static AlertDialog.Builder newAlertDialogBuilder(Context context){
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			return new AlertDialog.Builder(context,CardUtils.getDialogThemeId());
		} else {
			return new AlertDialog.Builder(context);
		}
	}
	public static int getDialogThemeId() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			return AlertDialog.THEME_HOLO_LIGHT;
		} else {
			return AlertDialog.THEME_TRADITIONAL;
		}
	}
	/**
	 * Uses reflection to write !isDismiss into the private mShowing field on the dialog's direct
	 * superclass: false marks the dialog as showing, true as not showing. If that superclass has
	 * no such field or access fails, the exception is swallowed and nothing changes.
	 */
	public static void setDialogShowing(DialogInterface dialog,boolean isDismiss){
		try {
			Field mShowingField = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			mShowingField.setAccessible(true);
			mShowingField.set(dialog,!isDismiss);
		} catch (Exception e) {
		}
	}
	/**
	 * Full versions always get 50 and the preference is never touched. Otherwise the stored count
	 * (default 50) is read, and with minus it is decremented and written back only if the result
	 * is still 0 or more. Example: a stored 1 returns 0 and stores 0; a stored 0 returns -1 and
	 * leaves 0 stored, so a negative result means the allowance is used up.
	 */
	public static int consumeRemainingCount(Activity act,String key,boolean minus){
		int remeainCount = 50;
		if (!CamCardHDApplication.isFullVersion(act)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(act);
			int count = prefs.getInt(key, 50);
			remeainCount = minus ? count - 1 : count;
			CardUtils.logError("Util", "limit minus:" + minus + ",remeainCount:" + remeainCount);
			if (remeainCount >= 0 && minus)
				prefs.edit().putInt(key, remeainCount).commit();
		}
		return remeainCount;
	}
	/**
	 * Full-quality shortcut for the three-argument version; both are synchronized on the class, so
	 * concurrent saves run one at a time.
	 */
	public static synchronized boolean saveBitmap(String path, Bitmap b) {
		return saveBitmap(path, b, 100);
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Null-safe close; an IOException is printed, not rethrown.
	 */
	public static void closeQuietly(java.io.Closeable out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The old file is always deleted before writing, so it is gone even when this call fails. A
	 * null bitmap or a failed compress closes the stream and returns false, which leaves an empty
	 * or partial file; I/O errors also return false. quality goes straight to Bitmap.compress,
	 * whose range is 0 to 100.
	 */
	public static synchronized boolean saveBitmap(String path, Bitmap b,
			int quality) {
		boolean result = true;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream out;
		try {
			file.createNewFile();
			out = new FileOutputStream(file);
			if (b != null && b.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				closeQuietly(out);
				CardUtils.logError("Util", "b.compress failed");
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when decoding fails or memory runs out; BitmapFactory
	 * itself returns null for unreadable files.
	 */
	public static Bitmap decodeFileSafe(String pathName,
			BitmapFactory.Options opts) {
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeFile(pathName, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * For a nonzero angle, builds a copy rotated about the origin. Any Exception or
	 * OutOfMemoryError gives null; a file that decodes to null with a nonzero angle lands there
	 * too, through the exception from b.getWidth().
	 */
	public static Bitmap decodeRotatedBitmap(String path, BitmapFactory.Options options, int rotation) {
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path, options);
			if (rotation != 0) {
				CardUtils.logError("Util", "rotation=" + rotation);
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						matrix, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			b = null;
		}
		return b;
	}

	/**
	 * Shrinks an image file so its longer side is at most 1024 px, rotating it as asked, by
	 * calling the native ScannerEngine, which writes outPath at JPEG quality 80. Example:
	 * 4096x3072 gives scale 1024/4096 = 0.25, while 800x600 gives 1.28, which is clamped to 1.
	 * With scale 1 and no rotation nothing is written and resultCode is 0.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap scaleBitmapFile(String path, int rotation,
			String outPath, boolean recall) {
		Bitmap b = null;
		int resultCode = -1;
		if (path != null) {
			BitmapFactory.Options opt = null;
			opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(path, opt);

			float scale = 1024F / (float) Math.max(opt.outHeight, opt.outWidth);
			if (scale > 1F)
				scale = 1F;
			if (scale != 1F || rotation != 0) {
				try {
					Log.e("Util", "scaleBitmap1024 001");
					resultCode = ScannerEngine.scaleImage(path, outPath, scale,
							rotation, 80);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			} else {
				resultCode = 0;
			}
			// The bitmap is decoded at full size from path, not outPath, so it shows the rewritten
			// image only when both name the same file, as in loadScaledBitmap.
			if (recall && resultCode >= 0) {
				opt.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(path, opt);
			}
		}
		return b;
	}

	/**
	 * Input and output are the same path, so the file is rewritten in place and then decoded.
	 */
	public static Bitmap loadScaledBitmap(String path, int rotation) {
		return scaleBitmapFile(path, rotation, path, true);
	}

	/**
	 * Rotates about the bitmap centre with filtering. When a new bitmap is produced the input is
	 * recycled, so callers must use only the returned reference. On OutOfMemoryError the original
	 * comes back unrotated.
	 */
	public static Bitmap rotateBitmap(Bitmap b, int rotation) {
		if (rotation != 0 && b != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, b.getWidth() / 2F, b.getHeight() / 2F);
			try {
				Bitmap tmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), matrix, true);
				if (b != tmp) {
					b.recycle();
					b = tmp;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * BitmapFactory leaves outWidth and outHeight at -1 for an unreadable file, which is turned
	 * into null here; otherwise the result is {width, height}.
	 */
	public static int[] getImageSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		BitmapFactory.decodeFile(path, opts);
		if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
			return null;
		}
		return new int[] { opts.outWidth, opts.outHeight };
	}

	/**
	 * maxPixels / maxWidth serves as the height limit; cropBitmap passes 80 and 9600, which gives
	 * 120. calcSampleSize then takes the smaller of w/80 and h/120, so a 1600x960 image decodes at
	 * sample 8 to 200x120. A maxWidth of 0 throws ArithmeticException, which is caught and gives
	 * null.
	 */
	public static Bitmap loadBitmapSampled(String path, int maxWidth, int maxPixels) {
		Bitmap b = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
				return null;
			}
			opts.inSampleSize = calcSampleSize(opts, maxWidth, maxPixels
					/ maxWidth, false);
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			// RGB_565 stores no alpha and uses half the memory of ARGB_8888.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			b = BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			e.printStackTrace();
			CardUtils.logError("Util", "loadBitmap(): " + e.getMessage());
		}
		return b;
	}

	/**
	 * Returns null on OutOfMemoryError; getCardAnimBitmap uses this for its fallback drawable.
	 */
	public static Bitmap decodeResourceSafe(Resources res, int id) {
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeResource(res, id);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Rounds the initial estimate up to a power of two when it is 8 or less, and otherwise up to a
	 * multiple of 8. Examples: 3 gives 4, 5 gives 8, 9 gives 16 and 17 gives 24.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxArea) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxArea);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * 指定两个取值范围
	 * 
	 * @param minSideLength
	 *            每条边的最小长度
	 * @param maxArea
	 *            面积的最大值
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxArea) {
		// A limit of -1 switches that limit off, and with both at -1 the result is 1. Example: a
		// 4000x3000 image with maxArea 1,000,000 and minSideLength -1 gives lowerBound
		// ceil(sqrt(12)) = 4 and upperBound 128; the minSideLength == -1 branch then returns 4.
		double w = options.outWidth;
		double h = options.outHeight;

		/**
		 * 每条边的长短都只能大于或等于minSize/lowerBound
		 * 面积只能小于或等于maxArea/maxArea,考虑到压缩的比例只能是整数， 得到不同压缩比的取值范围
		 */
		int lowerBound = (maxArea == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h
				/ maxArea));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));
		CardUtils.logError("Util", "computeInitialSampleSize,lowerBound=" + lowerBound
				+ ",upperBound=" + upperBound);
		// When the side limit allows less shrinking than the area limit needs, the area limit
		// wins.
		if (upperBound < lowerBound) {
			upperBound = lowerBound;// 防止小于图片取值只有一个
		} else if ((maxArea == -1) && (minSideLength == -1)) {
			upperBound = 1;
		} else if (minSideLength == -1) {
			upperBound = lowerBound;
		}
		return upperBound;
	}

	/**
	 * Joins year, month, day, hour, minute, second and millisecond with '-' and no zero padding;
	 * the month is shifted from Calendar's zero-based value. saveGalleryImage uses this as a file
	 * name, so two calls within the same millisecond produce the same name.
	 */
	public static String getTimestampString() {
		Calendar c = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(c.get(Calendar.YEAR)).append("-")
				.append(c.get(Calendar.MONTH) + 1).append("-")
				.append(c.get(Calendar.DAY_OF_MONTH)).append("-").append(
						c.get(Calendar.HOUR_OF_DAY)).append("-").append(
						c.get(Calendar.MINUTE)).append("-").append(
						c.get(Calendar.SECOND)).append("-").append(
						c.get(Calendar.MILLISECOND));
		return sb.toString();
	}

	/**
	 * Fills the raw-typed table on the first call and returns null for any type with no entry,
	 * e.g. 1, 2 or 15.
	 */
	public static String getVcardLabel(int type) {
		if (labelNames == null) {
			labelNames = new HashMap<Integer, String>();
			labelNames.put(0, "Name");
			labelNames.put(3, "WorkTel");
			labelNames.put(4, "HomeTel");
			labelNames.put(5, "Fax");
			labelNames.put(6, "Mobile");
			labelNames.put(7, "Email");
			labelNames.put(8, "Web");
			labelNames.put(9, "JobTitle");
			labelNames.put(10, "Comapny");
			labelNames.put(11, "Address");
			labelNames.put(12, "Postcode");
			labelNames.put(13, "Note");
			labelNames.put(14, "IM");
			labelNames.put(16, "Department");
			labelNames.put(17, "Other Name");
		}
		return (String) labelNames.get(type);
	}

	/**
	 * Deletes the image and its copy in a ".thumbnails" folder beside it, and returns how many of
	 * the two were removed (0 to 2). Example: "/a/b/x.jpg" also removes "/a/b/.thumbnails/x.jpg".
	 * The path must contain '/': with none, lastIndexOf gives -1 and substring throws.
	 */
	public static int deleteImageAndThumbnail(String fullName) {
		int deleted = 0;
		if (fullName != null) { 
			File f = new File(fullName);
			if (f.exists()) {
				if (f.delete()) {
					deleted++;
				}
			}
			int pos = fullName.lastIndexOf('/');
			fullName = fullName.substring(0, pos) + "/.thumbnails"
					+ fullName.substring(pos);
			f = new File(fullName);
			if (f.exists()) { 
				if (f.delete()) {
					deleted++;
				}
			}

		}
		return deleted;
	}

	/**
	 * Decodes the card image to fit the pick-animation box and frames it with an 8 px grey border.
	 * If decoding fails, it falls back to the card_anim_default drawable, scaled to fit the same
	 * box.
	 */
	public static Bitmap getCardAnimBitmap(Context ctx, String path) {
		int maxWidth = ctx.getResources().getDimensionPixelSize(
				R.dimen.pick_animation_item_width);
		int maxHeight = ctx.getResources().getDimensionPixelSize(
				R.dimen.pick_animation_item_height);
		Bitmap thumbBmp = decodeThumbnail(ctx, path, 0, maxWidth, maxHeight,
				false);
		// 显示缩略图 添加边框
		if (thumbBmp != null) {
			// Canvas needs a mutable bitmap, so an immutable decode result is copied first.
			if (!thumbBmp.isMutable())
				thumbBmp = thumbBmp.copy(thumbBmp.getConfig(), true);
			Canvas c = new Canvas(thumbBmp);
			Paint paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(8);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			c.drawRect(0, 0, thumbBmp.getWidth(), thumbBmp.getHeight(), paint);
		}
		// 显示默认图
		if (thumbBmp == null) {
			thumbBmp = CardUtils.decodeResourceSafe(ctx.getResources(),
					R.drawable.card_anim_default);
			float scaledW = (float) maxWidth / (float) thumbBmp.getWidth();
			float scaledH = (float) maxHeight / (float) thumbBmp.getHeight();
			// The smaller ratio keeps the whole drawable inside maxWidth x maxHeight and preserves
			// its aspect; on OutOfMemoryError the unscaled drawable is returned.
			float factor = Math.min(scaledW, scaledH);
			try {
				Matrix matrix = new Matrix();
				matrix.postScale(factor, factor);
				thumbBmp = Bitmap.createBitmap(thumbBmp, 0, 0, thumbBmp
						.getWidth(), thumbBmp.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}

		return thumbBmp;
	}

	/**
	 * 抽取图片中有效的名片范围,并且按照给定的尺寸保存下来
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
		Bitmap result = null;
		// Centre-crops to the aspect width:height and writes the crop to this temporary JPEG. It
		// then reloads the file through loadBitmapSampled with an 80x120 limit and deletes it, so
		// width and height set only the ratio. If the stream cannot be opened, the crop is
		// returned without sampling. Only OutOfMemoryError is caught.
		String path = CardUtils.tmpDir + "/tmpImage.jpg";
		if (bitmap != null) {
			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(path);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} // 设置文件输出流
			int imgW = bitmap.getWidth();// 获取原尺寸
			int imgH = bitmap.getHeight();
			try {
				// First branch, example: a 1200x600 image with width 5 and height 3 meets 1200*3 >
				// 600*5, so tmpWidth = 600*5/3 = 1000 and x = 100, giving a 1000x600 crop. When
				// width equals height, the crop is imgH x imgH at the same x.
				if (imgW > imgH) {
					if (imgW * height > imgH * width) {
						int tmpWidth;// 计算与height和width相同的比例
						int x;
						int y;
						tmpWidth = imgH * width / height;
						if (tmpWidth > imgW)
							tmpWidth = imgW;
						x = (imgW - tmpWidth) / 2;
						y = 0;
						if (height != width) {
							result = Bitmap.createBitmap(bitmap, x, y,
									tmpWidth, imgH);
						} else {
							result = Bitmap.createBitmap(bitmap, x, y, imgH,
									imgH);// result是名片的bitmap
						}
						if (fileOut != null) {
							if (result.compress(Bitmap.CompressFormat.JPEG,
									100, fileOut)) { 
								result = loadBitmapSampled(path, 80, 80 * 120);
								File deleteFile = new File(path);
								if (deleteFile.exists()) {
									deleteFile.delete();
								}
							}

							try {
								fileOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						CardUtils.logInfo("Util", "00 x=" + x + " y=" + y + " tmpWidth="
								+ tmpWidth + " tmpHeight=" + imgH);
					} else {
						// Reached when the image is wider than tall but narrower than the target
						// ratio. Example: 1000x800 with width 4 and height 3 gives tmpWidth 750
						// and tmpHeight 562, cropped at x 125, y 119.
						int tmpWidth;
						int tmpHeight;
						int x;
						int y;
						tmpWidth = imgW * height / width;
						if (tmpWidth > imgW)
							tmpWidth = imgW;
						tmpHeight = tmpWidth * height / width;
						if (tmpHeight > imgH)
							tmpHeight = imgH;
						x = (imgW - tmpWidth) / 2;
						y = (imgH - tmpHeight) / 2;
						CardUtils.logError("Util", "01 x=" + x + " y=" + y + " tmpWidth="
								+ tmpWidth + " tmpHeight=" + tmpHeight);
						result = Bitmap.createBitmap(bitmap, x, y, tmpWidth,
								tmpHeight);
						if (fileOut != null) {
							if (result.compress(Bitmap.CompressFormat.JPEG,
									100, fileOut)) {
								result = loadBitmapSampled(path, 80, 80 * 120);
								CardUtils.logError("Util", "002");
								File deleteFile = new File(path);
								if (deleteFile.exists()) {
									deleteFile.delete();
								}
							}
							try {
								fileOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Keeps the full width: tmpHeight = imgW*width/height, clamped to imgH and
					// centred vertically. When width equals height, the crop is an imgW square.
					if (imgH * height >= imgW * width) {
						int tmpHeight = imgW * width / height;
						int x;
						int y;
						if (tmpHeight > imgH)
							tmpHeight = imgH;
						x = 0;
						y = (imgH - tmpHeight) / 2;
						if (height != width) {
							result = Bitmap.createBitmap(bitmap, x, y, imgW,
									tmpHeight);
						} else {
							result = Bitmap.createBitmap(bitmap, x, y, imgW,
									imgW);// result是名片的bitmap
						}
						CardUtils.logError("Util", "02 x=" + x + " y=" + y + " tmpWidth="
								+ imgW + " tmpHeight=" + tmpHeight);
						if (fileOut != null) {
							if (result.compress(Bitmap.CompressFormat.JPEG,
									100, fileOut)) {
								result = loadBitmapSampled(path, 80, 80 * 120);
								CardUtils.logError("Util", "003");
								File deleteFile = new File(path);
								if (deleteFile.exists()) {
									deleteFile.delete();
								}
							}
							try {
								fileOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else { 
						// Example: 600x800 with width 5 and height 3 fails the test above (2400 <
						// 3000), giving tmpHeight 480, tmpWidth 288, x 156 and y 160.
						int tmpHeight = imgH * height / width;
						int tmpWidth;
						int x;
						int y;
						if (tmpHeight > imgH)
							tmpHeight = imgH;
						tmpWidth = tmpHeight * height / width;
						if (tmpWidth > imgW)
							tmpWidth = imgW;
						x = (imgW - tmpWidth) / 2;
						y = (imgH - tmpHeight) / 2;
						CardUtils.logError("Util", "03 x=" + x + " y=" + y + " tmpWidth="
								+ tmpWidth + " tmpHeight=" + tmpHeight);
						result = Bitmap.createBitmap(bitmap, x, y, tmpWidth,
								tmpHeight);
						if (fileOut != null) {
							if (result.compress(Bitmap.CompressFormat.JPEG,
									100, fileOut)) {
								result = loadBitmapSampled(path, 80, 80 * 120);
								CardUtils.logError("Util", "004");
								File deleteFile = new File(path);
								if (deleteFile.exists()) {
									deleteFile.delete();
								}
							}
							try {
								fileOut.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				result = null;
				closeQuietly(fileOut);
			}
		} else {
			CardUtils.logError("Util", "input bitmap null");
		}
		return result;
	}

	/**
	 * Shows a long toast for the first check that fails, either no mounted external storage or
	 * less than 8 MB free.
	 */
	public static boolean checkStorageAvailable(Context ctx) {
		if (!CardUtils.isSdCardMounted()) {
			Toast
					.makeText(ctx, R.string.sdcard_not_exist,
							Toast.LENGTH_LONG).show();
			return false;
		}
		if (!CardUtils.hasEnoughStorage()) {
			Toast.makeText(ctx, R.string.db_full, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	public static boolean hasEnoughStorage() {
		return hasFreeSpaceMb( 8 );
	}
	
	/**
	 * Free space is available blocks times block size on external storage. The threshold is
	 * computed in int arithmetic, so spaceMb must stay below 2048 to avoid wrapping. Returns false
	 * when storage is not mounted.
	 */
	public static boolean hasFreeSpaceMb(int spaceMb) {
        boolean free = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long blocks = stat.getAvailableBlocks();
            long freeSize = blocks * blockSize;

            if (freeSize >= (spaceMb * 1024 * 1024)) {
                free = true;
            }
        }
        return free;

    }
	
	public static boolean isSdCardMounted() {
		String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( status );
	}

	/**
	 * The internal data partition must have at least 2 MiB free.
	 */
	public static boolean hasFreeInternalSpace() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long blocks = stat.getAvailableBlocks();
        long freeSize = blocks * blockSize;
        return freeSize >= 2 * 1024 * 1024;
	}

	/**
	 * Looks only at the first character. The "unicode" charset writes a two-byte byte-order mark
	 * plus two bytes per char, so one char gives 4 bytes, and its code is then compared with 8192
	 * (U+2000); anything below counts as non-CJK. Null or empty strings also count as non-CJK.
	 */
	public static boolean isNonCjk(String string) {
		if (string == null || string.length() < 1)
			return true;
		byte[] bytes = null;
		try {
			bytes = string.substring(0, 1).getBytes("unicode");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (bytes == null)
			return true;
		if (bytes.length == 1)
			return true;
		if (bytes.length == 4) {
			int code = string.charAt(0);
			return code < 8192;
		}
		return true;
	}

	/**
	 * Whitespace-only strings count as blank, because the value is trimmed before the emptiness
	 * check.
	 */
	public static boolean isNotBlank(String str) {
		return str != null && !TextUtils.isEmpty(str.trim());
	}

	/**
	 * Classifies only the first character, in the same way as isNonCjk. Codes below 8192 are
	 * TYPE_OTHERS; 12449–12534, 12354–12435, 12293 and 12540 are TYPE_JAPANESE; 44032–55203 are
	 * TYPE_KOREAN; all other codes from 8192 up are TYPE_CHINESE. text must not be empty, because
	 * substring(0, 1) throws on an empty string.
	 */
	public static int getScriptType(String text) {
		byte[] bytes = null;
		int result = TYPE_OTHERS;
		try {
			bytes = text.substring(0, 1).getBytes("unicode");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (bytes == null)
			return result;
		if (bytes.length == 1)
			return result;
		if (bytes.length == 4) {
			int code = text.charAt(0);
			if (code < 8192)
				return result;
			result = TYPE_CHINESE;
			if ((code >= 12449 && code <= 12534)
					|| (code >= 12354 && code <= 12435) || code == 12293
					|| code == 12540)
				return TYPE_JAPANESE;
			if (code >= 44032 && code <= 55203)
				return TYPE_KOREAN;
		}
		return result;
	}

	/**
	 * Splits the text into runs of neighbouring characters of the same script type and converts
	 * each run with one GetCompanyPinYin call for that type. TYPE_OTHERS runs are copied unchanged
	 * and null results are dropped. Example: two Latin letters followed by two Han characters give
	 * one unchanged run and one converted run. lastType starts at -1, so the first character opens
	 * a new run with nothing to flush.
	 */
	public static String toPinyin(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		int slen = text.length();
		int lastType = -1;
		StringBuilder pinyin = new StringBuilder();
		StringBuilder contrast = new StringBuilder();
		BCREngine engine = BCREngine.getInstance();
		for (int i = 0; i < slen; ++i) {
			String subStr = text.substring(i, i + 1);
			int currType = getScriptType(subStr);
			if (lastType == currType) {
				contrast.append(subStr);
			} else {
				String str = contrast.toString();
				contrast.setLength(0);
				if (str.length() > 0) {
					if(lastType != TYPE_OTHERS)
						str = engine.GetCompanyPinYin(str, lastType);
					if(str !=null)
						pinyin.append(str);
				}
				contrast.append(subStr);
			}
			lastType = currType;
		}
		// Flushes the run that is still open when the loop ends.
		String str = contrast.toString();
		if (str.length() > 0) {
			if(lastType != TYPE_OTHERS)
				str = engine.GetCompanyPinYin(str, lastType);
			if(str !=null)
				pinyin.append(str);
		}
		return pinyin.toString();
	}

	/**
	 * Converts one character at a time after removing spaces; Korean and other characters are
	 * copied as they are. The first Japanese character appends the conversion of the whole text,
	 * including characters already appended, and returns at once without lowercasing. Every other
	 * path lowercases the result.
	 */
	public static String getPinyinString(String text, boolean arabic) {
		StringBuffer pinyinName = new StringBuffer();
		if (text == null) {
			return pinyinName.toString();
		}
		text = text.replaceAll(" ", "");
		int count = text.length();

		if (count <= 0) {
			return pinyinName.toString();
		}
		BCREngine engine = BCREngine.getInstance();
		if (engine == null)
			return pinyinName.toString();
		Locale currLocale = Locale.getDefault();

		for (int i = 0; i < count; i++) {
			String chinese = text.substring(i, i + 1);
			String[] pinyintArray = null;
			switch (getScriptType(chinese)) {
			case TYPE_JAPANESE:
				pinyintArray = engine.GetPinYin(text, arabic, 0);
				if (pinyintArray != null && pinyintArray.length >= 1) {
					pinyinName.append(pinyintArray[0]);
				}
				return pinyinName.toString();
			case TYPE_KOREAN:
				pinyinName.append(chinese);
				break;
			case TYPE_CHINESE:
				// Under a default locale exactly equal to Locale.JAPANESE or Locale.JAPAN, Han
				// characters go to the engine with type 0. With arabic the whole text is converted
				// and returned without lowercasing; without it, only this character is converted.
				// Any other locale converts one character at a time with TYPE_CHINESE.
				if (currLocale.equals(Locale.JAPANESE) || currLocale.equals(Locale.JAPAN)) {
					if (arabic){
						pinyintArray = engine.GetPinYin(text, arabic, 0);
						if (pinyintArray != null && pinyintArray.length >= 1) {
							pinyinName.append(pinyintArray[0]);
						}
						return pinyinName.toString();
					} else {
						pinyintArray = engine.GetPinYin(chinese, arabic, 0);
						if (pinyintArray != null && pinyintArray.length >= 1)
							pinyinName.append(pinyintArray[0]);
						break;
					}
				}
				pinyintArray = engine.GetPinYin(chinese, arabic,
						TYPE_CHINESE);
				if (pinyintArray != null && pinyintArray.length >= 1)
					pinyinName.append(pinyintArray[0]);
				break;
			case TYPE_OTHERS:
				pinyinName.append(chinese);
				break;
			}
		}
		return pinyinName.toString().toLowerCase();
	}

	/**
	 * Returns 0 when external storage is not mounted.
	 */
	public static long getFreeSdCardBytes(){
		//获取sdCard的剩余空间
	      String status = 	Environment.getExternalStorageState();
	      long availableBlocks = 0;
	      if(Environment.MEDIA_MOUNTED.equals(status)){
	    	  File path = Environment.getExternalStorageDirectory();
	          StatFs stat = new StatFs(path.getPath());
	          long blockSize = stat.getBlockSize();
	          availableBlocks = stat.getAvailableBlocks();
	          availableBlocks = blockSize * availableBlocks;
	      }
	      return availableBlocks;
	}
	/**
	 * Copies through file channels in one transferTo call, creating or truncating the target. Both
	 * channels are closed in finally, and exceptions reach the caller.
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(sourceFile).getChannel();
			outChannel = new FileOutputStream(targetFile).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();			
		}
	}
	
	/**
	 * Any exception becomes false, including the NullPointerException from a null path;
	 * saveGalleryImage relies on this when no gallery path was found.
	 */
	public static boolean copyFileSafe(String in, String out) {
		try {
			copyFile(new File(in), new File(out));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean isValidEmail(String email) {
		Pattern p = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(email);
		if (m.matches()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 长度需要至少6个字符
	 */
	public static boolean isValidPassword(String password) {
		if(password == null){
			return false;
		}
		if(password.length() < 6){
			return false;
		}
		return true;
	}
	
	/**
	 * Collects the names of all device accounts that look like email addresses, keeping first-seen
	 * order and dropping duplicates.
	 */
	public static ArrayList getAccountEmails(Context context){
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		ArrayList emails = new ArrayList();
		for (int i = 0; i < accounts.length; i++) {
			String name = accounts[i].name;
			if (isValidEmail(name) && !emails.contains(name)) { 
				emails.add(name);
			}
		}
		return emails;
	}
	/**
	 * Shared handle that keeps at most one error dialog on screen; it is replaced each time a new
	 * dialog is built.
	 */
	static AlertDialog dirErrorDialog;

	/**
	 * Returns without showing anything while the previous dialog is still showing.
	 * setCancelable(false) blocks the back key and outside taps.
	 */
	public static void showDirErrorDialog(Activity activity) {
		DirErrorListener onOk = new DirErrorListener(activity);
		if (dirErrorDialog != null && dirErrorDialog.isShowing()) {
			return; 
		}
		dirErrorDialog = new AlertDialog.Builder(activity).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
						activity.getString(R.string.dir_check_error_title))
				.setMessage(activity.getString(R.string.dir_check_error_msg))
				.setNeutralButton(android.R.string.ok, onOk).create();
		dirErrorDialog.show();
	}

	/**
	 * Checks the directories in order and stops at the first one that is not readable and
	 * writable; all except baseDir get a .nomedia file. The last step prepares the per-account
	 * folder baseDir + uid; with no stored uid, the default empty string makes that baseDir
	 * followed by "/".
	 */
	public static boolean isAccountDirReady(Context ctx) {
		if (!CardUtils.ensureDir(baseDir, false))
			return false;
		if (!CardUtils.ensureDir(tmpDir, true)) 
			return false;
		if (!CardUtils.ensureDir(cacheDir, true))
			return false;
		if (!CardUtils.ensureDir(exportDir, true))
			return false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String uid = pref.getString("Account_UID", "");
		if(uid == null){
			return false;
		}
		if(!CardUtils.ensureDir(baseDir + uid + "/", true)){
			return false;
		}
		return true;
	}

	/**
	 * A plain file at path is deleted and replaced by a directory. The result reports only read
	 * and write permission on the directory, so a failed mkdirs shows up as false. A failure to
	 * create .nomedia is printed but does not change the result.
	 */
	public static boolean ensureDir(String path, boolean createNoMedia) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		} else if (dir.isFile()) {
			dir.delete();
			dir.mkdirs();
		}
		boolean ret = dir.canWrite() && dir.canRead();
		if (createNoMedia) {
			File noMedia = new File(path, ".nomedia");
			if (!noMedia.exists()) {
				try {
					noMedia.createNewFile(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	/**
	 * 判断SDcard是否可写
	 * @param forWrite 是否需要写
	 */
	public static boolean isStorageReady(boolean forWrite) {
		// Writing needs a mounted card and a successful DCIM probe; reading also accepts a
		// read-only mount.
		boolean ret = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(forWrite){
				ret = isDcimWritable();
			}else{
				ret = true;
			}
		}else if(!forWrite && (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
			ret = true; //只读
		}
		return ret;
	}
	
	/**
	 * 测试SDcard中的DCIM文件夹是否可写
	 */
	private static boolean isDcimWritable(){
		// Creates DCIM if it is missing, then creates and deletes a ".probe" file, and the success
		// of createNewFile is the test. A leftover probe is removed first, because createNewFile
		// returns false for a file that already exists.
		boolean ret = false;
		String dcimPath = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File dcimDir = new File(dcimPath);
		if (dcimDir.isDirectory() || dcimDir.mkdirs()) {
			File probeFile = new File(dcimPath, ".probe");
			try {
				if (probeFile.exists()) {
					probeFile.delete();
				}
				if (probeFile.createNewFile()) {
					probeFile.delete();
					ret = true;
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * Reads one person's data rows, ordered by content_mimetype, and appends each non-empty row to
	 * a VCardBuilder by its numeric mime type; unknown types are skipped. With hasLimit, each
	 * append is checked first: current size + 50 + byte length of the row's fields in the default
	 * charset must not exceed maxVcardSize. Otherwise the card built so far is returned and all
	 * later rows are dropped. Example with the 500 budget: at 430 bytes an 11-byte phone needs 491
	 * and is added, while at 470 a 20-byte email needs 540 and ends the card.
	 */
	public static String buildVCard(Context context, long id, boolean hasLimit) {
		ContentResolver resolver = context.getContentResolver();
		VCardBuilder builder = new VCardBuilder();
		Cursor c = resolver.query(ContentUris.withAppendedId(
				ContactsDataContract.personUri, id), null, null, null,
				"content_mimetype ASC");
		int label = 0;
		int typeCol = c.getColumnIndex("data2"), labelCol = c
				.getColumnIndex("data3");
		int mimetypeCol = c.getColumnIndex("content_mimetype");
		int valueCol = c.getColumnIndex("data1");
		int isPrimaryCol = c.getColumnIndex("is_primary");

		while (c.moveToNext()) {
			boolean isPrimary = false;
			int mimeType = c.getInt(mimetypeCol);
			try {
				// If reading the type fails, label keeps the value from the previous row, or 0 for
				// the first row.
				label = c.getInt(typeCol);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String customLabel = c.getString(labelCol);
			String value = c.getString(valueCol);
			// Empty data1 skips the row for every type, including name rows, where data1 holds the
			// display name.
			if( TextUtils.isEmpty(value)){
				continue;
			}
			isPrimary = 0 == c.getInt(isPrimaryCol) ? false : true;
			switch (mimeType) {
			case 1: // name
				String firstName = c.getString(c.getColumnIndex("data2"));
				String lastName = c.getString(c.getColumnIndex("data3"));
				String middleName = c.getString(c.getColumnIndex("data5"));
				String suffix = c.getString(c.getColumnIndex("data6"));
				String namePrefix = c.getString(c.getColumnIndex("data4"));
				String displayname = c.getString(c.getColumnIndex("data1"));
				HashMap names = new HashMap(5);
				names.put(Contacts.StructuredName.GIVEN_NAME, firstName);
				names.put(Contacts.StructuredName.FAMILY_NAME, lastName);
				names.put(Contacts.StructuredName.MIDDLE_NAME, middleName);
				names.put(8, suffix);
				names.put(7, namePrefix);
				names.put(Contacts.StructuredName.DISPLAY_NAME, displayname);
				if (hasLimit) {
					int nameLength = 0;
					if (suffix != null) { 
						nameLength += suffix.getBytes().length;
					}
					if (namePrefix != null) { 
						nameLength += namePrefix.getBytes().length;
					}
					if (firstName != null) { 
						nameLength += firstName.getBytes().length;
					}
					if (lastName != null) { 
						nameLength += lastName.getBytes().length;
					}
					if (middleName != null) { 
						nameLength += middleName.getBytes().length;
					}
					if (displayname != null) {
						nameLength += displayname.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						// Each early return closes the cursor first, as the normal end does.
						c.close();
						return builder.toString();
					}
				}
				builder.appendNameProperties(names);
				break;
			case 2: // phone
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendPhone(label, customLabel, value, isPrimary);
				break;

			// Organization rows read company, department and title from data4–data6, so the size
			// estimate adds those three fields.
			case 4: // organization
				String title = c.getString(c.getColumnIndex("data6"));
				String department = c.getString(c.getColumnIndex("data5"));
				String orgCompany = c.getString(c.getColumnIndex("data4"));
				if (hasLimit) {
					int orgLength = 0;
					if (title != null) {
						orgLength += title.getBytes().length;
					}
					if (department != null) {
						orgLength += department.getBytes().length;
					}
					if (orgCompany != null) {
						orgLength += orgCompany.getBytes().length;
					}
					int orgOffset = 50;
					if (builder.getCurrentSize()
							+ (orgOffset + orgLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendOrganization(label, customLabel, title,
						department, orgCompany, isPrimary);
				break;
			case 5: // email
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}

				builder.appendEmail(label, customLabel, value, isPrimary);
				break;
			// Postal parts come from data4–data9 and are keyed by small integers for appendPostal;
			// the estimate adds all six.
			case 3: { // postal address
				String street = c.getString(c.getColumnIndex("data4"));
				String neighborhood = c.getString(c.getColumnIndex("data6"));
				String city = c.getString(c.getColumnIndex("data7"));
				String postcode = c.getString(c.getColumnIndex("data9"));
				String region = c.getString(c.getColumnIndex("data8"));
				String pobox = c.getString(c.getColumnIndex("data5"));
				HashMap addrs = new HashMap(5);
				addrs.put(3, neighborhood);
				addrs.put(4, city);
				addrs.put(5, postcode);
				addrs.put(2, street);
				addrs.put(1, region);
				addrs.put(7, pobox);
				if (hasLimit) {
					int nameLength = 0;
					if (neighborhood != null) {
						nameLength += neighborhood.getBytes().length;
					}
					if (city != null) { 
						nameLength += city.getBytes().length;
					}
					if (postcode != null) { 
						nameLength += postcode.getBytes().length;
					}
					if (street != null) { 
						nameLength += street.getBytes().length;
					}
					if (region != null) {
						nameLength += region.getBytes().length;
					}
					if (pobox != null) {
						nameLength += pobox.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendPostal(label, customLabel, addrs, isPrimary);
				break;
			}
			case 6: // im
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendIm(label, customLabel, value, isPrimary);
				break;
			case 7: // website
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendWebsite(label, customLabel, value);
				break;
			case 9: // nickname
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendNickName(value);
				break;
			case 10: // sns
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				builder.appendSNS(label, customLabel, value);
				break;
			case 11: // anniversary
				if (hasLimit) {
					int nameLength = 0;
					if (value != null) { 
						nameLength += value.getBytes().length;
					}
					int nameOffset = 50;
					if (builder.getCurrentSize()
							+ (nameOffset + nameLength) > maxVcardSize) {
						c.close();
						return builder.toString();
					}
				}
				if (label == android.provider.Contacts.ContactMethodsColumns.TYPE_OTHER) {
					builder.appendAnniversary(label, customLabel, value);
				} else {
					builder.appendAnniversary(label, customLabel, value);
				}
				break;
			default:
				break;
			}
		}
		c.close();
		return builder.toString();
	}

	/**
	 * Overwrites the file with the byte array and returns true only after a successful write and
	 * close. After a FileNotFoundException no stream was opened, so there is nothing to close.
	 */
	public static boolean writeBytesToFile(byte[] img, String bitmapPath) {
		boolean ret = false;
		File file = new File(bitmapPath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(img);
			out.close();
			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(out);
		}
		return ret;
	}

	/**
	 * Shortcut with rotation 0.
	 */
	public static Bitmap createCardThumbnail(Context context, Bitmap srcBitmap) {
		return createCardThumbnail(context, srcBitmap, 0);
	}

	/**
	 * Scales a bitmap into the card thumbnail box, comparing the box with the long and short sides
	 * so orientation does not change the factor. rotation only decides whether a turn is applied:
	 * a portrait bitmap with rotation 0 or 180, or a landscape one with 90 or 270, is turned by
	 * rotation - 90; all other cases are not rotated. Example: 1600x1000 into 200x120 gives
	 * min(0.125, 0.12) = 0.12, so 192x120. A null input comes back as null.
	 */
	public static Bitmap createCardThumbnail(Context context,
			Bitmap srcBitmap, int rotation) {
		int adjustedRotation = 0;
		if (srcBitmap != null) {
			int width = srcBitmap.getWidth();
			int height = srcBitmap.getHeight();
			if (width < height && rotation % 180 == 0
					|| width > height
					&& rotation % 180 != 0) {
				adjustedRotation = rotation - 90;
			}
			Resources res = context.getResources();
			int maxWidth = res
					.getDimensionPixelSize(R.dimen.card_thumb_width);
			int maxHeight = res.getDimensionPixelSize(R.dimen.card_thumb_height);
			float scaledW = (float) maxWidth / (float) Math.max(width, height);
			float scaledH = (float) maxHeight / (float) Math.min(width, height);
			float factor = Math.min(scaledW, scaledH);
			try {
				Matrix matrix = new Matrix();
				matrix.postRotate(adjustedRotation);
				matrix.postScale(factor, factor);
				srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap
						.getWidth(), srcBitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				return null;
			} catch (IllegalArgumentException e2){
				e2.printStackTrace();
				return null;
			}
		}
		return srcBitmap;
	}

	/**
	 * Uses the card thumbnail box with withoutScale true, so decodeThumbnail applies its
	 * orientation adjustment.
	 */
	public static Bitmap loadCardThumbnail(Context context, String path,
			int rotation) {
		Resources res = context.getResources();
		return decodeThumbnail(context, path, rotation, res
				.getDimensionPixelSize(R.dimen.card_thumb_width), res
				.getDimensionPixelSize(R.dimen.card_thumb_height), true);
	}

	/**
	 * Empty labels give 0. Otherwise the trimmed, lowercased label is matched in this order: qq,
	 * msn and skype as prefixes, then icq, jabber, yahoo and aim anywhere in the label. A label
	 * containing gtalk or gmail.com keeps the default 6, and anything else gives 0. Example:
	 * "Skype ID" gives 4 and "My Yahoo" gives 3.
	 */
	public static int getImProtocol(String label) {
		int protocol = 6;
		int result = 0;
		if (!TextUtils.isEmpty(label)) {
			String lower = label.trim().toLowerCase();
			if (lower.startsWith("qq")) {
				protocol = 5;
			} else if (lower.startsWith("msn")) {
				protocol = 2;
			} else if (lower.startsWith("skype")) {
				protocol = 4;
			} else if (lower.contains("icq")) {
				protocol = 7;
			} else if (lower.contains("jabber")) {
				protocol = 8;
			} else if (lower.contains("yahoo")) {
				protocol = 3;
			} else if (lower.contains("aim")) {
				protocol = 1;
			} else if (!lower.contains("gtalk") && !lower.contains("gmail.com")) {
				protocol = 0;
			}
			result = protocol;
		}
		return result;
	}

	// drops a leading "label:" part, or a service name followed by " " or "-"; a plain account
	// keeps its spaces and hyphens
	public static String getImAccount(String value) {
		if (value == null) {
			return null;
		}
		// Splits at the first ':', whitespace or '-'. Examples: "skype-john" gives "john" because
		// "skype" is an IM label; "home: 123" gives " 123" with its leading space; "john-smith"
		// comes back whole, because neither test matches and the separator is not ':'.
		String[] parts = value.split("[:\\s-]", 2);
		if (parts.length == 2 && (value.charAt(parts[0].length()) == ':'
				|| getImProtocol(parts[0]) != 0 || getSnsType(parts[0]) != 999)) {
			return parts[1];
		}
		return value;
	}

	/**
	 * Matches the trimmed, lowercased label: facebook, twitter and linkedin as prefixes, and
	 * myspace, flickr and weibo anywhere; 999 means no match.
	 */
	public static int getSnsType(String label) {
		int type = 999;
		if (!TextUtils.isEmpty(label)) {
			String lower = label.trim().toLowerCase();
			if (lower.startsWith("facebook")) {
				type = 1;
			} else if (lower.startsWith("twitter")) {
				type = 2;
			} else if (lower.startsWith("linkedin")) {
				type = 3;
			} else if (lower.contains("myspace")) {
				type = 4;
			} else if (lower.contains("flickr")) {
				type = 5;
			} else if (lower.contains("weibo")) {
				type = 15;
			}
		}
		return type;
	}

	/**
	 * Shares getImAccount's parsing, so a leading SNS or IM service name is dropped as well.
	 */
	public static String getSnsAccount(String value) {
		return getImAccount(value);
	}

	/**
	 * Returns null when both family and given names are empty. If either one starts with a CJK
	 * character according to isNonCjk, the two are swapped and joined with no separator, so the
	 * family name comes first. Example: prefix "Dr", given "Ann", empty middle and family "Lee"
	 * give "Dr Ann Lee"; without a prefix, trim() removes the leading space.
	 */
	public static String buildDisplayName(String prefix, String givenName,
			String middleName, String familyName, String suffix) {
		String separator = " ";
		if (TextUtils.isEmpty(familyName) && TextUtils.isEmpty(givenName)) {
			return null;
		}
		// CJK names: family name first, no spaces
		if (!isNonCjk(familyName) || !isNonCjk(givenName)) {
			separator = "";
			String tmp = givenName;
			givenName = familyName;
			familyName = tmp;
		}
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(prefix)) {
			sb.append(prefix);
		}
		if (!TextUtils.isEmpty(givenName)) {
			sb.append(separator);
			sb.append(givenName);
		}
		if (!TextUtils.isEmpty(middleName)) {
			sb.append(separator);
			sb.append(middleName);
		}
		if (!TextUtils.isEmpty(familyName)) {
			sb.append(separator);
			sb.append(familyName);
		}
		if (!TextUtils.isEmpty(suffix)) {
			sb.append(separator);
			sb.append(suffix);
		}
		return sb.toString().trim();
	}

	/**
	 * 将图片移到destDir下的新文件名，并在tmpDir下保存一份
	 */
	public static String moveCardImage(String srcPath, String copySrcPath,
			String destDir) {
		// The new name is a UuidGenerator id plus ".jpg", and both destDir and tmpDir are joined
		// to it without a separator. The source is moved with renameTo. The tmpDir copy is either
		// copySrcPath moved there or a copy of the moved file. The name is returned even if a
		// rename or the copy fails; the result is null only when srcPath is null.
		String fileName = null;
		if (srcPath != null) {
			File src = new File(srcPath);
			fileName = UuidGenerator.generateId() + ".jpg";
			File dest = new File(destDir + fileName);
			if (src.exists()) {
				boolean renamed = src.renameTo(dest);
				CardUtils.logInfo("Util", "rename to " + dest + ",result=" + renamed);
			}
			File copyDest = new File(tmpDir + fileName);
			if (copySrcPath != null) {
				File copySrc = new File(copySrcPath);
				if (copySrc.exists()) {
					copySrc.renameTo(copyDest);
				}
			} else {
				try {
					copyFile(dest, copyDest);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileName;
	}

	/**
	 * Appends "X-IS-CARD-POS:" and the position, in UTF-8, to the end of the file with no line
	 * break, creating the file if needed. A null position writes nothing and returns false.
	 */
	public static boolean appendCardPosition(String path, String position) {
		boolean ret = false;
		if (position != null) {
			FileOutputStream out = null;
			try {
				byte[] bytes = ("X-IS-CARD-POS:" + position).getBytes("UTF-8");
				File file = new File(path);
				out = new FileOutputStream(file, true);
				out.write(bytes);
				out.close();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(out);
			}
		}
		return ret;
	}

	// little-endian, only positive values are encoded
	public static byte[] longToBytes(long value) {
		// Each step divides by the next power of 256 from the top. Example: 258 gives data[1] = 1
		// and data[0] = 2, with the rest 0. The cast stores bytes above 127 as negative Java
		// bytes, and zero or negative values leave all eight bytes zero.
		byte[] data = new byte[8];
		if (value > 0) {
			data[7] = (byte) (value / 72057594037927936L);
			long rest = value % 72057594037927936L;
			data[6] = (byte) (rest / 281474976710656L);
			rest = rest % 281474976710656L;
			data[5] = (byte) (rest / 1099511627776L);
			rest = rest % 1099511627776L;
			data[4] = (byte) (rest / 4294967296L);
			rest = rest % 4294967296L;
			data[3] = (byte) (rest / 16777216L);
			rest = rest % 16777216L;
			data[2] = (byte) (rest / 65536L);
			rest = rest % 65536L;
			data[1] = (byte) (rest / 256L);
			data[0] = (byte) (rest % 256L);
			CardUtils.logError("Util", "before data[0]=" + (int) data[0] + "data[1]=" + (int) data[1]
					+ "data[2]=" + (int) data[2] + "data[3]=" + (int) data[3]
					+ "data[4]=" + (int) data[4] + "data[5]=" + (int) data[5]
					+ "data[6]=" + (int) data[6] + "data[7]=" + (int) data[7]);
		}
		return data;
	}

	/**
	 * Inverse of longToBytes: negative bytes are raised by 256 back to 0–255 and weighted by
	 * powers of 256, so the array from the 258 example returns 258. data must hold at least 8
	 * bytes, and each call logs both byte views at error level.
	 */
	public static long bytesToLong(byte[] data) {
		int[] values = new int[8];
		CardUtils.logError("Util", "before data[0]=" + (int) data[0] + "data[1]=" + (int) data[1]
				+ "data[2]=" + (int) data[2] + "data[3]=" + (int) data[3]
				+ "data[4]=" + (int) data[4] + "data[5]=" + (int) data[5]
				+ "data[6]=" + (int) data[6] + "data[7]=" + (int) data[7]);
		for (int i = 0; i < 8; i++) {
			if (data[i] < 0) {
				values[i] = data[i] + 256;
			} else {
				values[i] = data[i];
			}
		}
		long result = values[7] * 72057594037927936L + values[6] * 281474976710656L
				+ values[5] * 1099511627776L + values[4] * 4294967296L
				+ values[3] * 16777216L + values[2] * 65536 + values[1] * 256 + values[0];
		CardUtils.logError("Util", "data[0]=" + values[0] + "data[1]=" + values[1]
				+ "data[2]=" + values[2] + "data[3]=" + values[3]
				+ "data[4]=" + values[4] + "data[5]=" + values[5]
				+ "data[6]=" + values[6] + "data[7]=" + values[7]);
		return result;
	}

	// 0..7 -> 1..8, otherwise 0
	public static int toOneBasedIndex(int index) {
		if (index >= 0 && index <= 7) {
			return index + 1;
		}
		return 0;
	}

	// 1..8 -> 0..7, otherwise -1
	public static int toZeroBasedIndex(int index) {
		if (index >= 1 && index <= 8) {
			return index - 1;
		}
		return -1;
	}

	/**
	 * Returns the part after the last '/', or the whole string when there is none; a trailing '/'
	 * gives an empty string.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int pos = path.lastIndexOf("/");
		if (pos >= 0) {
			path = path.substring(pos + 1);
		}
		return path;
	}

	/**
	 * The integer divisions truncate before Math.round sees them, so 450 / 200 gives 2. Without
	 * withoutScale, width is compared with maxWidth and height with maxHeight, and the smaller
	 * ratio wins. With it, the long side is compared with the larger limit and the short side with
	 * the smaller one, so orientation does not matter. The result is at least 1.
	 */
	public static int calcSampleSize(BitmapFactory.Options options,
			int maxWidth, int maxHeight, boolean withoutScale) {
		final int w = options.outWidth;
		final int h = options.outHeight;
		int sampleSize = 1;
		if (withoutScale) {
			final int ratioW = Math.max(w, h);
			final int ratioH = Math.min(w, h);
			final int maxW = Math.max(maxWidth, maxHeight);
			final int maxH = Math.min(maxWidth, maxHeight);
			// Only this branch guards against zero limits; in the other branch maxWidth and
			// maxHeight must be nonzero.
			if (maxW == 0 || maxH == 0) {
				return sampleSize;
			}

			sampleSize = Math.round(ratioW / maxW);
			int hSample = Math.round(ratioH / maxH);
			sampleSize = Math.min(sampleSize, hSample);
			if (sampleSize < 0) {
				sampleSize = Math.max(sampleSize, hSample);
			}
		} else {
			// Example: 3264x2448 with 200x120 gives ratios 16 and 20, so the sample size is 16.
			final int rationW = Math.round(w / maxWidth);
			final int rationH = Math.round(h / maxHeight);
			sampleSize = Math.min(rationW, rationH);

			if (sampleSize < 0) {
				sampleSize = Math.max(rationW, rationH);
			}

		}
		if (sampleSize < 1) {
			sampleSize = 1;
		}

		return sampleSize;
	}

	/**
	 * Decodes at a sample size from calcSampleSize, then rotates and scales in one createBitmap
	 * call so the long side fits maxWidth and the short side fits maxHeight. Example: 3264x2448
	 * into 200x120 decodes at sample 16 to 204x153, then scales by min(200/204, 120/153) ≈ 0.78 to
	 * about 160x120. Empty names, failed decodes, OutOfMemoryError and IllegalArgumentException
	 * all give null.
	 */
	public static Bitmap decodeThumbnail(Context context, String fileName,
			int rotation, int maxWidth, int maxHeight, boolean withoutScale) {
		try {
			if (TextUtils.isEmpty(fileName)) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeFile(fileName, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = CardUtils.calcSampleSize(options, maxWidth,
					maxHeight, false);
			Bitmap b = BitmapFactory.decodeFile(fileName, options);
			if (b != null) {
				int actualWidth = b.getWidth();
				int actualHeght = b.getHeight();
				// With withoutScale, the same adjustment as in createCardThumbnail applies: a
				// portrait result with rotation 0 or 180, or a landscape one with 90 or 270, is
				// turned 90 degrees less than asked. Without it, rotation is applied as given.
				if (withoutScale) {
					if (actualWidth < actualHeght
							&& rotation % 180 == 0
							|| actualWidth > actualHeght
							&& rotation % 180 != 0) {
						rotation -= 90;
					}
				}
				float scaledW = (float) maxWidth
						/ (float) Math.max(actualWidth, actualHeght);
				float scaledH = (float) maxHeight
						/ (float) Math.min(actualWidth, actualHeght);
				float factor = Math.min(scaledW, scaledH);
				if (factor < 0) {
					factor = Math.max(scaledW, scaledH);
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				matrix.postScale(factor, factor);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b
						.getHeight(), matrix, true);
				return b;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	/**
	 * Wall card box, with the orientation adjustment.
	 */
	public static Bitmap decodeWallCardThumb(Context context, String fileName,
			int rotation) {
		Resources res = context.getResources();
		return decodeThumbnail(context, fileName, rotation,
				res.getDimensionPixelSize(R.dimen.wall_card_width), res
						.getDimensionPixelSize(R.dimen.wall_card_height), true);
	}

	/**
	 * Detail-view box, with rotation applied as given.
	 */
	public static Bitmap decodeDetailImage(Context context, String fileName,
			int rotation) {
		Resources res = context.getResources();
		return decodeThumbnail(context, fileName, rotation,
				res.getDimensionPixelSize(R.dimen.detail_img_max_width), res
						.getDimensionPixelSize(R.dimen.detail_img_max_height),
				false);
	}

	/**
	 * Profile grid box, with the orientation adjustment.
	 */
	public static Bitmap decodeProfileImage(Context context, String fileName,
			int rotation) {
		Resources res = context.getResources();
		return decodeThumbnail(context, fileName, rotation,
				res.getDimensionPixelSize(R.dimen.profile_grid_item_width), res
						.getDimensionPixelSize(R.dimen.profile_grid_item_image_height),
				true);
	}

	/**
	 * Returns the second argument minus the first, e.g. getDifference(3, 10) is 7.
	 */
	public static float getDifference(int y, int x) {
		return x - y;
	}

	/**
	 * quad holds four corners as x0,y0 through x3,y3, and its edges join neighbouring corners and
	 * the last corner back to the first. Each non-horizontal edge is crossed with the horizontal
	 * line at y, and a crossing counts only inside the edge's x and y span. firstX carries the x
	 * of the last counted crossing; once two crossings exist, the point is inside if x lies
	 * between firstX and the newest crossing. A horizontal edge lying on the line at y returns
	 * true whatever x is.
	 */
	public static boolean isPointInQuad(int[] quad, int x, int y) {
		int firstX = 0, firstY = 0, secondX = 0, secondY = 0, intersection = 0;
		for (int i = 0; i < 4; i++) {
			int v1x = quad[i * 2];
			int v1y = quad[i * 2 + 1];
			int v2x, v2y;
			if (i != 3) {
				v2x = quad[i * 2 + 2];
				v2y = quad[i * 2 + 3];
			} else {
				v2x = quad[0];
				v2y = quad[1];
			}
			int dx = v2x - v1x;
			int dy = v2y - v1y;
			int xCross;
			if (dy == 0) {
				if (y == v1y) // 扫描线路经水平线上有一点
					return true;
				xCross = firstX;
			} else {
				// Example: for the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the
				// second edge crosses at x 10 and the fourth at x 0; 5 lies between them, so the
				// result is true.
				xCross = dx * (y - v1y) / dy + v1x;
				if(CardUtils.isBetween(xCross, v1x, v2x) && CardUtils.isBetween(y, v1y, v2y)) {
					if(intersection == 0){
						intersection++;
						firstY = y;
					}else{
						intersection++;
						secondY = y;
						secondX = xCross;
						xCross = firstX;
					}
				} else {
					xCross = firstX;
				}
			}
			if (intersection > 1 && CardUtils.isBetween(x, xCross, secondX) && CardUtils.isBetween(y, firstY, secondY)) {
				return true;
			}
			firstX = xCross;
		}
		return false;
	}

	/**
	 * Inclusive range test that accepts the two bounds in either order, e.g. isBetween(5, 10, 0)
	 * is true.
	 */
	static boolean isBetween(int yOffset, int v1y, int v2y) {
		if (v1y > v2y) {
			if (yOffset < v2y || yOffset > v1y)
				return false;
		} else {
			if (yOffset < v1y || yOffset > v2y)
				return false;
		}
		return true;
	}

	/**
	 * Per-type label arrays, filled by getLabelArray and never cleared.
	 */
	public static HashMap labelCache = new HashMap();

	/**
	 * Searches from the end, so when an id appears twice the later label wins; an id not in the
	 * array gives null.
	 */
	public static String getLabelName(Resources res, int type, int typeValue) {
		String[] names = null;
		int[] ids = null;
		CardLayoutInfo result = CardUtils.getLabelArray(res, type);
		names = result.labels;
		ids = result.ids;
		for (int i = ids.length-1; i >= 0; i--) {
			if (ids[i] == typeValue)
				return names[i];
		}
		return null;
	}
	/**
	 * Type 3 and all unlisted types use the email arrays. The first lookup for a type reads both
	 * resource arrays; later calls reuse the cached CardLayoutInfo, even when a different
	 * Resources is passed in.
	 */
	public static CardLayoutInfo getLabelArray(Resources res, int type){
		String[] names = null;
		int[] ids = null;
		CardLayoutInfo info = (CardLayoutInfo)labelCache.get(type);
		if(info == null){
			int nameRes = R.array.type_email_ids;
			int labelRes = R.array.label_email_type;
			switch (type) {
			case 2: // phone
				nameRes = R.array.type_phone_ids;
				labelRes = R.array.label_phone_type;
				break;
			case 6: // im
				labelRes = R.array.label_im_type;
				nameRes = R.array.type_im_ids;
				break;
			case 11: // anniversary
				labelRes = R.array.label_eventday_type;
				nameRes = R.array.type_eventday_ids;
				break;
			case 10: // sns
				labelRes = R.array.label_sns_type;
				nameRes = R.array.type_sns_ids;
				break;
			case 3:
			case 5: // email
				nameRes = R.array.type_email_ids;
				labelRes = R.array.label_email_type;
				break;
			case 7: // website
				labelRes = R.array.label_website_type;
				nameRes = R.array.type_website_ids;
				break;
			case 4: // organization
				labelRes = R.array.label_org_type;
				nameRes = R.array.type_org_ids;
				break;
			}
			names = res.getStringArray(labelRes);
			ids = res.getIntArray(nameRes);
			info = new CardLayoutInfo(names, ids, type);
			labelCache.put(type, info);
		}
		return info;
	}

	/**
	 * Only these four exact endings are accepted, so ".Jpg" is rejected.
	 */
	public static boolean isJpegFile(String realURL) {
		return realURL != null
				&& (realURL.endsWith(".jpg") || realURL.endsWith(".jpeg")
						|| realURL.endsWith(".JPG") || realURL
						.endsWith(".JPEG"));
	}

	/**
	 * 从相册返回的Intent中获取图片文件
	 */
	public static String saveGalleryImage(Intent data, Context context) {
		// Copies the picked image into tmpDir under a timestamp name; returns null when no path
		// was found or the copy fails.
		String path = CardUtils.getGalleryImagePath(data, context);
		String dst = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
		if (copyFileSafe(path, dst)) {
			return dst;
		}
		return null;
	}

	/**
	 * file: URIs are used directly; for any other scheme the provider is queried for mime_type and
	 * _data. A file passes if it exists and is JPEG by MIME type or extension, though file: URIs
	 * are checked by extension only. Each failed check shows a toast and gives null. An empty
	 * cursor or an exception gives null with no toast.
	 */
	public static String getGalleryImagePath(Intent data, Context context) {
		String realURL = null;
		if (data != null) {
			Uri uri = data.getData();
			if (uri == null) {
				Toast.makeText(context, R.string.photoPickerNotFoundText,
						Toast.LENGTH_LONG).show();
			} else {
				CardUtils.logInfo("Util", "getPathFromGallery,uri=" + uri);
				String scheme = uri.getScheme();
				try {
					if ("file".equalsIgnoreCase(scheme)) {
						realURL = uri.getPath();
						if (!CardUtils.isJpegFile(realURL)) {
							Toast.makeText(context, R.string.file_format_error,
									Toast.LENGTH_LONG).show();
							realURL = null;
						} else if (realURL == null
								|| !new File(realURL).exists()) {
							Toast.makeText(context, R.string.file_read_error,
									Toast.LENGTH_LONG).show();
							realURL = null;
						}
					} else {
						Cursor cursor = context.getContentResolver().query(uri,
								new String[] { "mime_type", "_data" }, null,
								null, null);
						if (cursor == null) {
							realURL = null;
						} else {
							if (cursor.moveToFirst()) {
								String mime_type = cursor.getString(0);
								realURL = cursor.getString(1);
								if (!"image/jpeg".equalsIgnoreCase(mime_type)
										&& !CardUtils.isJpegFile(realURL)) {
									Toast.makeText(context,
											R.string.file_format_error,
											Toast.LENGTH_LONG).show();
									realURL = null;
								} else if (realURL == null
										|| !new File(realURL).exists()) {
									Toast.makeText(context,
											R.string.file_read_error,
											Toast.LENGTH_LONG).show();
									realURL = null;
								}
							}
							cursor.close();
						}
					}
				} catch (Exception e) {
					realURL = null;
				}
				CardUtils.logInfo("Util", "getPathFromGallery,uri=" + uri
						+ ",path=" + realURL);
			}
		}
		return realURL;
	}

	/**
	 * group_id is added only for positive ids.
	 */
	public static Intent createEditIntent(Context from, boolean showDialog,
			long groupId, int editFrom) {
		Intent intent = new Intent(from, EditContactActivity.class);
		intent.putExtra("edit_contact_from", editFrom);
		intent.putExtra("intent_show_choose_account", showDialog);
		if (groupId > 0) {
			intent.putExtra("group_id", groupId);
		}
		return intent;
	}

	/**
	 * Ids below 1 give null; here edit_contact_from is always 1.
	 */
	public static Intent createEditContactIntent(Context from,
			boolean showDialog, long contactId) {
		Intent intent = null;
		if (contactId < 1) {
			return null;
		} else {
			intent = new Intent(from, EditContactActivity.class);
			intent.putExtra("edit_contact_from", 1);
			intent.putExtra("intent_show_choose_account", showDialog);
			intent.putExtra("contact_id", contactId);
		}
		return intent;
	}

	/**
	 * Returns null, not an empty array, when the contact has no groups or the query returns no
	 * cursor.
	 */
	public static long[] getGroupIds(Context ctx, long contactId) {
		Cursor c = ctx.getContentResolver().query(
				RelationshipContract.CONTENT_URI,
				new String[] { "group_id" },
				"contact_id=" + contactId, null, null);
		long[] ids = null;
		if (c != null) {
			if (c.getCount() > 0) {
				ids = new long[c.getCount()];
				int i = 0;
				while (c.moveToNext()) {
					ids[i++] = c.getLong(0);
				}
			}
			c.close();
		}
		return ids;
	}

	/**
	 * The preference defaults to true, so a tip keeps showing until hideTip stores false. The
	 * ViewStub is looked up first; inflate() replaces the stub in the hierarchy, so later calls
	 * find the inflated layout by its own id and only make it visible. The preference value is
	 * returned even when no view was found.
	 */
	public static boolean showTipIfNeeded(Activity context, String settingName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showTip = pref.getBoolean(settingName, true);
		if (showTip) {
			int id = getTipViewId(settingName, true);
			ViewStub stub = (ViewStub) context.findViewById(id);
			View tips;
			if (stub != null) {
				tips = stub.inflate();
			} else {
				id = getTipViewId(settingName, false);
				tips = context.findViewById(id);
				if (tips != null) {
					tips.setVisibility(View.VISIBLE);
				}
			}

			if (tips != null) {
				// On large screens, the right margin of these two tip anchors comes from dimension
				// resources; the casts require the anchors to carry RelativeLayout parameters.
				if (CamCardHDApplication.isLargeScreen()) {
					if ("setting_tips_main_edit".equals(settingName)) {
						View tipConfirm = tips
								.findViewById(R.id.tips_main_export);
						RelativeLayout.LayoutParams confirmParams = (RelativeLayout.LayoutParams) tipConfirm
								.getLayoutParams();
						int margin = context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.tips_main_export_margin_right_large);
						confirmParams.setMargins(confirmParams.leftMargin,
								confirmParams.topMargin, margin,
								confirmParams.bottomMargin);
						tipConfirm.setLayoutParams(confirmParams);
					} else if ("setting_tips_main".equals(settingName)) {
						View tipBack = tips.findViewById(R.id.tip_add_card);
						RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) tipBack
								.getLayoutParams();
						int margin1 = context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.tips_main_add_card_margin_right_large);
						backParams.setMargins(backParams.leftMargin,
								backParams.topMargin, margin1,
								backParams.bottomMargin);
						tipBack.setLayoutParams(backParams);
					}
				}
				TipTouchListener onTouch = new TipTouchListener(context,
						settingName);
				tips.setOnTouchListener(onTouch);
			}

		}
		return showTip;
	}

	/**
	 * 隐藏并且保存下来，下次不再显示
	 */
	public static void hideTip(Activity context, String settingName) {
		// The preference is saved only when the tip view exists, so hiding a tip on a screen
		// without it keeps the tip enabled.
		int id = getTipViewId(settingName, false);
		View tips = context.findViewById(id);
		if (tips != null) {
			tips.setVisibility(View.GONE);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(settingName, false).commit();// save
		}
	}

	/**
	 * commit() writes the preference synchronously before returning.
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(key, value).commit();
	}

	/**
	 * Maps each known setting name to its stub id when inflate is true, or to its inflated-layout
	 * id otherwise. Unknown names give -1, for which findViewById returns null.
	 */
	private static int getTipViewId(String settingName, boolean inflate) {
		int id = -1;
		if ("setting_tips_main".equals(settingName)) {
			id = inflate ? R.id.tip_main_stub : R.id.tips_main;
		} else if ("setting_tips_main_edit".equals(settingName)) {
			id = inflate ? R.id.tip_main_edit_stub : R.id.tips_main_edit;
		} else if ("setting_tips_edit".equals(settingName)) {
			id = inflate ? R.id.tip_edit_stub : R.id.tips_edit;
		} else if ("setting_tips_mycard".equals(settingName)) {
			id = inflate ? R.id.tip_mycard_stub : R.id.tips_mycard;
		}
		return id;
	}

	/**
	 * Sends a start request carrying the kill extra only while BCRService.running is set.
	 */
	public static void stopBcrService(Context ctx) {
		if (BCRService.running) {
			Intent intent = new Intent(ctx, BCRService.class);
			intent.putExtra("BCRService.killService", true);
			ctx.startService(intent);
		}
	}

	/**
	 * Picks between a fixed registration address and one with EurekaClient's account id appended
	 * as the query string, depending on needsAccountSetup.
	 */
	public static String getRegisterUrl(Context context){
		if(needsAccountSetup(context)){
			return "http://contacts-app.example/r1";
		}else{
			return "http://contacts-app.example/r/?" + EurekaClient.getConfig().getAccountId();
		}
	}
	
	/**
	 * True when no "Account" string is stored or KEY_SYNC is false; false only when both an
	 * account and sync are present.
	 */
	public static boolean needsAccountSetup(Context context){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean sync = prefs.getBoolean("KEY_SYNC", false);
		boolean needsSetup = false;
		if (prefs.getString("Account", null) != null) {
			if (!sync) {
				return true; 
			}
		}else{
			return true;
		}
		return needsSetup;
	}
	/**
	 * Linear exact-match scan of Constants.vcardMimeTypes; a null mimeType gives false, because
	 * src.equals(null) is false.
	 */
	public static boolean isInList(String mimeType){
		boolean ret = false;
		for (String src : Constants.vcardMimeTypes) {
			if(src.equals(mimeType)){
				ret=true;break;
			}
		}
		return ret;
	}
	
	/**
	 * Rotates the four corner points of an image of the given size, then shifts them so the bounds
	 * of the rotated image start at 0,0. Example: rotation 90 on a 100x50 image maps the top-left
	 * corner (0,0) to (50,0).
	 */
	public static int[] rotatePoints(int[] src, int[] size, int rotation){
		int[] result = null;
		if(src != null){
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			RectF dstRect = new RectF(0, 0, size[0], size[1]);
			matrix.mapRect(dstRect);

			matrix.postTranslate(-dstRect.left, -dstRect.top);
			float[] pnt = new float[8];
			result = new int[8];
			for (int i = 0; i < 8; i++) {
				pnt[i] = (float) src[i];
			}
			matrix.mapPoints(pnt);
			
			// start from the point closest to the top-left corner
			float min = pnt[0] + pnt[1];
			int top = 0;
			for (int i = 2; i < 8; i+=2) {
				if(pnt[i] + pnt[i+1] < min){
					min = pnt[i] + pnt[i+1];
					top = i;
				}
			}
			// The output keeps the input's cyclic order but starts from the point with the
			// smallest x + y; src must hold at least 8 values.
			for (int i = 0; i < 8; i++) {
				result[i] = Math.round(pnt[(top + i) % 8]);
			} 
		}
		return result;
	}
	/**
	 * Builds the same rotate-then-shift matrix as rotatePoints, for use on other points.
	 */
	public static Matrix getRotationMatrix(int rotation, int[] size){
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		RectF dstRect = new RectF(0, 0, size[0], size[1]);
		matrix.mapRect(dstRect);
		matrix.postTranslate(-dstRect.left, -dstRect.top);
		return matrix;
	}
	
	/**
	 * Returns null when src is null or its size cannot be read.
	 */
	public static Matrix getRotationMatrixForFile(int rotation, String src){
		Matrix result = null;
		if(src != null){
			int[] size = getImageSize(src);
			if(size != null){
				result = getRotationMatrix(rotation, size);
			}
		}
		return result;
	}
	
	/**
	 * Flips each y to dstSize[1] - y before applying matrix, then rounds. result is passed to
	 * CoornidateTransform.transform, which runs only when both cornesr2 and newCorners are given;
	 * otherwise an all-zero array of src's length is returned. A null src or fewer than 8 values
	 * give null.
	 */
	public static int[] transformCorners(int[] src, int[] dstSize, Matrix matrix, int[] cornesr2, int[] newCorners){
		int[] result = null;
		if(src != null && src.length >= 8){
			int length = src.length;
			result = new int[length];
			int[] pnt = new int[length];
			float[] fpnt = new float[length];
			for (int i = 0; i < length; i+=2) {
				fpnt[i] = (float) src[i];
				fpnt[i+1] = (float) (dstSize[1] - src[i + 1]);
			}
			matrix.mapPoints(fpnt);
			for (int i = 0; i < length; i++) {
				pnt[i] = Math.round(fpnt[i]);
			}
			if(cornesr2 != null && newCorners != null){
				CoornidateTransform.transform(cornesr2, newCorners, pnt, result);
			}
		}
		return result;
	}

	/**
	 * Scales to the given width, keeping the aspect, when either side exceeds it; e.g. 800x600 at
	 * 400 gives 400x300. The height is computed in int arithmetic, so it truncates, and null, not
	 * src, comes back when no scaling is needed.
	 */
	public static Bitmap scaleBitmapToWidth(Bitmap src, int width){
		if(src.getWidth() > width || src.getHeight() > width){
			return Bitmap.createScaledBitmap(src, width, width*src.getHeight()/src.getWidth(), false);
		}else{
			return null;
		}
	}
	/**
	 * Scales by the factors sx and sy; 1 and 1 keep the size.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int sx, int sy){
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	/**
	 * Returns the ConnectivityManager type of the connected active network, or -1 when there is
	 * none or it is Bluetooth.
	 */
	public static int getNetworkType(Context context){
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if(info != null && info.isConnected()){
			return info.getType() == ConnectivityManager.TYPE_BLUETOOTH ? -1 : info.getType();//wifi:1,2g/3g:not 1
		}else{
			return -1;//disconnected
		}
	}
	/**
	 * Large screens are locked to landscape and all others to portrait.
	 */
	public static void lockOrientation(Activity activity){
		activity.setRequestedOrientation(CamCardHDApplication.isLargeScreen() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
