package com.pelrofen.vcard;

/**
 * A vCard type is an int of flags. It decides the vCard version, phone number formatting and name
 * and address order.
 */
public class VCardConfig
{
  /**
   * Set for vCard 3.0, clear for vCard 2.1.
   */
  public static final int FLAG_V30 = 1;
  private static final int NAME_ORDER_MASK = 0x0C;
  private static final int NAME_ORDER_JAPANESE = 0x08;
  private static final int FLAG_REFRAIN_PHONE_NUMBER_FORMATTING = 0x02000000;
  /**
   * Generic vCard 2.1, the type the builders and entries of the app use.
   */
  public static final int VCARD_TYPE_DEFAULT = -1073741824;
  
  public static boolean isVersion30(int vcardType)
  {
    return (vcardType & FLAG_V30) != 0;
  }
  
  public static boolean refrainPhoneNumberFormatting(int vcardType)
  {
    return (vcardType & FLAG_REFRAIN_PHONE_NUMBER_FORMATTING) != 0;
  }
  
  /**
   * True for the Japanese name order, which also puts addresses street first.
   */
  public static boolean isJapaneseDevice(int vcardType)
  {
    return (vcardType & NAME_ORDER_MASK) == NAME_ORDER_JAPANESE;
  }
}
