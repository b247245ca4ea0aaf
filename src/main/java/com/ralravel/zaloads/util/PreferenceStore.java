/*
 * Encodes a value with a key prefix into a Base64 string and decodes it back, rejecting values
 * whose prefix differs.
 */
package com.ralravel.zaloads.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Stored values are kept as Base64 of the prefix followed by the value; getRawString reverses it.
 */
public class PreferenceStore {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static PreferenceStore instance;

    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public String getString(String prefix, String plain) {
        if (plain == null) {
            return null;
        }
        // NO_WRAP keeps the result on one line, with no trailing newline.
        return Base64.encodeToString((prefix + plain).getBytes(UTF8), Base64.NO_WRAP);
    }

    public String getRawString(String prefix, String stored) {
        if (stored == null || stored.length() == 0) {
            // Null and empty pass through unchanged. A stored value that is not valid Base64 makes
            // decode throw to the caller.
            return stored;
        }
        String value = new String(Base64.decode(stored, Base64.NO_WRAP), UTF8);
        // A decoded value under another prefix gives null, not the raw text.
        return value.startsWith(prefix) ? value.substring(prefix.length()) : null;
    }
}
