/*
 * Makes a random identifier from a UUID's 32 hex digits, packing each run of four digits into
 * three symbols from a 42-symbol alphabet, which gives a 24-character string.
 */
package com.pelrofen.camcard.provider;

import java.util.UUID;

public class UuidGenerator {
    static byte[] alphabet = {'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
        'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q',
        'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
        'a', 'b', 'd', 'e', 'f', 'g', 'h', 'r',
        't', 'y'};
    public static String generateId() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        uuid = encode(uuid);
        return uuid;
    }
    
    static String encode(String uuid) {
        byte[] fouts = new byte[24];
        byte[] uuids = uuid.getBytes();
        // For the 32-character input, len is 16 and groups is 8, so the loop fills all 24 output
        // bytes and the tail branch does not run.
        int len = uuids.length / 2;
        int groups = len / 2;
        int i, k = 0;
        
        for (i = 0; i < groups; i++) {
            int i1 = hexValue(uuids[k++]);
            int i2 = hexValue(uuids[k++]);
            int i3 = hexValue(uuids[k++]);
            int i4 = hexValue(uuids[k++]);
            // The four digits form hv in the range 0 to 65535, which fits in three base-42 digits
            // because 42^3 is 74088; the lowest digit is written first. For example, "1234" gives
            // hv 0x3412 = 13330, which becomes the alphabet indexes 16, 23 and 7 at positions 0, 1
            // and 2.
            int hv = i2 | i1 << 4 | i3 << 12 | i4 << 8;
            fouts[i * 3 + 2] = alphabet[hv / (42 * 42)];
            hv %= 42 * 42;
            fouts[i * 3 + 1] = alphabet[hv / 42];
            hv %= 42;
            fouts[i * 3 + 0] = alphabet[hv];
        }
        if (i * 2 < len) {
            int i1 = hexValue(uuids[k++]);
            int i2 = hexValue(uuids[k++]);
            int i3 = hexValue(uuids[k++]);
            int i4 = hexValue(uuids[k++]);
            int hv = i1 << 12 | i2 << 8 | i3 << 4 | i4;
            fouts[i] = alphabet[hv % 42];
            if (hv >= 42)
                fouts[i + 1] = alphabet[hv / 42];
        }
        StringBuffer buffer = new StringBuffer(24);
        for (int j = 0; j < fouts.length; j++) {
            buffer.append((char)fouts[j]);
        }
        return buffer.toString();
    }
    
    public static byte hexValue(byte b) {
        if (b < 'A') {
            return (byte)(b - '0');
        } else if (b < 'a') {
            return (byte)(b - 'A' + 10);
        } else {
            return (byte)(b - 'a' + 10);
        }
    }
}
