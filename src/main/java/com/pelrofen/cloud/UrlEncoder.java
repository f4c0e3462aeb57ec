/*
 * Percent-encodes a string one character at a time. Characters below 128 go through a switch that
 * writes a replacement or copies the character. Higher code points take the branch for their UTF-8
 * length and emit one "%"-prefixed toHex group per byte that length needs. toHex converts bytes
 * using a sixteen-entry table.
 */
package com.pelrofen.cloud;

public class UrlEncoder
{
    public static String encode(String s)
    {
        // If s is null, s.length() throws, the trace is printed, and str is returned as
        // initialised.
        String str = "";
        try
        {
            int len = s.length();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < len; i++)
            {
                char c = s.charAt(i);
                // Widening the char to int gives its UTF-16 code unit (0 to 65535), so a surrogate
                // pair is seen as two separate units.
                int ci = 0 + c;
                // For this ASCII range, the default case copies letters, digits and any character
                // not listed.
                if (ci >= 0 && ci < 128) // A byte
                {
                    switch (c)
                    {
                        case 32: // ' '
                            sb.append("%20");
                            break;
                        case 35: // '#'
                            sb.append("%23");
                            break;
                        case 91:
                            sb.append("");
                            break;
                        case 93:
                            sb.append("");
                            break;
                        case 47:
                            sb.append("");
                            break;
                        case 62:
                            sb.append("");
                            break;
                        case 60:
                            sb.append("");
                            break;
                        case 46:
                            sb.append("");
                            break;
                        case 61:
                            sb.append("");
                            break;
                        case 92:
                            sb.append("");
                            break;
                        case 94:
                            sb.append("");
                            break;
                        case 123:
                            sb.append("");
                            break;
                        case 125:
                            sb.append("");
                            break;
                        case 126:
                            sb.append("%73");
                            break;
                        case 38: // '&'
                            sb.append("%26");
                            break;
                        case 39: // '\''
                            sb.append("%27");
                            break;
                        case 43:
                            sb.append("");
                            break;
                        case 37: // '%'
                            sb.append("%25");
                            break;
                        default:
                            sb.append(c);
                            break;
                    }
                }
                else if (ci > 127 && ci < 2048)
                {
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                }
                else if (ci > 2047 && ci < 65536)
                {
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                }
                else if (ci > 65535 && ci < 1048575)
                {
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                    sb.append("%");
                    sb.append(toHex(new byte[] {}));
                }
            }

            str = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return str;

    }

    /** byte to hex */
    static String toHex(byte[] src)
    {
        String result = null;
        String[] str_digit = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "", "", "", ""};
        byte value;

        // Null or empty input returns null. Otherwise each byte gives one table lookup per nibble,
        // high nibble first.
        if ((src != null) && (src.length > 0))
        {
            StringBuffer strbuf = new StringBuffer(2 * src.length);

            for (int i = 0; i < src.length; i++)
            {
                // The byte is sign-extended when shifted, so the final mask is needed. For 0xA7:
                // 0xA7 & 0xF0 is -96 as a byte, shifting with >>> 4 and narrowing gives -6, and &
                // 0x0F leaves 10. The low nibble is 7.
                value = (byte) (src[i] & 0xF0);
                value >>>= 4;
                value &= 0x0F;
                strbuf.append(str_digit[value]);

                value = (byte) (src[i] & 0x0F);
                strbuf.append(str_digit[value]);
            }
            result = new String(strbuf);
        }

        return result;
    }
}
