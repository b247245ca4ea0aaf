/*
 * Parses status combinations from a JSON array into a map keyed by campaign status and current ad
 * status; each entry also carries a forced ad status.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AdsStatus {
    public int adsStatusCurrent;
    public int adsStatusForce;
    public int campaignStatus;
    
    /**
     * Returns null for a null object, and missing keys read as 0.
     */
    public static AdsStatus fromJson(JSONObject obj) 
    {
        AdsStatus status = null;
        try 
        {
            if (obj == null) return status;
            
            status = new AdsStatus();
            status.campaignStatus = obj.optInt("campaign_status");
            status.adsStatusCurrent = obj.optInt("ads_status_current");
            status.adsStatusForce = obj.optInt("ads_status_force");
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return status;
    }
    
    /**
     * Returns null for a null or empty array, and skips elements that are not objects. The forced
     * status is not part of the key. So two entries with campaign status 2 and current status 1
     * but different forced values share the key 2_1, and the later one wins.
     */
    public static HashMap<String, AdsStatus> fromJsonArray(JSONArray arr)
    {
        HashMap<String, AdsStatus> items = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            items = new HashMap<String, AdsStatus>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                AdsStatus item = fromJson(obj);
                if (item == null) continue;
                // keyed by "<campaignStatus>_<adsStatusCurrent>"
                items.put(item.campaignStatus + "_" + item.adsStatusCurrent, item);
            }
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return items;
    }
    
    private static final String TAG = "j";
}
