/*
 * Holds ads, top ads, per-category listings and two template maps in one shared in-memory cache,
 * keyed by ad id or by a fixed prefix plus a category. Save methods wrap put and return true only
 * when it does not throw. Get methods cast the stored value, and when the lookup or the cast
 * throws they log it and return null.
 */
package com.ralravel.zaloads.ad.data;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.entity.AdSlot;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.TopAdEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

class AdCache extends MemoryCache {
    private static final String TAG = "a";

    private static AdCache instance;

    private AdCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Builds the single instance on the first call, with a capacity argument of 1000; later calls
     * return that same object.
     */
    public static AdCache getInstance() {
        if (instance == null)
            instance = new AdCache(1000);

        return instance;
    }

    public ArrayList<AdEntity> getAdsListing(String category) {
        ArrayList<AdEntity> result;

        try {
            // For category "shoes" the key is "ADS_LISTING_shoes", and a null category gives
            // "ADS_LISTING_null". The cast checks only that the value is an ArrayList, not its
            // element type.
            result = (ArrayList<AdEntity>) get("ADS_LISTING_" + category);
        } catch (Exception e) {
            Logger.logError(TAG, "getAdsListing", e);
            result = null;
        }

        return result;
    }

    public boolean saveAd(AdEntity item) {
        boolean success = false;

        try {
            // A null item throws here, and the catch turns that into a false return.
            put(item.adId, item);
            success = true;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return success;
    }

    public boolean saveTopAd(TopAdEntity item) {
        boolean success = false;

        try {
            put(item.adId, item);
            success = true;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return success;
    }

    public boolean saveAdsList(String category, ArrayList<AdEntity> data) {
        boolean success = false;

        try {
            // Must use the same category string as getAdsListing, since both build the key the
            // same way.
            put("ADS_LISTING_" + category, data);
            success = true;
        } catch (Exception e) {
            Logger.logError(TAG, "putAdsList", e);
        }

        return success;
    }

    public boolean saveAdTemplate(HashMap<Integer, AdTemplate> data) {
        boolean success = false;

        try {
            put("AD_TEMPLATE", data);
            success = true;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return success;
    }

    /******* Top Ads ********/

    public ArrayList<TopAdEntity> getTopAdsListing(String category) {
        ArrayList<TopAdEntity> result;

        try {
            // The TOP_ADS_LISTING_ prefix keeps top listings apart from plain listings of the same
            // category.
            result = (ArrayList<TopAdEntity>) get("TOP_ADS_LISTING_" + category);
        } catch (Exception e) {
            Logger.logError(TAG, "getTopAdsListing", e);
            result = null;
        }

        return result;
    }


    public boolean saveTopAdsList(String category, ArrayList<TopAdEntity> data) {
        boolean success = false;

        try {
            put("TOP_ADS_LISTING_" + category, data);
            success = true;
        } catch (Exception e) {
            Logger.logError(TAG, "putTopAdsList", e);
        }

        return success;
    }

    public boolean saveTopCateTemplate(HashMap<Integer, AdSlot> data) {
        boolean success = false;

        try {
            put("AD_TOP_CATE_TEMPLATE", data);
            success = true;
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return success;
    }


    public AdEntity getAd(String id) {
        AdEntity result = null;

        try {
            // Ad ids share one key space with the listing and template keys. A value that is not
            // an AdEntity makes the cast throw, which gives null.
            result = (AdEntity) get(id);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return result;
    }

    public HashMap<Integer, AdTemplate> getAdTemplate() {
        HashMap<Integer, AdTemplate> result = null;

        try {
            result = (HashMap<Integer, AdTemplate>) get("AD_TEMPLATE");
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return result;
    }


    /***** Top Ads *****/


    public TopAdEntity getTopAd(String id) {
        TopAdEntity result = null;

        try {
            // Uses the same id space as getAd, and returns null when the entry is not a
            // TopAdEntity.
            result = (TopAdEntity) get(id);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return result;
    }

    public HashMap<Integer, AdSlot> getTopCateTemplate() {
        HashMap<Integer, AdSlot> result = null;

        try {
            // Reads the key written by saveTopCateTemplate; a value of another type yields null.
            result = (HashMap<Integer, AdSlot>) get("AD_TOP_CATE_TEMPLATE");
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return result;
    }

}
