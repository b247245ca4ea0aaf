/*
 * Builds the full view of one campaign from a response object: the ad from data, the campaign from
 * extend, targeting from viewdata and a list of report numbers from report. Parsing stops at the
 * first missing part, and everything after it keeps the constructor defaults.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class CampaignDetail {
	public AdDetailEntity ad;
	public CampaignInfo campaign;
	public AdTargeting viewData;
	public ArrayList<Long> report;
	
    public CampaignDetail()
    {
        this.ad = new AdDetailEntity();
        this.campaign = new CampaignInfo();
        this.viewData = new AdTargeting();
        this.report = new ArrayList<Long>();
    }
    
    public static CampaignDetail fromJson(JSONObject obj) 
    {
        CampaignDetail detail = null;
        try 
        {
            // A missing code reads as 0 and passes. Any non-zero code, or a missing data, extend
            // or viewdata key, gives null.
            if (obj == null || obj.optInt("code") != 0 || !obj.has("data") || !obj.has("extend") || !obj.has("viewdata")) return detail;
            detail = new CampaignDetail();
            
            JSONObject jsonData = obj.optJSONObject("data");
            if (jsonData == null) return detail;
            detail.ad = AdDetailEntity.fromJson(jsonData);
            
            JSONObject jsonExtend = obj.optJSONObject("extend");
            if (jsonExtend == null) return detail;
            detail.campaign = CampaignInfo.fromJson(jsonExtend);
            
            JSONArray jsonViewData = obj.optJSONArray("viewdata");
            if (jsonViewData == null) return detail;
            detail.viewData = AdTargeting.parse(jsonViewData);
            
            // Report is parsed last, and only once viewdata has parsed as an array. An absent
            // report leaves an empty list, and optLong turns non-numeric elements into 0.
            JSONArray jsonReports = obj.optJSONArray("report");
            if (jsonReports == null) return detail;
            for (int i = 0; i < jsonReports.length(); i++) {
                detail.report.add(Long.valueOf(jsonReports.optLong(i)));
			}
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return detail;
    }
    
    public static final String TAG = "c";
}
