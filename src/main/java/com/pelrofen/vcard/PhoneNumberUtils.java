package com.pelrofen.vcard;

/**
 * Local form of the hidden Android call PhoneNumberUtils.formatNumber(String, int).
 */
public class PhoneNumberUtils
{
  public static final int FORMAT_NANP = 1;
  public static final int FORMAT_JAPAN = 2;
  
  /**
   * FORMAT_NANP puts dashes into a North American number written as bare digits: ten digits whose
   * first is 2-9 give "NXX-NXX-XXXX", and "+1" before them gives "+1-NXX-NXX-XXXX". Every other
   * number is returned unchanged, so "13812345678" or "+86 10 1234 5678" keep their form. Other
   * formats return the source unchanged.
   */
  public static String formatNumber(String source, int defaultFormattingType)
  {
    if (defaultFormattingType != FORMAT_NANP) {
      return source;
    }
    String prefix = "";
    String digits = source;
    if (source.startsWith("+1"))
    {
      prefix = "+1-";
      digits = source.substring(2);
    }
    if ((digits.length() != 10) || (digits.charAt(0) < '2')) {
      return source;
    }
    int i = 0;
    while (i < digits.length())
    {
      if ((digits.charAt(i) < '0') || (digits.charAt(i) > '9')) {
        return source;
      }
      i += 1;
    }
    return prefix + digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
  }
}
