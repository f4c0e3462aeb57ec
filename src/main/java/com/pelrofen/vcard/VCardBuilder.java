package com.pelrofen.vcard;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

/**
 * Writes one vCard, property by property, in the form VCardEntry.addProperty reads back: the app's
 * own fields as X-IS-* properties, ExtraData as X-POS/X-ID/X-EDIT/X-HASH/X-LOCATION parameters,
 * the title as the third ORG component and the creation time in seconds with three decimals.
 * Empty values add nothing. Type numbers are those VCardEntry assigns; type 0 writes the label as
 * an "X-" type. In vCard 2.1, non-ASCII values get CHARSET=UTF-8 and values with line breaks are
 * written QUOTED-PRINTABLE.
 */
public class VCardBuilder
{
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static final String CRLF = "\r\n";
  private static final String[] EMAIL_TYPES = { null, "HOME", "WORK", "OTHER", "CELL" };
  private static final String[] POSTAL_TYPES = { null, "HOME", "WORK", "OTHER" };
  private static final String[] ORGANIZATION_TYPES = { null, "WORK", "OTHER" };
  private static final String[] WEBSITE_TYPES = { null, "HOMEPAGE", "BLOG", "PROFILE", "HOME", "WORK", "FTP", "OTHER" };
  private static final String[] EVENT_TYPES = { null, "WEDDING", "OTHER", "BIRTHDAY" };
  private static final String[] SNS_TYPES = { null, "FACEBOOK", "TWITTER", "LINKEDIN", "MYSPACE", "FLICKR", "BEBO", "ORKUT", "STUDIVZ", "XING", "SKYROCK", "TUENTI", "NETLOG", "BADOO", "RENREN", "WEIBO", "KAIXIN", "WRETCH", "MIXI", "GREE", "CYWORLD", "ME2DAY" };
  private final StringBuilder mBuilder = new StringBuilder();
  private final boolean mIsV30;
  
  public VCardBuilder()
  {
    this(VCardConfig.VCARD_TYPE_DEFAULT);
  }
  
  public VCardBuilder(int vcardType)
  {
    this.mIsV30 = VCardConfig.isVersion30(vcardType);
    this.mBuilder.append("BEGIN:VCARD").append(CRLF);
    this.mBuilder.append("VERSION:").append(this.mIsV30 ? "3.0" : "2.1").append(CRLF);
  }
  
  /**
   * Escapes "\" and ";" (and in vCard 3.0 also "," and line breaks). null gives "".
   */
  private String escape(String value)
  {
    if (value == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    int i = 0;
    while (i < value.length())
    {
      char ch = value.charAt(i);
      if ((ch == '\\') || (ch == ';') || ((this.mIsV30) && (ch == ','))) {
        builder.append('\\').append(ch);
      } else if ((this.mIsV30) && (ch == '\n')) {
        builder.append("\\n");
      } else if ((!this.mIsV30) || (ch != '\r')) {
        builder.append(ch);
      }
      i += 1;
    }
    return builder.toString();
  }
  
  /**
   * Escapes each component and joins them with ";". Trailing empty components are dropped down to
   * minCount. All components empty give "".
   */
  private String joinComponents(String[] components, int minCount)
  {
    int count = components.length;
    while ((count > 0) && (TextUtils.isEmpty(components[count - 1]))) {
      count -= 1;
    }
    if (count == 0) {
      return "";
    }
    count = Math.max(count, minCount);
    StringBuilder builder = new StringBuilder();
    int i = 0;
    while (i < count)
    {
      if (i > 0) {
        builder.append(';');
      }
      builder.append(escape(components[i]));
      i += 1;
    }
    return builder.toString();
  }
  
  /**
   * The TYPE values for one item: the name for a known type number, else "X-" plus a non-empty
   * label, then PREF for a primary item.
   */
  private String[] types(String[] typeNames, int type, String label, boolean isPrimary)
  {
    String typeName = null;
    if ((type > 0) && (type < typeNames.length)) {
      typeName = typeNames[type];
    } else if (!TextUtils.isEmpty(label)) {
      typeName = "X-" + label;
    }
    return new String[] { typeName, isPrimary ? "PREF" : null };
  }
  
  /**
   * Quotes values holding ",", ";" or ":", which the parser would otherwise split on.
   */
  private void appendParameter(String name, String value)
  {
    if (TextUtils.isEmpty(value)) {
      return;
    }
    this.mBuilder.append(';').append(name).append('=');
    if ((value.indexOf(',') >= 0) || (value.indexOf(';') >= 0) || (value.indexOf(':') >= 0)) {
      this.mBuilder.append('"').append(value).append('"');
    } else {
      this.mBuilder.append(value);
    }
  }
  
  /**
   * Writes NAME;TYPE=..;X-..=..:value with the value already escaped. An empty value writes
   * nothing.
   */
  private void appendLine(String name, String[] types, VCardEntry.ExtraData extra, String value)
  {
    if (TextUtils.isEmpty(value)) {
      return;
    }
    this.mBuilder.append(name);
    if (types != null) {
      for (String type : types) {
        appendParameter("TYPE", type);
      }
    }
    if (extra != null)
    {
      appendParameter("X-POS", extra.pos);
      appendParameter("X-ID", extra.id);
      appendParameter("X-EDIT", extra.edit);
      appendParameter("X-HASH", extra.hash);
      appendParameter("X-LOCATION", extra.location);
    }
    boolean isAscii = true;
    int i = 0;
    while (i < value.length())
    {
      if (value.charAt(i) > '\u007F') {
        isAscii = false;
      }
      i += 1;
    }
    if ((!this.mIsV30) && (!isAscii)) {
      this.mBuilder.append(";CHARSET=UTF-8");
    }
    if ((!this.mIsV30) && ((value.indexOf('\n') >= 0) || (value.indexOf('\r') >= 0)))
    {
      this.mBuilder.append(";ENCODING=QUOTED-PRINTABLE:");
      for (byte b : value.getBytes(UTF_8))
      {
        if ((b > ' ') && (b <= '~') && (b != '=')) {
          this.mBuilder.append((char)b);
        } else {
          this.mBuilder.append(String.format(Locale.US, "=%02X", new Object[] { Integer.valueOf(b & 0xFF) }));
        }
      }
    }
    else
    {
      this.mBuilder.append(':').append(value);
    }
    this.mBuilder.append(CRLF);
  }
  
  public void appendAngle(int angle)
  {
    appendLine("X-IS-ANGLE", null, null, String.valueOf(angle));
  }
  
  public void appendAnniversary(int type, String label, String data)
  {
    appendAnniversary(type, label, data, null);
  }
  
  public void appendAnniversary(int type, String label, String data, VCardEntry.ExtraData extra)
  {
    appendLine("X-ANNIVERSARY", types(EVENT_TYPES, type, label, false), extra, escape(data));
  }
  
  public void appendBackAngle(int angle)
  {
    appendLine("X-IS-BACK-ANGLE", null, null, String.valueOf(angle));
  }
  
  public void appendBackCardPhoto(String backPhoto)
  {
    appendLine("X-IS-BACK-PHOTO", null, null, escape(backPhoto));
  }
  
  public void appendBirthday(String birthday)
  {
    appendBirthday(birthday, null);
  }
  
  public void appendBirthday(String birthday, VCardEntry.ExtraData extra)
  {
    appendLine("BDAY", null, extra, escape(birthday));
  }
  
  public void appendCardPhoto(String cardPhoto, String backPhoto)
  {
    appendFrongCardPhoto(cardPhoto);
    appendBackCardPhoto(backPhoto);
  }
  
  public void appendCardSource(int cardSource)
  {
    appendLine("X-IS-SOURCE", null, null, String.valueOf(cardSource));
  }
  
  /**
   * The value is the stored "uid;cid" pair and is written unescaped, as the two components
   * X-IS-SOURCE-ID needs.
   */
  public void appendCardSourceID(String sourceId)
  {
    appendLine("X-IS-SOURCE-ID", null, null, sourceId);
  }
  
  public void appendCardState(String cardState)
  {
    appendLine("X-IS-CARD-STATE", null, null, escape(cardState));
  }
  
  public void appendCardTemplate(String cardTemplate)
  {
    appendLine("X-IS-CARD-TEMPLATE", null, null, escape(cardTemplate));
  }
  
  /**
   * Written in seconds with three decimals, so 1500 ms gives "1.500".
   */
  public void appendCardTime(long timeMillis)
  {
    appendLine("X-IS-TIME-CREATE", null, null, String.format(Locale.US, "%.3f", new Object[] { Double.valueOf(timeMillis / 1000.0D) }));
  }
  
  public void appendCid(String cid)
  {
    appendLine("X-IS-CID", null, null, escape(cid));
  }
  
  public void appendCropSort(String corpSort)
  {
    appendLine("X-IS-CORP-SORT", null, null, escape(corpSort));
  }
  
  public void appendEmail(int type, String label, String data, boolean isPrimary)
  {
    appendEmail(type, label, data, isPrimary, null);
  }
  
  public void appendEmail(int type, String label, String data, boolean isPrimary, VCardEntry.ExtraData extra)
  {
    appendLine("EMAIL", types(EMAIL_TYPES, type, label, isPrimary), extra, escape(data));
  }
  
  public void appendFrongCardPhoto(String cardPhoto)
  {
    appendLine("X-IS-CARD-PHOTO", null, null, escape(cardPhoto));
  }
  
  public void appendGid(String gids)
  {
    appendLine("X-IS-GID", null, null, escape(gids));
  }
  
  public void appendGps(double latitude, double longitude, float accuracy)
  {
    appendLine("X-IS-GPS-CREATE", null, null, latitude + ";" + longitude + ";" + accuracy);
  }
  
  /**
   * type is the IM protocol and label the custom protocol name, both written as the TYPE of
   * X-IS-IM. VCardEntry reads IM entries back as type 2 and not primary.
   */
  public void appendIm(int type, String label, String data, boolean isPrimary)
  {
    appendIm(type, label, data, isPrimary, null);
  }
  
  public void appendIm(int type, String label, String data, boolean isPrimary, VCardEntry.ExtraData extra)
  {
    String protocol = (type > 0) && (type < VCardUtils.IM_PROTOCOLS.length) ? VCardUtils.IM_PROTOCOLS[type] : label;
    appendLine("X-IS-IM", new String[] { protocol }, extra, escape(data));
  }
  
  public void appendNameProperties(Map names)
  {
    appendNameProperties(names, null);
  }
  
  /**
   * Writes N as family;given;middle;prefix;suffix (prefix under key 7, suffix under key 8) with
   * the extra parameters, and FN from DISPLAY_NAME.
   */
  public void appendNameProperties(Map names, VCardEntry.ExtraData extra)
  {
    String familyName = (String)names.get(Integer.valueOf(Contacts.StructuredName.FAMILY_NAME));
    String givenName = (String)names.get(Integer.valueOf(Contacts.StructuredName.GIVEN_NAME));
    String middleName = (String)names.get(Integer.valueOf(Contacts.StructuredName.MIDDLE_NAME));
    String prefix = (String)names.get(Integer.valueOf(7));
    String suffix = (String)names.get(Integer.valueOf(8));
    appendLine("N", null, extra, joinComponents(new String[] { familyName, givenName, middleName, prefix, suffix }, 1));
    appendLine("FN", null, null, escape((String)names.get(Integer.valueOf(Contacts.StructuredName.DISPLAY_NAME))));
  }
  
  public void appendNickName(String nickName)
  {
    appendNickName(nickName, null);
  }
  
  public void appendNickName(String nickName, VCardEntry.ExtraData extra)
  {
    appendLine("NICKNAME", null, extra, escape(nickName));
  }
  
  public void appendNote(String note)
  {
    appendNote(note, null);
  }
  
  public void appendNote(String note, VCardEntry.ExtraData extra)
  {
    appendLine("NOTE", null, extra, escape(note));
  }
  
  public void appendOrganization(int type, String label, String company, String department, String title, boolean isPrimary)
  {
    appendOrganization(type, label, company, department, title, isPrimary, null);
  }
  
  /**
   * Writes ORG as company;department;title.
   */
  public void appendOrganization(int type, String label, String company, String department, String title, boolean isPrimary, VCardEntry.ExtraData extra)
  {
    appendLine("ORG", types(ORGANIZATION_TYPES, type, label, isPrimary), extra, joinComponents(new String[] { company, department, title }, 1));
  }
  
  public void appendPhone(int type, String label, String data, boolean isPrimary)
  {
    appendPhone(type, label, data, isPrimary, null);
  }
  
  /**
   * The fax types 4, 5 and 13 add FAX to WORK, HOME and OTHER.
   */
  public void appendPhone(int type, String label, String data, boolean isPrimary, VCardEntry.ExtraData extra)
  {
    String[] types = types(VCardUtils.PHONE_TYPES, type, label, isPrimary);
    boolean isFax = (type == 4) || (type == 5) || (type == 13);
    appendLine("TEL", new String[] { types[0], isFax ? "FAX" : null, types[1] }, extra, escape(data));
  }
  
  /**
   * The image is written BASE64 in lines of 76 characters, each continuation line starting with a
   * space; vCard 2.1 ends it with an empty line.
   */
  public void appendPhoto(byte[] photo)
  {
    if ((photo == null) || (photo.length == 0)) {
      return;
    }
    String encoded = Base64.encodeToString(photo, Base64.NO_WRAP);
    boolean isPng = (photo.length > 1) && (photo[0] == (byte)0x89) && (photo[1] == 'P');
    this.mBuilder.append("PHOTO;ENCODING=").append(this.mIsV30 ? "b" : "BASE64").append(";TYPE=").append(isPng ? "PNG" : "JPEG").append(':');
    int i = 0;
    while (i < encoded.length())
    {
      if (i > 0) {
        this.mBuilder.append(CRLF).append(' ');
      }
      this.mBuilder.append(encoded, i, Math.min(i + 76, encoded.length()));
      i += 76;
    }
    this.mBuilder.append(CRLF);
    if (!this.mIsV30) {
      this.mBuilder.append(CRLF);
    }
  }
  
  public void appendPid(String pid)
  {
    appendLine("X-IS-PID", null, null, escape(pid));
  }
  
  /**
   * Address map keys: 1 postal code, 2 street, 3 city, 4 region, 5 country, 7 extended address.
   * Written as ADR pobox;extended;street;city;region;postal code;country with an empty pobox. An
   * address with no part writes nothing.
   */
  public void appendPostal(int type, String label, Map address, boolean isPrimary)
  {
    appendPostal(type, label, address, isPrimary, null);
  }
  
  public void appendPostal(int type, String label, Map address, boolean isPrimary, VCardEntry.ExtraData extra)
  {
    String[] parts = new String[7];
    parts[1] = (String)address.get(Integer.valueOf(7));
    parts[2] = (String)address.get(Integer.valueOf(2));
    parts[3] = (String)address.get(Integer.valueOf(3));
    parts[4] = (String)address.get(Integer.valueOf(4));
    parts[5] = (String)address.get(Integer.valueOf(1));
    parts[6] = (String)address.get(Integer.valueOf(5));
    // All seven components are kept, since PostalData reads none of the fields from fewer
    appendLine("ADR", types(POSTAL_TYPES, type, label, isPrimary), extra, joinComponents(parts, 7));
  }
  
  public void appendPyCorp(String pyCorp)
  {
    appendLine("X-IS-PY-CORP", null, null, escape(pyCorp));
  }
  
  public void appendPyName(String familyName, String givenName)
  {
    appendLine("X-IS-PY-NAME", null, null, joinComponents(new String[] { familyName, givenName }, 1));
  }
  
  public void appendSNS(int type, String label, String data)
  {
    appendSNS(type, label, data, null);
  }
  
  public void appendSNS(int type, String label, String data, VCardEntry.ExtraData extra)
  {
    appendLine("X-IS-SNS", types(SNS_TYPES, type, label, false), extra, escape(data));
  }
  
  /**
   * Raw property lines, such as VCardEntry.getUnknownData gives, are written as they are.
   */
  public void appendUnknownData(String unknownData)
  {
    if (TextUtils.isEmpty(unknownData)) {
      return;
    }
    this.mBuilder.append(unknownData);
    if (!unknownData.endsWith("\n")) {
      this.mBuilder.append(CRLF);
    }
  }
  
  public void appendWebsite(int type, String label, String data)
  {
    appendWebsite(type, label, data, null);
  }
  
  public void appendWebsite(int type, String label, String data, VCardEntry.ExtraData extra)
  {
    appendLine("URL", types(WEBSITE_TYPES, type, label, false), extra, escape(data));
  }
  
  /**
   * Bytes (UTF-8) written so far, without the closing END line.
   */
  public int getCurrentSize()
  {
    return this.mBuilder.toString().getBytes(UTF_8).length;
  }
  
  /**
   * The card so far, closed with END:VCARD. More properties can still be appended afterwards.
   */
  public String toString()
  {
    return this.mBuilder.toString() + "END:VCARD" + CRLF;
  }
}
