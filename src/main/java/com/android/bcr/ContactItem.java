package com.android.bcr;

import android.util.Log;

/**
 * One field parsed from a recognition result: its text, its type id and the box of its line.
 */
public class ContactItem {
	public String	mContent;			// the text of the field
	public byte		mDefaultId;			// the type id the engine gave the line
	public byte[]	mIdList;			// the type ids the line may have
	public byte[]	mBitData;			// the binary bitmap of the line
	public RectBox	mBound;				// the position of the line
	public int		mIndex;
	public boolean	isQRAddr;			// an address read from a QR code
	private int[]	mBounds;			// four corners, x and y each

	public String getContent() {
		return mContent;
	}

	public byte getDefaultId() {
		return mDefaultId;
	}

	public int[] getBounds() {
		return mBounds;
	}

	public void setBounds(int[] bounds) {
		mBounds = bounds;
	}

	public void dumy() {
		Log.d("ContactItem", mDefaultId + ":" + mContent);
	}
}
