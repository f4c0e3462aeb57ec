/*
 * Declares an integer width and height that an implementing object reports.
 */
package com.pelrofen.camcardhd;

public interface ImageSizeProvider {
    public int getWidth();
    public int getHeight();
}
