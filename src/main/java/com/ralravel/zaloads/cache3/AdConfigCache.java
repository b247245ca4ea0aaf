/*
 * Keeps ad, campaign and app configuration in one shared in-memory cache: a single instance built
 * on MemoryCache, with 1000 passed to its constructor. Each put method stores a value under a
 * fixed key or a key the caller supplies, and the matching get method reads it back and casts it
 * to the expected type. Every put and get catches any exception, logs it under TAG, and returns
 * false or null instead. Fixed keys and caller keys share one key space, so a caller key equal to
 * a fixed key name reads or replaces that entry.
 */
package com.ralravel.zaloads.cache3;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.AdPosition;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.AppUpdateEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.IdNameEntry;
import com.ralravel.zaloads.entity.IdNameRecord;
import com.ralravel.zaloads.entity.LimitKindItem;
import com.ralravel.zaloads.entity.MetricConfig;
import com.ralravel.zaloads.entity.OptionItem;
import com.ralravel.zaloads.entity.TextLimitEntity;
import com.ralravel.zaloads.entity.TextReplacement;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cache to store target and filter status
 */
class AdConfigCache extends MemoryCache {
    /**
     * Passed as the tag to every Logger.error call in this class.
     */
    private static final String TAG = "a";

    /**
     * Created by getInstance on first use; the private constructor makes getInstance the only way
     * to obtain an instance from outside.
     */
    private static AdConfigCache instance;
    private AdConfigCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, so all
     * callers read and write the same entries.
     */
    public static AdConfigCache getInstance(){
        if(instance == null)
            instance = new AdConfigCache(1000);
        return instance;
    }

    /**
     * Reads the map stored under a caller-given key. If the stored value is not a HashMap, the
     * cast throws, which is logged and yields null. The map's key and value types are not checked
     * at run time, so a wrong element type surfaces only when entries are used.
     */
    public HashMap<Integer, FilterEntity> getCampaignDefineStatus(String key){
        HashMap<Integer, FilterEntity> data = null;
        try {
            data = (HashMap<Integer, FilterEntity>) get(key);
        } catch (Exception e) {
            Logger.error(TAG, "getCampaignDefineStatus", e);
        }
        return data;
    }
    /**
     * Has no null check. It returns true whenever put returns without throwing.
     */
    public boolean putCampaignDefineStatus(String key, HashMap<Integer, FilterEntity> data){
        boolean result = false;
        try {
            put(key, data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putCampaignDefineStatus", e);
        }
        return result;
    }

    /**
     * Replaces the list under CAMPAIGN_FILTER_TYPE, which getCampaignFilterType reads back.
     */
    public boolean putCampaignFilterType(ArrayList<FilterEntity> array){
        boolean result = false;
        try {
            put("CAMPAIGN_FILTER_TYPE", array);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putCampaignFilterType", e);
        }
        return result;
    }
    /**
     * Unlike most put methods here, this one refuses a null map: nothing is stored, false is
     * returned, and any existing CAMPAIGN_DEFINE_TYPE entry stays in place.
     */
    public boolean putCampaignDefineType(HashMap<Integer, FilterEntity> data){
        boolean result = false;
        try {
            if(data != null){
                put("CAMPAIGN_DEFINE_TYPE", data);
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "putCampaignDefineType", e);
        }
        return result;
    }
    /**
     * Behaves exactly like putCampaignDefineStatus apart from the log message, so only the
     * caller's key decides which entry is written.
     */
    public boolean putAdsDefineStatus(String key, HashMap<Integer, FilterEntity> data){
        boolean result = false;
        try {
            put(key, data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdsDefineStatus", e);
        }
        return result;
    }

    /**
     * Reads whatever sits under the key, so it also returns maps written by
     * putCampaignDefineStatus with the same key.
     */
    public HashMap<Integer, FilterEntity> getAdsDefineStatus(String key){
        HashMap<Integer, FilterEntity> data = null;
        try {
            data = (HashMap<Integer, FilterEntity>) get(key);
        } catch (Exception e) {
            Logger.error(TAG, "getAdsDefineStatus", e);
        }

        return data;
    }

    /**
     * Stores the list under CAMPAIGN_FILTER_STATUS, which getCampaignFilterStatus reads back.
     */
    public boolean putCampaignFilterStatus(ArrayList<FilterEntity> array){
        boolean result = false;
        try {
            put("CAMPAIGN_FILTER_STATUS", array);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putCampaignFilterStatus", e);
        }
        return result;
    }

    /**
     * Stores the map under ADS_DEFINE_TYPE, which getAdsDefineType reads back. A null map is not
     * filtered out here.
     */
    public boolean putAdsDefineType(HashMap<Integer, FilterEntity> data){
        boolean result = false;
        try {
            put("ADS_DEFINE_TYPE", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdsDefineType", e);
        }
        return result;
    }

    /**
     * A failed cast is logged and turned into null, so a null result alone does not say whether
     * the entry was absent or held another type.
     */
    public AppUpdateEntity getAppUpdateConfig(){

        AppUpdateEntity data = null;
        try {
            data = (AppUpdateEntity)get("APP_UPDATE_CONFIG");
        } catch (Exception e) {
            Logger.error(TAG, "getAppUpdateConfig", e);
        }

        return data;
    }

    /**
     * Refuses null: false is returned and the previously stored update config is kept.
     */
    public boolean putAppUpdateConfig(AppUpdateEntity data){
        boolean result = false;
        try {
            if(data != null) {
                put("APP_UPDATE_CONFIG", data);
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "putAppUpdateConfig", e);
        }
        return result;
    }

    /**
     * Follows the same null rule as putAppUpdateConfig, but under FEEDBACK_CONFIG.
     */
    public boolean putFeedbackConfig(TextLimitEntity data){
        boolean result = false;
        try {
            if(data != null) {
                put("FEEDBACK_CONFIG", data);
                result = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "putFeedbackConfig", e);
        }
        return result;
    }

    public TextLimitEntity getFeedbackConfig(){
        TextLimitEntity data = null;
        try {
            data = (TextLimitEntity)get("FEEDBACK_CONFIG");
        } catch (Exception e) {
            Logger.error(TAG, "getFeedbackConfig", e);
        }
        return data;
    }

    /**
     * Uses ads_ref itself as the cache key, so it shares entries with the other caller-keyed
     * methods. For example, a String-keyed map stored here and read through getAdsDefineStatus
     * passes the HashMap cast and fails only when its keys are used as Integer.
     */
    public HashMap<String, AdsStatus> getAdsDefineDepend(String ads_ref){
        HashMap<String, AdsStatus> data = null;
        try {
            data = (HashMap<String, AdsStatus>) get(ads_ref);
        } catch (Exception e) {
            Logger.error(TAG, "getAdsDefineDepend", e);
        }
        return data;
    }

    /**
     * Stores under ads_ref without a null check. True means only that put did not throw.
     */
    public boolean putAdsDefineDepend(String ads_ref, HashMap<String, AdsStatus> data){
        boolean result = false;
        try {
            put(ads_ref, data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdsDefineDepend", e);
        }
        return result;
    }

    /**
     * Stores the map under ADS_DEFINE_TOP_CATE, which getAdsDefineTopCate reads back.
     */
    public boolean putAdsDefineTopCate(HashMap<Integer, AdPosition> data){
        boolean result = false;
        try {
            put("ADS_DEFINE_TOP_CATE", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdsDefineTopCate", e);
        }
        return result;
    }

    /**
     * data is assigned in both branches, so the catch sets null explicitly rather than relying on
     * an initializer.
     */
    public HashMap<Integer, FilterEntity> getCampaignDefineType(){
        HashMap<Integer, FilterEntity> data;
        try {
            data = (HashMap<Integer, FilterEntity>) get("CAMPAIGN_DEFINE_TYPE");
        } catch (Exception e) {
            Logger.error(TAG, "getCampaignDefineType", e);
            data = null;
        }
        return data;
    }

    public ArrayList<FilterEntity> getCampaignFilterStatus(){
        ArrayList<FilterEntity> array;
        try {
            array = (ArrayList<FilterEntity>) get("CAMPAIGN_FILTER_STATUS");
        } catch (Exception e) {
            Logger.error(TAG, "getCampaignFilterStatus", e);
            array = null;
        }
        return array;
    }

    /**
     * Has no null check, so a null list is handed to put as is.
     */
    public boolean putReplacement(ArrayList<TextReplacement> data){
        boolean result = false;
        try {
            put("REPLACEMENT_CONFIG", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putReplacement", e);
        }
        return result;
    }

    /**
     * Returns the list stored by putReplacement, or null when get or the cast throws.
     */
    public ArrayList<TextReplacement> getReplacement(){
        ArrayList<TextReplacement> array;
        try {
            array = (ArrayList<TextReplacement>) get("REPLACEMENT_CONFIG");
        } catch (Exception e) {
            Logger.error(TAG, "getReplacement", e);
            array = null;
        }
        return array;
    }

    /**
     * Pairs with getAdLimitType under the AD_LIMIT_TYPE key.
     */
    public boolean putAdLimitType(HashMap<Integer, OptionItem> data){
        boolean result = false;
        try {
            put("AD_LIMIT_TYPE", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "puAdLimitType", e);
        }
        return result;
    }
    /**
     * Pairs with getAdLimitKind under the AD_LIMIT_KIND key.
     */
    public boolean putAdLimitKind(HashMap<Integer, MetricConfig> data){
        boolean result = false;
        try {
            put("AD_LIMIT_KIND", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdLimitKind", e);
        }
        return result;
    }
    /**
     * Pairs with getAdTargetGender under the AD_TARGET_GENDER key.
     */
    public boolean putAdTargetGender(HashMap<Integer, IdNameEntry> data){
        boolean result = false;
        try {
            put("AD_TARGET_GENDER", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdTargetGender", e);
        }
        return result;
    }
    /**
     * Pairs with getAdTargetPlatform under the AD_TARGET_PLATFORM key.
     */
    public boolean putAdTargetPlatform(HashMap<Integer, IdNameRecord> data){
        boolean result = false;
        try {
            put("AD_TARGET_PLATFORM", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdTargetPlatform", e);
        }
        return result;
    }
    /**
     * Pairs with getAdCtaDefine under the AD_CTA_DEFINE key.
     */
    public boolean putAdCtaDefine(HashMap<Integer, LimitKindItem> data){
        boolean result = false;
        try {
            put("AD_CTA_DEFINE", data);
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "putAdCtaDefine", e);
        }
        return result;
    }

    /**
     * The element type is Object, so the list may hold any mix of values, and callers must check
     * each element's type before using it.
     */
    public ArrayList<Object> getNotificationSetting(){
        ArrayList<Object> array;
        try {
            array = (ArrayList<Object>) get("NOTIFICATION_SETTING");
        } catch (Exception e) {
            Logger.error(TAG, "putNotificationSetting", e);
            array = null;
        }
        return array;
    }
    /**
     * Stores the list under NOTIFICATION_SETTING, which getNotificationSetting reads back.
     */
    public boolean putNotificationSetting(ArrayList<Object> data){
        boolean result = false;
        try {
            put("NOTIFICATION_SETTING", data);
            result = true;

        } catch (Exception e) {
            Logger.error(TAG, "putNotificationSetting", e);
        }
        return result;
    }

    /**
     * Like the other fixed-key getters, a cast failure is logged and turns into null.
     */
    public HashMap<Integer, OptionItem> getAdLimitType(){
        HashMap<Integer, OptionItem> data;
        try {
            data = (HashMap<Integer, OptionItem>)get("AD_LIMIT_TYPE");
        } catch (Exception e) {
            Logger.error(TAG, "getAdLimitType", e);
            data = null;
        }
        return data;
    }

    public HashMap<Integer, MetricConfig> getAdLimitKind(){
        HashMap<Integer, MetricConfig> data;
        try {
            data = (HashMap<Integer, MetricConfig>)get("AD_LIMIT_KIND");
        } catch (Exception e) {
            Logger.error(TAG, "getAdLimitKind", e);
            data = null;
        }
        return data;
    }
    public HashMap<Integer, IdNameEntry> getAdTargetGender(){
        HashMap<Integer, IdNameEntry> data;
        try {
            data = (HashMap<Integer, IdNameEntry>)get("AD_TARGET_GENDER");
        } catch (Exception e) {
            Logger.error(TAG, "getAdTargetGender", e);
            data = null;
        }
        return data;
    }
    public HashMap<Integer, IdNameRecord> getAdTargetPlatform(){
        HashMap<Integer, IdNameRecord> data;
        try {
            data = (HashMap<Integer, IdNameRecord>)get("AD_TARGET_PLATFORM");
        } catch (Exception e) {
            Logger.error(TAG, "getAdTargetPlatform", e);
            data = null;
        }
        return data;
    }
    public HashMap<Integer, LimitKindItem> getAdCtaDefine(){
        HashMap<Integer, LimitKindItem> data;
        try {
            data = (HashMap<Integer, LimitKindItem>)get("AD_CTA_DEFINE");
        } catch (Exception e) {
            Logger.error(TAG, "getAdCtaDefine", e);
            data = null;
        }
        return data;
    }

    /**
     * Returns the list written by putCampaignFilterType. Its element type is not checked at run
     * time.
     */
    public ArrayList<FilterEntity> getCampaignFilterType(){
        ArrayList<FilterEntity> data;
        try {
            data = (ArrayList<FilterEntity>)get("CAMPAIGN_FILTER_TYPE");
        } catch (Exception e) {
            Logger.error(TAG, "getCampaignFilterType", e);
            data = null;
        }
        return data;
    }

    public HashMap<Integer, FilterEntity> getAdsDefineType(){
        HashMap<Integer, FilterEntity> data;
        try {
            data = (HashMap<Integer, FilterEntity>)get("ADS_DEFINE_TYPE");
        } catch (Exception e) {
            Logger.error(TAG, "getAdsDefineType", e);
            data = null;
        }
        return data;
    }

    /**
     * Reads the map written by putAdsDefineTopCate. A non-HashMap value under this key gives null.
     */
    public HashMap<Integer, AdPosition> getAdsDefineTopCate(){
        HashMap<Integer, AdPosition> data;
        try {
            data = (HashMap<Integer, AdPosition>)get("ADS_DEFINE_TOP_CATE");
        } catch (Exception e) {
            Logger.error(TAG, "getAdsDefineTopCate", e);
            data = null;
        }
        return data;
    }
}
