package com.pelrofen.vcard;

public class TextUtils
{
  public static boolean isEmpty(CharSequence str)
  {
    return (str == null) || (str.length() == 0);
  }
  
  /**
   * True when no character is from U+2E80 on, where the CJK, kana, Hangul syllable and fullwidth
   * blocks lie. Such names are written given name first with spaces. null and "" count as western.
   */
  public static boolean isWestChars(String str)
  {
    if (str == null) {
      return true;
    }
    int i = 0;
    while (i < str.length())
    {
      if (str.charAt(i) >= '\u2E80') {
        return false;
      }
      i += 1;
    }
    return true;
  }
}
