/*
 * Mutable decode record whose counters and addresses all start at zero and whose result buffer is
 * preallocated at 2048 chars.
 */
package com.pelrofen.qrcode;

class QR_DECODE_RESULT
{
	public int index;
	public int maxIndex;
	public int checksum;
	public int resultLength;
	public char[] pResult;
	public int isGB2312;
	public int startAdd;
	public int endAdd;
	
	public QR_DECODE_RESULT()
	{
		index = 0;
		maxIndex = 0;
		checksum = 0;
		resultLength = 0;
		pResult = new char[2048];
		isGB2312 = 0;
		startAdd = 0;
		endAdd   = 0;
	}
};
