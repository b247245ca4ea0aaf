/*
 * Reads preference values from PreferenceStore under a fixed prefix, through either getString or
 * getRawString, and hashes strings to lowercase hex MD5. Each method prints any exception and then
 * returns null.
 */
package com.ralravel.zaloads.util;

import java.security.MessageDigest;

public class StorageUtils {
    private static final String TAG = "e";

    public static String getAdnetValue(String key) {
        String value = null;
        try {
            value = PreferenceStore.getInstance().getString("YOUR_SECRET_KEY_", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getAdnetRawValue(String key) {
        String value = null;
        try {
            value = PreferenceStore.getInstance().getRawString("YOUR_SECRET_KEY_", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String md5(String str) {
        String md5Value = null;
        try {
            MessageDigest dig = MessageDigest.getInstance("md5");
            dig.update(str.getBytes());
            byte[] byteData = dig.digest();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // Each byte becomes two hex digits, so the 16-byte digest gives 32 characters,
                // lowercased at the end. str.getBytes() uses the platform default charset.
                sb.append(String.format("%02X", byteData[i]));
            }
            md5Value = sb.toString().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Value;
    }

}
