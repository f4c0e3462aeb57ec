/*
 * Application-type codes as short constants. The first group runs from 0 to 10, TYPE_SIZE is 11
 * and counts that group, and a second group is numbered upward from TYPE_SIZE.
 */
package com.pelrofen.qrcode;

class QR_APPLICATION_TYPE
{
    public static final short TYPE_UNKNOWN = 0;
    public static final short TYPE_CARD = 1;
    public static final short TYPE_AD = 2;
    public static final short TYPE_MAIL = 3;
    public static final short TYPE_SMS = 4;
    public static final short TYPE_PHONE = 5;
    public static final short TYPE_BM = 6;
    public static final short TYPE_DTXT = 7;
    public static final short TYPE_AD_WAP = 8;
    public static final short TYPE_AD_SMS = 9;
    public static final short TYPE_AD_IVR = 10;
    public static final short TYPE_SIZE = 11;
    /**
     * Each later code is TYPE_SIZE plus an offset, so TYPE_WEBTO is 12 and TYPE_ALL is 17. The int
     * sums are compile-time constants, so they fit in short without a cast.
     */
    public static final short TYPE_WEBTO =		(TYPE_SIZE + 1);
    public static final short TYPE_PHONETO =	(TYPE_SIZE + 2);
    public static final short TYPE_SMSTO =		(TYPE_SIZE + 3);
    public static final short TYPE_VCARD =		(TYPE_SIZE + 4);
    public static final short TYPE_MECARD =		(TYPE_SIZE + 5);
    public static final short TYPE_ALL =			(TYPE_SIZE + 6);
}
