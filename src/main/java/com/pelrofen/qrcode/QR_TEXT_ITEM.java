/*
 * Short constants naming contact-field kinds such as names, phones, mail, web addresses, postal
 * addresses and notes. They are numbered consecutively from 0x0 to 0x20, with no gaps or repeats,
 * for 33 codes in all.
 */
package com.pelrofen.qrcode;

class QR_TEXT_ITEM
{
	/**
	 * Because UNKNOWN is 0, a freshly allocated, zero-filled int array of these codes reads as
	 * unknown in every slot.
	 */
	public static final short QR_ITEM_UNKNOWN		= 0x0;
	public static final short QR_ITEM_NAME		= 0x1;
	public static final short QR_ITEM_FIRST_NAME	= 0x2;
	public static final short QR_ITEM_LAST_NAME	= 0x3;
	/**
	 * These two phone-name codes sit at 4 and 5, directly after the plain first and last name
	 * codes at 2 and 3.
	 */
	public static final short QR_ITEM_N_PHONE_FIRST= 0x4;
	public static final short QR_ITEM_N_PHONE_LAST = 0x5;
	public static final short QR_ITEM_TITLE		= 0x6;
	public static final short QR_ITEM_DEPARTMENT 	= 0x7;
	public static final short QR_ITEM_COMPANY 	= 0x8;
	public static final short QR_ITEM_ZIP 		= 0x9;
	public static final short QR_ITEM_CONTACT_PHONE = 0xa;
	public static final short QR_ITEM_TEL 		= 0xb;
	public static final short QR_ITEM_TEL_HOME 	= 0xc;
	public static final short QR_ITEM_TEL_WORK 	= 0xd;
	public static final short QR_ITEM_TEL_AV 		= 0xe;
	public static final short QR_ITEM_FAX 		= 0xf;
	public static final short QR_ITEM_FAX_HOME 	= 0x10;
	public static final short QR_ITEM_FAX_WORK 	= 0x11;
	public static final short QR_ITEM_PAGER 		= 0x12;
	/**
	 * The mobile code, 0x13 or 19, follows the telephone, fax and pager codes in one unbroken run
	 * from 0xb.
	 */
	public static final short QR_ITEM_MOBILE 		= 0x13;
	public static final short QR_ITEM_EM 			= 0x14;
	public static final short QR_ITEM_EM_WORK 	= 0x15;
	public static final short QR_ITEM_EM_HOME 	= 0x16;
	public static final short QR_ITEM_URL 		= 0x17;
	public static final short QR_ITEM_URL_WORK 	= 0x18;
	public static final short QR_ITEM_URL_HOME 	= 0x19;
	public static final short QR_ITEM_ADR 		= 0x1a;
	public static final short QR_ITEM_ADR_WORK 	= 0x1b;
	public static final short QR_ITEM_ADR_HOME 	= 0x1c;
	public static final short QR_ITEM_IM 			= 0x1d;
	public static final short QR_ITEM_NOTE 		= 0x1e;
	public static final short QR_ITEM_NICKNAME 	= 0x1f;
	/**
	 * DISCARD is the highest code, 0x20 or 32, so a table indexed by these codes needs 33 slots,
	 * covering 0 through 32.
	 */
	public static final short QR_ITEM_DISCARD		= 0x20;
};
