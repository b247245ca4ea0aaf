/*
 * In-memory cache built on MemoryCache that keeps account profiles and contract data in one key
 * space, keyed by a string the caller supplies. Because the two types share that space, a key used
 * for one type must not be used for the other. Reading a key as the wrong type raises a
 * ClassCastException, which the getters catch and turn into null. Every put reports true on
 * success and logs failures as false.
 */
package com.ralravel.zaloads.userprofile;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.ContractInfo;
import com.ralravel.zaloads.util.Logger;

public class UserProfileCache extends MemoryCache {
    private static final String TAG = "a";
    private static UserProfileCache instance = null;

    private UserProfileCache(int defaultSize) {
        super(defaultSize);
    }

    public static UserProfileCache getInstance() {
        if (instance == null) {
            instance = new UserProfileCache(1000);
        }
        return instance;
    }

    public AccountInfo getUserProfile(String accessToken) {
        AccountInfo pAccount = null;
        try {
            pAccount = (AccountInfo) get(accessToken);
        } catch (Exception e) {
            Logger.errorIn(TAG, "getUserProfile", e);
        }
        return pAccount;
    }

    public boolean putUserData(String accessToken, ContractInfo pData) {
        boolean bResult = false;
        try {
            // Replaces whatever is stored under the key, including an AccountInfo.
            put(accessToken, pData);
            bResult = true;
        } catch (Exception e) {
            Logger.errorIn(TAG, "putUserData", e);
        }
        return bResult;
    }


    public boolean putUserProfile(String accessToken, AccountInfo pAccount) {
        boolean bResult = false;
        try {
            // Replaces whatever is stored under the key, including a ContractInfo.
            put(accessToken, pAccount);
            bResult = true;
        } catch (Exception e) {
            Logger.errorIn(TAG, "putUserProfile", e);
        }
        return bResult;
    }

    public ContractInfo getUserData(String accessToken) {
        ContractInfo pData = null;
        try {
            pData = (ContractInfo) get(accessToken);
        } catch (Exception e) {
            Logger.errorIn(TAG, "getUserData", e);
        }
        return pData;
    }
}
