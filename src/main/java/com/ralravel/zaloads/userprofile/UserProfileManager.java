/*
 * Manages the signed-in user's session and profile. It holds the access token and session secret
 * both in memory and in persistent storage. It fetches profile and contract data from the API and
 * keeps copies in UserProfileCache and in stored JSON. fetchUserProfile and getUserData read their
 * caches first and call the network only on a miss or a forced refresh. getCachedUserProfile falls
 * back to the JSON written by saveUserProfileJson. The credential getters load from storage when
 * their fields are blank, and logout clears the fields and storage.
 */
package com.ralravel.zaloads.userprofile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralravel.zalo.zalosdk.oauth.k;
import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.entity.ContractInfo;
import com.ralravel.zaloads.util.BroadcastUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.StorageHelper;
import com.ralravel.zaloads.util.StorageUtils;

import org.json.JSONObject;

public class UserProfileManager {

    /**
     * Single process-wide instance; the constructor reads the application context from
     * AppController, so AppController must be set up before the first getInstance call.
     */
    private static UserProfileManager instance = null;

    public static final String TAG = "b";
    private Context context = null;
    /**
     * In-memory copies of the stored credentials; blank values make the getters reload from
     * storage.
     */
    private String accessToken = null;
    private String sessionSecret = null;

    public UserProfileManager() {
        context = AppController.getInstance().getAppContext();
    }

    public static UserProfileManager getInstance() {
        if (instance == null) {
            instance = new UserProfileManager();
        }

        return instance;
    }

    /**
     * With forceRefresh false, a cached or stored profile is returned without a request; with
     * true, the API is always called.
     */
    public AccountInfo fetchUserProfile(boolean forceRefresh) {
        AccountInfo pResponse = null;
        try {
            if (!forceRefresh) {
                pResponse = getCachedUserProfile();
                if (pResponse != null) {
                    return pResponse;
                }
            }

            // Cleared before every request and set to true only when the reply holds data that
            // AccountInfo.fromJson turns into null.
            FeatureFlags.enabled = false;
            String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/getProfile", null, 2);

            if (res != null && res.trim().length() != 0) {
                JSONObject jsonObject = new JSONObject(res);
                int code = jsonObject.optInt("code");
                // A non-zero code returns null, because pResponse is still null at this point.
                if (code != 0) {
                    return pResponse;
                }
                if (!jsonObject.isNull("tk")) {
                    AppController.appLabel = jsonObject.optString("tk");
                }
                JSONObject jsonData = jsonObject.optJSONObject("data");
                if (jsonData == null) {
                    return pResponse;
                }

                // The raw JSON is saved before parsing, so getCachedUserProfile can rebuild the
                // profile from storage after the memory cache is cleared.
                getInstance().saveUserProfileJson(jsonData.toString());

                pResponse = AccountInfo.fromJson(jsonData);

                if (pResponse != null) {
                    // Cached under the account id returned by getId().
                    UserProfileCache.getInstance().putUserProfile(pResponse.getId(), pResponse);

                } else {
                    if (!FeatureFlags.enabled) {
                        FeatureFlags.enabled = true;
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return pResponse;
    }

    public boolean updateProfile(String data) {
        Boolean isSuccess = false;
        try {
            Bundle params = new Bundle();
            params.putString("data", data);

            // Passes 1 as the third request argument, where the other calls in this class pass 2.
            String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/UpdateProfile", params, 1);

            if (res != null && res.trim().length() != 0) {
                JSONObject jsonObject = new JSONObject(res);
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    isSuccess = true;
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return isSuccess;
    }

    public AccountInfo getCachedUserProfile() {
        AccountInfo pAccount = null;
        try {
            // Looks up the memory cache with the access token as the key; on a miss the profile is
            // rebuilt from the stored JSON.
            String accessToken = getInstance().getAccessToken();
            pAccount = UserProfileCache.getInstance().getUserProfile(accessToken);
            if (pAccount == null) {
                String jsonData = getInstance().getStoredProfileJson();
                // If the stored text is not valid JSON, the JSONException is logged and null is
                // returned.
                JSONObject objData = new JSONObject(jsonData);
                pAccount = AccountInfo.fromJson(objData);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return pAccount;
    }

    public void saveAccessToken(String accessToken) {
        try {
            // Blank tokens are ignored, and the previous in-memory and stored values stay
            // unchanged.
            if (accessToken == null || accessToken.trim().length() == 0) {
                return;
            }
            this.accessToken = accessToken;
            // Storage holds StorageUtils.getAdnetValue of the token, and getAccessToken reverses
            // it with getAdnetRawValue, so both sides must use this matching pair.
            String adnetToken = StorageUtils.getAdnetValue(accessToken);
            StorageHelper.saveAccessToken(context, adnetToken);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * This method has no blank check. The in-memory sessionSecret is updated along with storage.
     */
    public void saveSessionSecret(String sessionSecret) {
        try {
            this.sessionSecret = sessionSecret;
            String adnetSecret = StorageUtils.getAdnetValue(sessionSecret);
            StorageHelper.saveSessionSecret(context, adnetSecret);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public boolean hasUnreadNotifications() {
        boolean hasUnreadNotifications = false;
        try {
            AccountInfo accountInfo = getCachedUserProfile();
            // Reads only the cached or stored profile, so the unread count is only as fresh as the
            // last fetchUserProfile.
            if (accountInfo != null && accountInfo.getCountUnreadNotification() > 0) {
                hasUnreadNotifications = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return hasUnreadNotifications;
    }

    public ContractInfo getUserData() {
        ContractInfo pData = null;
        try {
            // Contract data uses the fixed key "USER_DATA_KEY" rather than the access token, so
            // only one copy is kept until the cache is cleared.
            pData = UserProfileCache.getInstance().getUserData("USER_DATA_KEY");
            if (pData == null) {
                String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/getUserData", null, 2);

                if (res != null && res.trim().length() != 0) {
                    JSONObject jsonObject = new JSONObject(res);
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        if (!jsonObject.isNull("tk")) {
                            AppController.appLabel = jsonObject.optString("tk");
                        }
                        JSONObject jsonData = jsonObject.optJSONObject("data");
                        if (jsonData != null) {
                            // Only a non-null parse result is cached; a non-zero code or a missing
                            // "data" object returns null, and the next call makes the request
                            // again.
                            pData = ContractInfo.fromJson(jsonData);
                            if (pData != null) {
                                UserProfileCache.getInstance().putUserData("USER_DATA_KEY", pData);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return pData;
    }

    public void saveUserProfileJson(String profileJSONStr) {
        try {
            StorageHelper.saveProfileJson(context, profileJSONStr);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public String getAccessToken() {
        try {
            // Storage is read only when the field is blank; the value from getAdnetRawValue is
            // then kept in the field, and null is returned as "".
            if (accessToken == null || accessToken.trim().length() == 0) {
                accessToken = StorageHelper.getAccessToken(context);
                accessToken = StorageUtils.getAdnetRawValue(accessToken);
                return accessToken == null ? "" : accessToken;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return accessToken == null ? "" : accessToken;
    }

    public String getSessionSecret() {
        try {
            // Same lazy load from storage as getAccessToken, applied to the session secret.
            if (sessionSecret == null || sessionSecret.trim().length() == 0) {
                sessionSecret = StorageHelper.getSessionSecret(context);
                sessionSecret = StorageUtils.getAdnetRawValue(sessionSecret);
                return sessionSecret == null ? "" : sessionSecret;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        return sessionSecret == null ? "" : sessionSecret;
    }

    public String getStoredProfileJson() {
        String profileJSON = "";
        try {
            profileJSON = StorageHelper.getProfileJson(context);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return profileJSON;
    }

    public boolean logout() {
        boolean isSuccess = false;
        try {
            // The fields are nulled so that later getter calls reload from storage, which clearAll
            // then empties.
            accessToken = null;
            sessionSecret = null;
            k.b.b();
            FeatureFlags.enabled = false;
            // The result comes only from StorageHelper.clearAll; UserProfileCache is left
            // unchanged.
            isSuccess = StorageHelper.clearAll(AppController.getInstance().getAppContext());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return isSuccess;
    }

    /**
     * Only sends the "com.ralravel.zaloads.FORCE_LOG_OUT" broadcast; it does not log out itself.
     */
    public void sendForceLogOutBroadcast() {
        try {
            Intent intent2 = new Intent();
            intent2.setAction("com.ralravel.zaloads.FORCE_LOG_OUT");
            BroadcastUtils.sendBroadcast2(AppController.getInstance().getAppContext(), intent2);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }


    }

    public void clearUserProfileCache() {
        // Not wrapped in a try block, so an exception from clear reaches the caller, unlike the
        // other methods here.
        UserProfileCache.getInstance().clear();
    }

}
