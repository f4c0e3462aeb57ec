package com.android.bcr;

/**
 * Holds one recognition result. The native calls fill it along with its arrays, which are passed
 * separately.
 */
class BCR_RESULT {
	public int[]			pLineType;			// the original type by BCR engine
	public RectBox[]		pLinePos;			// the position of the line
	public ITEM_LIST[]		pLineItem;			// the item list of the line
	public String[]			pLineText;			// the string of the line
	public byte[][]			pBinMap;			// the binary bitmap of the line
	public int[]			pCardBound;			// eight coordinates per text line
	public int				nCardRotation;		// the rotated angle
	public int				nLineNum;			// the count of text lines

	public BCR_RESULT() {
		pLineType	= new int[TEXTLINE_COUNT];
		pLinePos	= new RectBox[TEXTLINE_COUNT];
		pLineItem	= new ITEM_LIST[TEXTLINE_COUNT];
		pLineText	= new String[TEXTLINE_COUNT];
		pBinMap		= new byte[TEXTLINE_COUNT][];
		// Eight ints per line plus one: 8 * 32 + 1 = 257.
		pCardBound	= new int[8 * TEXTLINE_COUNT + 1];
		nCardRotation = 0;
		// Every slot holds an object before recognition starts.
		for (int i = 0; i < TEXTLINE_COUNT; i++) {
			pLinePos[i]	 = new RectBox();
			pLineItem[i] = new ITEM_LIST();
		}
	}
	
	/**
	 * A result holds at most 32 text lines.
	 */
	private static final int TEXTLINE_COUNT = 32;
}
