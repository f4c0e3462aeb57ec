package com.android.bcr;

/**
 * Parameters and results of the card search in a preview frame.
 */
public class FindCardPara {
	public int dirFlag;
	public int displayFlag;
	public int drawColor;
	public int moveLineCount;
}
