/*
 * Output image holder whose width and height start at -1 and whose pixel buffer is preallocated.
 */
package com.pelrofen.qrcode;

class QR_OUTPUT_IMAGE
{
	public int width;
	public int height;
	public byte[] qrImage;
	
	public QR_OUTPUT_IMAGE()
	{
		width = -1;
		height = -1;
		qrImage = new byte[729316];
	}
};
