/*
 * Builds a 24-character id from a random UUID by packing its hex digits into base-42 characters
 * taken from alphabet.
 */
package com.pelrofen.cloud;

import java.util.UUID;

public final class IdGenerator
{
    static byte[] alphabet = {};
    
    /**
     * Converts an ASCII hex digit to its value: bytes below 65 are treated as decimal digits,
     * bytes below 97 as uppercase letters, and the rest as lowercase. For example, 'b' (98) gives
     * 98 - 97 + 10 = 11. Other bytes are not rejected.
     */
    public static byte hexDigitValue(byte input)
    {
        byte value;

        if (input < 65)
        {
            value = (byte) (input - 48);
        }
        else if (input < 97)
        {
            value = (byte) (input - 65 + 10);
        }
        else
        {
            value = (byte) (input - 97 + 10);
        }

        return value;
    }
    
    public static String generateId()
    {
        UUID uuid = UUID.randomUUID();
        // Removing the four hyphens leaves 32 hex digits, so encodeId runs 8 loops of 4 digits
        // each and fills all 24 code slots.
        String hash = uuid.toString().replace("-", "");
        return encodeId(hash);
    }

    static String encodeId(String hash)
    {
        byte[] hexValues = hash.getBytes();
        int hexLength = hexValues.length / 2;
        int loops = hexLength / 2;
        byte[] code = new byte[24];

        int digits = 0;
        int index = 0;
        // Every four hex digits become three characters of the alphabet (base 42).
        for (int i = 0; i < loops; i++)
        {
            // The first digit pair becomes the low byte and the second pair the high byte. For
            // example, "abcd" gives 0xcdab = 52651, which is 29, 35, 25 in base 42; it is stored
            // least significant first, so slots 0, 1 and 2 take alphabet[25], alphabet[35] and
            // alphabet[29].
            digits = (hexDigitValue(hexValues[index++]) << 4);
            digits |= hexDigitValue(hexValues[index++]);
            digits |= hexDigitValue(hexValues[index++]) << 12;
            digits |= hexDigitValue(hexValues[index++]) << 8;
            
            // The largest value, 65535, is below 42 cubed (74088), so the top digit is at most 37
            // and every index stays between 0 and 41.
            int rem = digits % (42 * 42);
            int dividend = digits / (42 * 42);
            code[i * 3 + 2] = alphabet[dividend];
            dividend = rem / 42;
            code[i * 3 + 1] = alphabet[dividend];
            dividend = rem % 42;
            code[i * 3 + 0] = alphabet[dividend];//0~41
        }

        // With 32 digits, hexLength is 16 and loops is 8, so ids from generateId never reach this
        // branch.
        if (loops * 2 < hexLength)
        {
            digits = (hexDigitValue(hexValues[index++]) << 12);
            digits |= hexDigitValue(hexValues[index++]) << 8;
            digits |= hexDigitValue(hexValues[index++]) << 4;
            digits |= hexDigitValue(hexValues[index++]);

            int dividend = digits % 42;
            code[loops] = alphabet[dividend];
            if (digits >= 42) {
                dividend = digits / 42;
                code[loops + 1] = alphabet[dividend];
            }
        }

        StringBuffer buffer = new StringBuffer(24);
        for (int i = 0; i < 24; i++)
        {
            buffer.append((char) code[i]);
        }

        return buffer.toString();
    }
}
