package com.pelrofen.camcardhd.model;

/**
 * Completions for an e-mail field once the user has typed the '@'.
 */
public class EmailSuggestUtils {
    private static final String[] DOMAINS = {
        "gmail.com", "hotmail.com", "yahoo.com", "outlook.com",
        "163.com", "126.com", "qq.com", "sina.com"
    };

    /**
     * typed ends with the '@' (the callers ask only then). Returns it followed by each common
     * domain, e.g. "bob@" gives "bob@gmail.com", "bob@hotmail.com", ...
     */
    public static String[] getSuggestions(String typed) {
        String[] result = new String[DOMAINS.length];
        for (int i = 0; i < DOMAINS.length; i++) {
            result[i] = typed + DOMAINS[i];
        }
        return result;
    }
}
