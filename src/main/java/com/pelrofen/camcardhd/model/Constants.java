/*
 * Static tables shared by the app: a 32-byte and a 16-byte array, language setting keys,
 * single-bit flag values and vCard MIME type strings.
 */
package com.pelrofen.camcardhd.model;

public class Constants {
    public static final byte[] keyBytes=new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final byte[] blankBlock=new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public final static String[] languageSettingKeys = {
        "setting_language_english",
        "setting_language_chinese_simple",
        "setting_language_chinese_traditional",
        "setting_language_japanese",
        "setting_language_korean",
        "setting_language_french",
        "setting_language_spanish",
        "setting_language_portuguese",
        "setting_language_german",
        "setting_language_italian",
        "setting_language_dutch",
        "setting_language_russia",
        "setting_language_greek",
        "setting_language_turkish",
        "setting_language_swedish",
        "setting_language_finnish",
        "setting_language_danish",
        "setting_language_norwegian",
        "setting_language_hungarian"
    };

    /**
     * Has nineteen entries, the same count as languageSettingKeys. Entry 0 is zero and entry i
     * above 0 is 1 << (i-1), so entry 5 is 0x10.
     */
    public final static int[] flagBits = {
        0x00000000,
        0x00000001,
        0x00000002,
        0x00000004,
        0x00000008,
        0x00000010,
        0x00000020,
        0x00000040,
        0x00000080,
        0x00000100,
        0x00000200,
        0x00000400,
        0x00000800,
        0x00001000,
        0x00002000,
        0x00004000,
        0x00008000,
        0x00010000,
        0x00020000
    };

    /**
     * text/x-vcard and text/x-vCard differ only in letter case, and both are listed.
     */
    public final static String[] vcardMimeTypes = {
        "text/vcard",
        "text/x-vcard",
        "text/x-vCard",
        "text/directory"
    };
}
