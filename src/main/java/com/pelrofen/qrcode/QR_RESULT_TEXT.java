package com.pelrofen.qrcode;

class QR_RESULT_TEXT
{
	public char[] pResultText;
	public char[] pKeyword;
	public int itemNum;
	public int[] pItemType;	// pointer to item type array
	public int[] pTextLen;	// pointer to text length array of each entry
	public char[][] pItemText;// text pointer point to the entry
	public int appType;
	
	public QR_RESULT_TEXT()
	{
		pResultText = new char[4096];
		pKeyword = new char[32];
		itemNum = 0;
		// Parallel arrays capped at 50 items; pItemText rows stay null until assigned.
		pItemType = new int[50];
		pTextLen = new int[50];
		pItemText = new char[50][];
	}
};
