/*
 * Bundles source image bytes and dimensions with a work buffer and its length. The constructor
 * stores references only, so both arrays stay shared with the caller.
 */
package com.pelrofen.qrcode;

class QR_INPUT_IMAGE
{
    public byte[] qrImageData;
    public int origWidth;
    public int origHeight;
    public byte[] qrWorkMemory;
    public int isGray;
    public int lengthOfData;

    public QR_INPUT_IMAGE(byte[] pSrcImgData, int srcImgWidth, int srcImgHeight, byte[] pWorkMemory, int image_type, int lenOfWorkMem)
    {
        qrImageData = pSrcImgData;
        origWidth = srcImgWidth;
        origHeight = srcImgHeight;
        qrWorkMemory = pWorkMemory;
        // image_type is stored unchanged as isGray.
        isGray = image_type;
        lengthOfData = lenOfWorkMem;
    }
};
