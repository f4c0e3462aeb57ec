package com.pelrofen.vcard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VCardUtils
{
  /**
   * TEL type names by phone type number; 0 is a custom label. The fax types 4, 5 and 13 are
   * written as WORK, HOME and OTHER together with FAX, and are found by their first entry.
   */
  static final String[] PHONE_TYPES = { null, "HOME", "CELL", "WORK", "WORK", "HOME", "PAGER", "OTHER", "CALLBACK", "CAR", "COMPANY-MAIN", "ISDN", "MAIN", "OTHER", "RADIO", "TELEX", "TTY-TDD", "WORK-MOBILE", "WORK-PAGER", "ASSISTANT", "MMS" };
  /**
   * X-IS-IM type names by IM protocol number; 0 is a custom protocol.
   */
  static final String[] IM_PROTOCOLS = { null, "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE-TALK", "ICQ", "JABBER" };
  
  private static int indexOf(String[] names, String name)
  {
    int i = 1;
    while (i < names.length)
    {
      if (name.equals(names[i])) {
        return i;
      }
      i += 1;
    }
    return -1;
  }
  
  /**
   * Splits a value on unescaped ";" and unescapes. vCard 2.1 unescapes "\\", "\;", "\:" and "\,"
   * and keeps other backslashes; vCard 3.0 turns "\n" into a line break and "\x" into x. For
   * example, "a\;b;c" gives "a;b" and "c". "" gives one empty value.
   */
  public static List constructListFromValue(String value, int vcardType)
  {
    boolean isV30 = VCardConfig.isVersion30(vcardType);
    ArrayList list = new ArrayList();
    StringBuilder builder = new StringBuilder();
    int length = value.length();
    int i = 0;
    while (i < length)
    {
      char ch = value.charAt(i);
      if ((ch == '\\') && (i < length - 1))
      {
        char next = value.charAt(i + 1);
        if (isV30)
        {
          builder.append((next == 'n') || (next == 'N') ? '\n' : next);
          i += 1;
        }
        else if ((next == '\\') || (next == ';') || (next == ':') || (next == ','))
        {
          builder.append(next);
          i += 1;
        }
        else
        {
          builder.append(ch);
        }
      }
      else if (ch == ';')
      {
        list.add(builder.toString());
        builder = new StringBuilder();
      }
      else
      {
        builder.append(ch);
      }
      i += 1;
    }
    list.add(builder.toString());
    return list;
  }
  
  public static String constructNameFromElements(int vcardType, String familyName, String middleName, String givenName)
  {
    return constructNameFromElements(vcardType, familyName, middleName, givenName, null, null);
  }
  
  /**
   * Western names (see TextUtils.isWestChars) read prefix, given, middle, family, suffix with
   * spaces; others read prefix, family, middle, given, suffix with no separator, as in
   * VCardEntry.getFormatName. Empty parts are skipped.
   */
  public static String constructNameFromElements(int vcardType, String familyName, String middleName, String givenName, String prefix, String suffix)
  {
    String[] parts;
    String separator = "";
    if ((TextUtils.isWestChars(familyName)) && (TextUtils.isWestChars(middleName)) && (TextUtils.isWestChars(givenName)))
    {
      parts = new String[] { prefix, givenName, middleName, familyName, suffix };
      separator = " ";
    }
    else
    {
      parts = new String[] { prefix, familyName, middleName, givenName, suffix };
    }
    StringBuilder builder = new StringBuilder();
    for (String part : parts)
    {
      if (!TextUtils.isEmpty(part))
      {
        if (builder.length() > 0) {
          builder.append(separator);
        }
        builder.append(part);
      }
    }
    return builder.toString();
  }
  
  public static int getPhoneNumberFormat(int vcardType)
  {
    return VCardConfig.isJapaneseDevice(vcardType) ? PhoneNumberUtils.FORMAT_JAPAN : PhoneNumberUtils.FORMAT_NANP;
  }
  
  /**
   * Returns the phone type as an Integer, or the custom label as a String. The first known TEL type
   * wins over a custom one; a value starting with "X-" is always custom, with the prefix stripped.
   * VOICE carries no type. With no type the number is MAIN (12) when PREF is given, else HOME (1).
   * FAX turns HOME, WORK and OTHER into their fax types. For example, WORK,FAX gives 4, and
   * X-Lab gives "Lab".
   */
  public static Object getPhoneTypeFromStrings(Collection types, String number)
  {
    int type = -1;
    String label = null;
    boolean isFax = false;
    boolean hasPref = false;
    if (types != null)
    {
      Iterator iterator = types.iterator();
      while (iterator.hasNext())
      {
        String typeString = (String)iterator.next();
        String upperType = typeString.toUpperCase(Locale.US);
        int knownType = indexOf(PHONE_TYPES, upperType);
        if (upperType.equals("PREF"))
        {
          hasPref = true;
        }
        else if (upperType.equals("FAX"))
        {
          isFax = true;
        }
        else if (knownType > 0)
        {
          if (type <= 0) {
            type = knownType;
          }
        }
        else if ((type < 0) && (!upperType.equals("VOICE")))
        {
          type = 0;
          label = upperType.startsWith("X-") ? typeString.substring(2) : typeString;
        }
      }
    }
    if (type < 0) {
      type = hasPref ? 12 : 1;
    }
    if (isFax) {
      if (type == 1) {
        type = 5;
      } else if (type == 3) {
        type = 4;
      } else if (type == 7) {
        type = 13;
      }
    }
    if (type == 0) {
      return label;
    }
    return Integer.valueOf(type);
  }
  
  /**
   * The protocol of the first known IM type name, or 0 (custom) when there is none.
   */
  public static int getImProtocolFromStrings(Collection types)
  {
    if (types != null)
    {
      Iterator iterator = types.iterator();
      while (iterator.hasNext())
      {
        String typeString = (String)iterator.next();
        if (typeString != null)
        {
          int protocol = indexOf(IM_PROTOCOLS, typeString.toUpperCase(Locale.US));
          if (protocol > 0) {
            return protocol;
          }
        }
      }
    }
    return 0;
  }
}
