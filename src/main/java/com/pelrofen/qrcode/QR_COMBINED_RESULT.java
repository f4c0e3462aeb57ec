/*
 * Pairs a character buffer with a separately stored length; the constructor keeps the caller's
 * array reference.
 */
package com.pelrofen.qrcode;

class QR_COMBINED_RESULT
{
	public int resultLength;
	public char[] pResult;

	public QR_COMBINED_RESULT(int len, char[] pRes)
	{
		resultLength = len;
		pResult = pRes;
	}
};
