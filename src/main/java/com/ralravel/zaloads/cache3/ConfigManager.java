/*
 * Serves the app's mobile configuration through lazily filled getters over AdConfigCache, while
 * the raw JSON text is kept in PrefsCache under "prefs_mobile_config". downloadConfig reads
 * app.json from the storage root, saves the text and hands it to parseConfig, which splits it into
 * sections and stores each one in AdConfigCache. When a getter finds nothing in AdConfigCache, it
 * reparses the saved text and looks again, so the text must have been saved by some earlier
 * downloadConfig before any getter can return more than null. No exception leaves a public method:
 * each one logs the error and returns null, false or its own input.
 */
package com.ralravel.zaloads.cache3;

import android.content.Context;
import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.AdPosition;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.AppUpdateEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.GroupedItemEntity;
import com.ralravel.zaloads.entity.IdNameEntry;
import com.ralravel.zaloads.entity.IdNameRecord;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.entity.TextLimitEntity;
import com.ralravel.zaloads.entity.TextReplacement;
import com.ralravel.zaloads.util.AppInfo;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance. Its only field is sInstance: the
 * configuration itself lives in AdConfigCache and in the preference file.
 */
public class ConfigManager {

    private static final String TAG = "b";

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * backing field is declared near the end of the class.
     */
    public static ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new com.ralravel.zaloads.cache3.ConfigManager();
        }
        return sInstance;
    }

    /**
     * Sorts by FilterComparator, which orders by ascending index, and reverses the result when
     * ascending is false. Example: indexes [3, 1, 2] become [1, 2, 3], or [3, 2, 1] when
     * descending. Entries with equal indexes keep their order in an ascending sort but swap in a
     * descending one, because the reverse step flips them too.
     */
    public ArrayList<FilterEntity> sortFilters(ArrayList<FilterEntity> lstDefines, boolean ascending) {
        try {
            // A null list or a list with one element is returned untouched. The sort works in
            // place, so the caller's own list is reordered and the same reference comes back.
            if (lstDefines != null && lstDefines.size() >= 2) {
                Collections.sort(lstDefines, new FilterComparator());
                if (!ascending)
                    Collections.reverse(lstDefines);
            }
        } catch (Exception e) {
            // A ClassCastException from an element that is not a FilterEntity ends up here. It is
            // logged and the list is returned in whatever order it then has.
            Logger.logException(TAG, e);
        }
        return lstDefines;
    }

    /**
     * Returns a campaign status map by key. parseConfig stores this kind of map only under
     * "CAMPAIGN_DEFINE_STATUS" and "CAMPAIGN_TOP_CATE_DEFINE_STATUS", so any other key comes back
     * null even after a reparse.
     */
    public HashMap<Integer, FilterEntity> getFilterMap(String key) {
        HashMap<Integer, FilterEntity> mapValue = null;
        try {
            // On a cache hit the map is written back under the same key before it is returned.
            // Every section getter below repeats this get, put-back, reparse pattern.
            mapValue = AdConfigCache.getInstance().getCampaignDefineStatus(key);
            if (mapValue != null) {
                AdConfigCache.getInstance().putCampaignDefineStatus(key, mapValue);
            } else {
                // On a miss, the raw JSON saved by downloadConfig is read. getCachedString gives
                // "" for a key that was never written and null when preferences fail, and either
                // result ends the lookup with null.
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                // Reparses the whole document, which refills every section and not only this one.
                // If any section fails, this getter returns null even when its own section was
                // stored before the failure.
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                // Second lookup, after parseConfig has run. A null result here means the cache
                // still has no entry for this key.
                mapValue = AdConfigCache.getInstance().getCampaignDefineStatus(key);
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putCampaignDefineStatus(key, mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns true once per app version. The version code stored under "SHOW_NEW_FEATURE_DIALOG"
     * is compared with the current one and raised when it is lower. Example: stored "41" and
     * current 42 stores "42" and returns true; the next call then reads 42 and returns false. A
     * stored value equal to or above the current code also returns false.
     */
    public boolean shouldShowNewFeature(Context context) {
        boolean needShowDialog = false;
        try {
            int code = AppInfo.getVersionCode();
            String cacheCode = PrefsCache.getCachedString(context, "SHOW_NEW_FEATURE_DIALOG");
            // Nothing stored counts as a new version. That happens on a fresh install, and also
            // after clearCache, because clearCache wipes this key along with the rest of the
            // preference file.
            if (cacheCode == null || cacheCode.trim().length() == 0) {
                cacheCode = String.valueOf(code);
                PrefsCache.putCachedString(context, "SHOW_NEW_FEATURE_DIALOG", cacheCode);
                needShowDialog = true;
            } else {
                // A stored value that is not an integer throws NumberFormatException. The catch
                // below handles it, so the method returns false and the stored value stays as it
                // was.
                int cacheVersion = Integer.valueOf(PrefsCache.getCachedString(context, "SHOW_NEW_FEATURE_DIALOG")).intValue();
                if (cacheVersion < code) {
                    cacheCode = String.valueOf(code);
                    PrefsCache.putCachedString(context, "SHOW_NEW_FEATURE_DIALOG", cacheCode);
                    needShowDialog = true;
                }
            }
        } catch (Exception e) {
            Logger.logMessage(TAG, e.toString());
        }
        return needShowDialog;
    }

    /**
     * Reads a flag written by markFlagSet, and gives false for a key that was never set. A null or
     * blank key returns false without opening preferences.
     */
    public boolean isCacheFlagSet(Context context, String key) {
        if (key == null || key.trim().length() == 0)
            return false;
        return PrefsCache.getCachedBoolean(context, key);
    }

    /**
     * Ads counterpart of getFilterMap. parseConfig stores these maps only under
     * "ADS_DEFINE_STATUS" and "ADS_TOP_CATE_DEFINE_STATUS".
     */
    public HashMap<Integer, FilterEntity> getFilterMapByName(String key) {
        HashMap<Integer, FilterEntity> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdsDefineStatus(key);
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdsDefineStatus(key, mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdsDefineStatus(key);
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdsDefineStatus(key, mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Loads the configuration from app.json under the storage root path. Returns true only when
     * the file yields text and parseConfig stores every section.
     */
    public boolean downloadConfig() {
        boolean isOk = false;
        try {
            String configDir = StorageManager.getInstance().getRootPath();
            String filePath = configDir + "/" + "app.json";
            String configData = FileUtils.readFile(filePath);
            // A null or blank read leaves both the saved text and the cache unchanged and returns
            // false.
            if (configData != null && configData.trim().length() != 0) {
                // The text is saved before it is parsed. A document that parseConfig rejects
                // therefore still replaces the saved copy, and every later getter miss reparses
                // that same text.
                PrefsCache.putCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config", configData);
                isOk = parseConfig(configData);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return isOk;
    }

    /**
     * Returns the "android_update" section, which is the first section parseConfig stores.
     */
    public AppUpdateEntity getUpdateEntity() {
        AppUpdateEntity objValue = null;
        try {
            objValue = AdConfigCache.getInstance().getAppUpdateConfig();
            if (objValue != null) {
                AdConfigCache.getInstance().putAppUpdateConfig(objValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return objValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return objValue;
                objValue = AdConfigCache.getInstance().getAppUpdateConfig();
                if (objValue == null)
                    return objValue;
                AdConfigCache.getInstance().putAppUpdateConfig(objValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return objValue;
    }

    /**
     * Returns a String-keyed dependency map. parseConfig fills only the keys "ADS_DEFINE_DEPEND"
     * and "ADS_TOP_CATE_DEFINE_DEPEND".
     */
    public HashMap<String, AdsStatus> getAdsDependMap(String key) {
        HashMap<String, AdsStatus> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdsDefineDepend(key);
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdsDefineDepend(key, mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdsDefineDepend(key);
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdsDefineDepend(key, mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the map parsed from the "campaign_define_type" array.
     */
    public HashMap<Integer, FilterEntity> getDefineStatusMap() {
        HashMap<Integer, FilterEntity> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getCampaignDefineType();
            if (mapValue != null) {
                AdConfigCache.getInstance().putCampaignDefineType(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getCampaignDefineType();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putCampaignDefineType(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Stores true under the key and returns whether the commit succeeded; a null or blank key
     * returns false and writes nothing. This method writes through the application context, while
     * isCacheFlagSet reads through the context it is given, and both use the same preference file.
     */
    public boolean markFlagSet(String key) {
        if (key == null || key.trim().length() == 0)
            return false;
        return PrefsCache.putCachedBoolean(key, true);
    }

    /**
     * Returns the "campaign_filter_type" list. Callers can order it with sortFilters, which
     * reorders this same list object.
     */
    public ArrayList<FilterEntity> getFilterList() {
        ArrayList<FilterEntity> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getCampaignFilterType();
            if (mapValue != null) {
                AdConfigCache.getInstance().putCampaignFilterType(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getCampaignFilterType();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putCampaignFilterType(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "campaign_filter_status" list, loaded in the same way as getFilterList.
     */
    public ArrayList<FilterEntity> getFilterStatusList() {
        ArrayList<FilterEntity> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getCampaignFilterStatus();
            if (mapValue != null) {
                AdConfigCache.getInstance().putCampaignFilterStatus(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getCampaignFilterStatus();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putCampaignFilterStatus(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the map parsed from the "ads_define_type" array.
     */
    public HashMap<Integer, FilterEntity> getAdsTypeMap() {
        HashMap<Integer, FilterEntity> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdsDefineType();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdsDefineType(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdsDefineType();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdsDefineType(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "ads_define_topcate" map, which AdPosition builds from its array.
     */
    public HashMap<Integer, AdPosition> getAdsTopCateMap() {
        HashMap<Integer, AdPosition> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdsDefineTopCate();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdsDefineTopCate(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdsDefineTopCate();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdsDefineTopCate(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "notification_setting" entries as untyped objects built by
     * GroupedItemEntity.listFromJson.
     */
    public ArrayList<Object> getNotificationSettings() {
        ArrayList<Object> lstValue = null;
        try {
            lstValue = AdConfigCache.getInstance().getNotificationSetting();
            if (lstValue != null) {
                AdConfigCache.getInstance().putNotificationSetting(lstValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return lstValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return lstValue;
                lstValue = AdConfigCache.getInstance().getNotificationSetting();
                if (lstValue == null)
                    return lstValue;
                AdConfigCache.getInstance().putNotificationSetting(lstValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return lstValue;
    }

    /**
     * Returns "limit_type" from inside the "ads_define_setting" object. If that object is missing,
     * parseConfig fails, so this getter returns null on a miss.
     */
    public HashMap<Integer, OptionItem> getLimitTypeMap() {
        HashMap<Integer, OptionItem> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdLimitType();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdLimitType(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdLimitType();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdLimitType(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns "limit_kind" from "ads_define_setting", with the same rule on a missing object as
     * getLimitTypeMap.
     */
    public HashMap<Integer, MetricConfig> getLimitKindMap() {
        HashMap<Integer, MetricConfig> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdLimitKind();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdLimitKind(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdLimitKind();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdLimitKind(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns "target_gender" from "ads_define_setting".
     */
    public HashMap<Integer, IdNameEntry> getTargetGenderMap() {
        HashMap<Integer, IdNameEntry> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdTargetGender();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdTargetGender(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdTargetGender();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdTargetGender(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns "target_platform" from "ads_define_setting".
     */
    public HashMap<Integer, IdNameRecord> getTargetPlatformMap() {
        HashMap<Integer, IdNameRecord> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdTargetPlatform();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdTargetPlatform(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdTargetPlatform();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdTargetPlatform(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "ads_cta_define" map built by LimitKindItem.parseItemMap.
     */
    public HashMap<Integer, LimitKindItem> getCtaDefineMap() {
        HashMap<Integer, LimitKindItem> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getAdCtaDefine();
            if (mapValue != null) {
                AdConfigCache.getInstance().putAdCtaDefine(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getAdCtaDefine();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putAdCtaDefine(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "text_replacement" list.
     */
    public ArrayList<TextReplacement> getTextReplacements() {
        ArrayList<TextReplacement> mapValue = null;
        try {
            mapValue = AdConfigCache.getInstance().getReplacement();
            if (mapValue != null) {
                AdConfigCache.getInstance().putReplacement(mapValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return mapValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return mapValue;
                mapValue = AdConfigCache.getInstance().getReplacement();
                if (mapValue == null)
                    return mapValue;
                AdConfigCache.getInstance().putReplacement(mapValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return mapValue;
    }

    /**
     * Returns the "support_contact" section.
     */
    public TextLimitEntity getSupportContact() {
        // The section is stored and read through the feedback-config slot of AdConfigCache. It is
        // the last section parseConfig stores, so any earlier failure in a reparse leaves this
        // getter with null.
        TextLimitEntity objValue = null;
        try {
            objValue = AdConfigCache.getInstance().getFeedbackConfig();
            if (objValue != null) {
                AdConfigCache.getInstance().putFeedbackConfig(objValue);
            } else {
                String configData = PrefsCache.getCachedString(AppController.getInstance().getAppContext(), "prefs_mobile_config");
                if (configData == null || configData.trim().length() == 0)
                    return objValue;
                boolean isParsed = parseConfig(configData);
                if (!isParsed)
                    return objValue;
                objValue = AdConfigCache.getInstance().getFeedbackConfig();
                if (objValue == null)
                    return objValue;
                AdConfigCache.getInstance().putFeedbackConfig(objValue);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return objValue;
    }

    /**
     * Asks the server whether an ad may be created and sends no parameters. The result is true
     * only for a JSON reply whose "code" is 0; a reply without "code" also counts as 0, because
     * optInt falls back to the default given.
     */
    public boolean checkCanCreateAd() {
        boolean bValue = false;
        try {
            String url = "https://ads.example/api/CheckWhenCreateAd";
            Bundle pbParams = new Bundle();
            int iMethod = 1;
            // request returns the reply body as a string, so this call blocks until that reply is
            // back.
            String res = ApiManager.getInstance().request(url, pbParams, iMethod);
            JSONObject objRoot = new JSONObject(res);
            int resultCode = objRoot.optInt("code", 0);
            if (resultCode == 0) {
                bValue = true;
            }
        } catch (Exception e) {
            // A network error, a reply that is not JSON, or any other exception ends here and
            // gives false.
            Logger.logException(TAG, e);
        }
        return bValue;
    }

    /**
     * Empties the in-memory cache first, then the whole preference file, and the result reports
     * only the preferences commit. The file also holds the saved config text, the new-feature
     * version and every flag, so afterwards each getter returns null until downloadConfig runs
     * again, and shouldShowNewFeature reports true.
     */
    public boolean clearCache() {
        boolean bValue = false;
        try {
            AdConfigCache.getInstance().clear();
            bValue = PrefsCache.clearAll(AppController.getInstance().getAppContext());
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return bValue;
    }

    // Parses the mobile config JSON and stores every section in the cache; succeeds only if all sections are stored.
    private boolean parseConfig(String value) {
        boolean bResult = false;
        try {
            // A null or blank input skips all parsing and returns false.
            if (value != null && value.trim().length() != 0) {
                JSONObject objValue = new JSONObject(value);
                // Sections are stored in a fixed order. The first put that returns false ends the
                // parse: sections stored earlier in this call stay stored, and later sections are
                // not touched.
                JSONObject jsonObject = objValue.optJSONObject("android_update");
                AppUpdateEntity updateEntity = AppUpdateEntity.fromJson(jsonObject);
                bResult = AdConfigCache.getInstance().putAppUpdateConfig(updateEntity);
                if (!bResult)
                    return bResult;

                JSONArray jsonArray = objValue.optJSONArray("campaign_define_type");
                HashMap<Integer, FilterEntity> mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putCampaignDefineType(mapValue);
                if (!bResult)
                    return bResult;

                // Both campaign status arrays go into one cache table, told apart by these two
                // keys. They are the only keys that getFilterMap can find.
                jsonArray = objValue.optJSONArray("campaign_define_status");
                mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putCampaignDefineStatus("CAMPAIGN_DEFINE_STATUS", mapValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("campaign_topcate_define_status");
                mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putCampaignDefineStatus("CAMPAIGN_TOP_CATE_DEFINE_STATUS", mapValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("campaign_filter_type");
                ArrayList<FilterEntity> lstValue = FilterEntity.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putCampaignFilterType(lstValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("campaign_filter_status");
                lstValue = FilterEntity.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putCampaignFilterStatus(lstValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("ads_define_type");
                mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineType(mapValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("ads_define_topcate");
                HashMap<Integer, AdPosition> mapValueCate = AdPosition.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineTopCate(mapValueCate);
                if (!bResult)
                    return bResult;

                // The ads status arrays share one table in the same way, under "ADS_DEFINE_STATUS"
                // and "ADS_TOP_CATE_DEFINE_STATUS".
                jsonArray = objValue.optJSONArray("ads_define_status");
                mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineStatus("ADS_DEFINE_STATUS", mapValue);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("ads_topcate_define_status");
                mapValue = FilterEntity.fromJsonMap(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineStatus("ADS_TOP_CATE_DEFINE_STATUS", mapValue);
                if (!bResult)
                    return bResult;

                // Dependency maps are keyed by String, and the two arrays are told apart by their
                // cache keys.
                jsonArray = objValue.optJSONArray("ads_define_depend");
                HashMap<String, AdsStatus> mapStatus = AdsStatus.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineDepend("ADS_DEFINE_DEPEND", mapStatus);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("ads_topcate_define_depend");
                mapStatus = AdsStatus.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putAdsDefineDepend("ADS_TOP_CATE_DEFINE_DEPEND", mapStatus);
                if (!bResult)
                    return bResult;

                // The top-level arrays are read with optJSONArray and passed on even when absent,
                // but this object must be present. Without it the parse returns false before the
                // CTA, notification, text-replacement and support sections are reached.
                jsonObject = objValue.optJSONObject("ads_define_setting");
                if (jsonObject != null) {
                    jsonArray = jsonObject.optJSONArray("limit_type");
                    HashMap<Integer, OptionItem> mapEntity = OptionItem.parseMap(jsonArray);
                    bResult = AdConfigCache.getInstance().putAdLimitType(mapEntity);
                    if (!bResult)
                        return bResult;

                    jsonArray = jsonObject.optJSONArray("limit_kind");
                    HashMap<Integer, MetricConfig> mapKindEntity = MetricConfig.parseMap(jsonArray);
                    bResult = AdConfigCache.getInstance().putAdLimitKind(mapKindEntity);
                    if (!bResult)
                        return bResult;

                    jsonArray = jsonObject.optJSONArray("target_gender");
                    HashMap<Integer, IdNameEntry> mapGenderEntity = IdNameEntry.parseMap(jsonArray);
                    bResult = AdConfigCache.getInstance().putAdTargetGender(mapGenderEntity);
                    if (!bResult)
                        return bResult;

                    jsonArray = jsonObject.optJSONArray("target_platform");
                    HashMap<Integer, IdNameRecord> mapPlatformEntity = IdNameRecord.parseMap(jsonArray);
                    bResult = AdConfigCache.getInstance().putAdTargetPlatform(mapPlatformEntity);
                    if (!bResult)
                        return bResult;
                } else {
                    return false;
                }

                jsonArray = objValue.optJSONArray("ads_cta_define");
                HashMap<Integer, LimitKindItem> mapCtaEntity = LimitKindItem.parseItemMap(jsonArray);
                bResult = AdConfigCache.getInstance().putAdCtaDefine(mapCtaEntity);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("notification_setting");
                ArrayList<Object> lstValues = GroupedItemEntity.listFromJson(jsonArray);
                bResult = AdConfigCache.getInstance().putNotificationSetting(lstValues);
                if (!bResult)
                    return bResult;

                jsonArray = objValue.optJSONArray("text_replacement");
                ArrayList<TextReplacement> lstReplacements = TextReplacement.fromJsonArray(jsonArray);
                bResult = AdConfigCache.getInstance().putReplacement(lstReplacements);
                if (!bResult)
                    return bResult;

                // "support_contact" must also be present. Because it comes last, its absence fails
                // the parse after every other section has already been stored, and the getter that
                // started the reparse still returns null.
                jsonObject = objValue.optJSONObject("support_contact");
                if (jsonObject != null) {
                    TextLimitEntity withCheckData = TextLimitEntity.fromJson(jsonObject);
                    bResult = AdConfigCache.getInstance().putFeedbackConfig(withCheckData);
                    if (!bResult)
                        return bResult;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Malformed JSON or an exception from any section parser ends up here and gives false.
            // Nothing in this method undoes the puts made before the exception.
            Logger.logException(TAG, e);
            bResult = false;
        }
        return bResult;
    }

    /**
     * Set once by getInstance and never reset.
     */
    private static ConfigManager sInstance = null;

    /**
     * Orders FilterEntity items by ascending index. The Comparator is raw, so each element is
     * cast, and anything else throws ClassCastException, which sortFilters catches.
     */
    class FilterComparator implements Comparator {

        public int compareByOrder(FilterEntity o1, FilterEntity o2) {
            // Compares the two index values as Integer objects. Example: indexes 2 and 5 give a
            // negative result, so the entry with index 2 sorts first.
            return Integer.valueOf(o1.index).compareTo(Integer.valueOf(o2.index));
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByOrder((FilterEntity) obj1, (FilterEntity) obj2);
        }

    }

}
