package com.pelrofen.vcard;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCard 2.1 and 3.0 text into VCardEntry objects, one per BEGIN:VCARD ... END:VCARD block.
 * Handles folded lines, QUOTED-PRINTABLE soft line breaks, BASE64 values (into the property
 * bytes), CHARSET (UTF-8 when absent), groups ("item1.TEL") and bare vCard 2.1 type parameters.
 */
public class VCard
{
  private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  
  /**
   * Index of the first c outside double quotes, or -1.
   */
  private static int indexOfUnquoted(String text, char c, int from)
  {
    boolean quoted = false;
    int i = from;
    while (i < text.length())
    {
      char ch = text.charAt(i);
      if (ch == '"') {
        quoted = !quoted;
      } else if ((ch == c) && (!quoted)) {
        return i;
      }
      i += 1;
    }
    return -1;
  }
  
  /**
   * Splits on separators outside double quotes and strips the quotes.
   */
  private static List splitUnquoted(String text, char separator)
  {
    ArrayList parts = new ArrayList();
    int start = 0;
    int end;
    do
    {
      end = indexOfUnquoted(text, separator, start);
      parts.add(text.substring(start, end < 0 ? text.length() : end).replace("\"", "").trim());
      start = end + 1;
    } while (end >= 0);
    return parts;
  }
  
  /**
   * The part before the first unquoted ":", upper-cased, to look for an encoding.
   */
  private static String header(String line)
  {
    int colon = indexOfUnquoted(line, ':', 0);
    return colon < 0 ? "" : line.substring(0, colon).toUpperCase(Locale.US);
  }
  
  private static boolean isBase64(String line)
  {
    String header = header(line);
    return (header.contains("BASE64")) || (header.contains("ENCODING=B;")) || (header.endsWith("ENCODING=B"));
  }
  
  /**
   * Joins physical lines into logical ones: a QUOTED-PRINTABLE line ending in "=" takes the next
   * line, a line starting with a space or tab continues the previous one (the first blank is
   * dropped), and a BASE64 value also takes following lines without ":" (vCard 2.1 writers that do
   * not indent). Empty lines are dropped.
   */
  private static List unfold(String[] rawLines)
  {
    ArrayList lines = new ArrayList();
    for (String raw : rawLines)
    {
      int last = lines.size() - 1;
      String previous = last >= 0 ? (String)lines.get(last) : null;
      if ((previous != null) && (previous.endsWith("=")) && (header(previous).contains("QUOTED-PRINTABLE"))) {
        lines.set(last, previous.substring(0, previous.length() - 1) + raw);
      } else if ((previous != null) && (raw.length() > 0) && ((raw.charAt(0) == ' ') || (raw.charAt(0) == '\t'))) {
        lines.set(last, previous + raw.substring(1));
      } else if ((previous != null) && (raw.length() > 0) && (raw.indexOf(':') < 0) && (isBase64(previous))) {
        lines.set(last, previous + raw);
      } else if (raw.length() > 0) {
        lines.add(raw);
      }
    }
    return lines;
  }
  
  private static byte[] decodeQuotedPrintable(byte[] bytes)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < bytes.length)
    {
      int high = i + 2 < bytes.length ? Character.digit(bytes[i + 1], 16) : -1;
      int low = i + 2 < bytes.length ? Character.digit(bytes[i + 2], 16) : -1;
      if ((bytes[i] == '=') && (high >= 0) && (low >= 0))
      {
        out.write(high * 16 + low);
        i += 3;
      }
      else
      {
        out.write(bytes[i]);
        i += 1;
      }
    }
    return out.toByteArray();
  }
  
  /**
   * Builds the Property of one logical line, or null when the line has no ":". A bare 2.1
   * parameter is ENCODING when it names one, else TYPE. Only TYPE values are split on ",".
   */
  private static VCardEntry.Property parseProperty(String line, int vcardType)
  {
    int colon = indexOfUnquoted(line, ':', 0);
    if (colon < 0) {
      return null;
    }
    List headerParts = splitUnquoted(line.substring(0, colon), ';');
    String name = ((String)headerParts.get(0)).toUpperCase(Locale.US);
    VCardEntry.Property property = new VCardEntry.Property();
    property.setPropertyName(name.substring(name.lastIndexOf('.') + 1));
    String encoding = "";
    Charset charset = UTF_8;
    int i = 1;
    while (i < headerParts.size())
    {
      String param = (String)headerParts.get(i);
      int equals = param.indexOf('=');
      String paramName = equals < 0 ? "TYPE" : param.substring(0, equals).trim().toUpperCase(Locale.US);
      String paramValue = param.substring(equals + 1).trim();
      if ((equals < 0) && (paramValue.toUpperCase(Locale.US).matches("QUOTED-PRINTABLE|BASE64|B|8BIT|7BIT"))) {
        paramName = "ENCODING";
      }
      if (paramName.equals("ENCODING")) {
        encoding = paramValue.toUpperCase(Locale.US);
      } else if ((paramName.equals("CHARSET")) && (Charset.isSupported(paramValue))) {
        charset = Charset.forName(paramValue);
      }
      List paramValues = new ArrayList();
      if (paramName.equals("TYPE")) {
        paramValues = splitUnquoted(paramValue, ',');
      } else {
        paramValues.add(paramValue);
      }
      Iterator iterator = paramValues.iterator();
      while (iterator.hasNext()) {
        property.addParameter(paramName, (String)iterator.next());
      }
      i += 1;
    }
    String value = line.substring(colon + 1);
    if ((encoding.equals("BASE64")) || (encoding.equals("B")))
    {
      property.setPropertyBytes(Base64.decode(value.replaceAll("\\s", ""), Base64.DEFAULT));
      ArrayList values = new ArrayList();
      values.add(value);
      property.setPropertyValueList(values);
      return property;
    }
    // Each char of the line holds one byte (see parse), so the value can be decoded with its own
    // charset here
    byte[] bytes = value.getBytes(ISO_8859_1);
    if (encoding.equals("QUOTED-PRINTABLE")) {
      bytes = decodeQuotedPrintable(bytes);
    }
    property.setPropertyValueList(VCardUtils.constructListFromValue(new String(bytes, charset), vcardType));
    return property;
  }
  
  /**
   * Returns every card in the stream, each with its fields consolidated. A card is vCard 3.0 when
   * its VERSION starts with 3 or 4. Lines outside BEGIN:VCARD and END:VCARD, and a card without
   * END, are ignored. Throws IllegalArgumentException on bad BASE64 data.
   */
  public static ArrayList parse(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) > 0) {
      out.write(buffer, 0, count);
    }
    // ISO-8859-1 maps each byte to one char, so values in any charset survive the line splitting
    String text = new String(out.toByteArray(), ISO_8859_1);
    ArrayList entries = new ArrayList();
    List cardLines = null;
    int vcardType = VCardConfig.VCARD_TYPE_DEFAULT;
    Iterator iterator = unfold(text.split("\r\n|\r|\n")).iterator();
    while (iterator.hasNext())
    {
      String line = (String)iterator.next();
      String upperLine = line.trim().toUpperCase(Locale.US);
      if (upperLine.equals("BEGIN:VCARD"))
      {
        cardLines = new ArrayList();
        vcardType = VCardConfig.VCARD_TYPE_DEFAULT;
      }
      else if ((upperLine.equals("END:VCARD")) && (cardLines != null))
      {
        VCardEntry entry = new VCardEntry(vcardType);
        Iterator cardIterator = cardLines.iterator();
        while (cardIterator.hasNext())
        {
          VCardEntry.Property property = parseProperty((String)cardIterator.next(), vcardType);
          if (property != null) {
            entry.addProperty(property);
          }
        }
        entry.consolidateFields();
        entries.add(entry);
        cardLines = null;
      }
      else if (cardLines != null)
      {
        if ((upperLine.startsWith("VERSION:3")) || (upperLine.startsWith("VERSION:4"))) {
          vcardType = VCardConfig.VCARD_TYPE_DEFAULT | VCardConfig.FLAG_V30;
        }
        cardLines.add(line);
      }
    }
    return entries;
  }
  
  /**
   * The first card of the data, or null when there is none or the data cannot be read.
   */
  public static VCardEntry parseOneCard(byte[] data)
  {
    try
    {
      ArrayList entries = parse(new ByteArrayInputStream(data));
      if (entries.size() > 0) {
        return (VCardEntry)entries.get(0);
      }
    }
    catch (Exception e)
    {
      Log.e("VCard", "Cannot parse vCard: " + e);
    }
    return null;
  }
}
