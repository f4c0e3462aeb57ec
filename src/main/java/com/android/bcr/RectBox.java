package com.android.bcr;

/**
 * The box of a text line in the recognised image, filled by the native engine.
 */
public class RectBox {
	public int left;
	public int top;
	public int width;
	public int height;
}
