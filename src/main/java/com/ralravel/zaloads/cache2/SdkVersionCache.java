/*
 * Persists one SDK version number as a string, under the key a-SDKVERSION, in an
 * ExpiringPrefsCache bound to the app context. saveVersion writes it with an expiry argument of 0
 * and returns false on any exception. getVersion parses it back and gives 0 whenever reading or
 * parsing fails, since Integer.parseInt throws on null or non-numeric text and the exception is
 * swallowed.
 */
package com.ralravel.zaloads.cache2;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.cache.ExpiringPrefsCache;

public class SdkVersionCache extends ExpiringPrefsCache {
    private static final String keyPrefix  = "a";
    private static final String sdkVersionKey = keyPrefix + "-SDKVERSION";

    private static SdkVersionCache instance = null;

    private  SdkVersionCache(){
        init(AppController.getInstance().getAppContext(),this.getClass());
    }

    public static SdkVersionCache getInstance() {
        if (instance == null) {
            instance = new SdkVersionCache();
        }
        return instance;
    }

    public boolean saveVersion(int version) {
        boolean result = false;
        try {
            long timeToExpiryMs = 0l;
            result = putWithExpiry(sdkVersionKey, String.valueOf(version),timeToExpiryMs);
        } catch (Exception e) {
        }
        return result;
    }

    public int getVersion(){
        int value = 0;
        try {
            String stringValue = getCached(sdkVersionKey);
            value = Integer.parseInt(stringValue);
        } catch (Exception e) {
        }
        return value;
    }

}
