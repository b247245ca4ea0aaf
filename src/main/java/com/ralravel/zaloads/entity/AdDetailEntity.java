/*
 * Maps an ad record between a JSON object with capitalised keys and public fields, and nests an
 * AdSettings under Settings. fromJson reads each key with a fallback and hands the Settings object
 * to AdSettings.fromJson. toJson writes the same keys back, including Settings through
 * settings.toJson. CampaignDetail uses fromJson to fill its ad from the response's data object.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AdDetailEntity {
	public long adId;
	public long campaignId;
	public long memberId;
	public String adName;
	public int type;
	public String crmBookingId;
	public String crmCampaignId;
	public String crmBookingCode;
	public long adtimaBookingId;
	public long adtimaCampaignId;
	public int readOnly;
	public long zaloPromoteId;
	public long zaloPageId;
	public long zaloFeedId;
	public long startDate;
	public long endDate;
	public int status;
	public long created;
	public long modified;
	public long zaloProductId;
	public String pageName;
	public String productName;
	public AdSettings settings;
	
	/**
	 * Starts strings empty, numbers at zero and settings as a fresh AdSettings, so settings is
	 * never null on a new instance.
	 */
	public AdDetailEntity() {
		this.adId = 0;
		this.campaignId = 0;
		this.memberId = 0;
		this.adName = "";
		this.type = 0;
		this.crmBookingId = "";
		this.crmBookingCode = "";
		this.crmCampaignId = "";
		this.adtimaBookingId = 0;
		this.adtimaCampaignId = 0;
		this.readOnly = 0;
		this.zaloPromoteId = 0;
		this.zaloPageId = 0;
		this.zaloFeedId = 0;
		this.startDate = 0;
		this.endDate = 0;
		this.status = 0;
		this.created = 0;
		this.modified = 0;
		this.zaloProductId = 0;
		this.pageName = "";
		this.productName = "";
		this.settings = new AdSettings();
	}
	
	/**
	 * Returns null only for a null object. Otherwise it returns an instance whose fields fall back
	 * to 0 or an empty string when a key is missing. ZaloPageId is the exception: it falls back to
	 * -1, so a missing page id differs from a stored 0. When Settings is absent or not an object,
	 * the early return keeps the default AdSettings from the constructor.
	 */
	public static AdDetailEntity fromJson(JSONObject obj) {
		AdDetailEntity item = null;
		try {
			if (obj == null) return item;
			
			item = new AdDetailEntity();
			item.adId = obj.optLong("AdId", 0);
			item.campaignId = obj.optLong("CampaignId", 0);
			item.memberId = obj.optLong("MemberId", 0);
			item.adName = obj.optString("AdName", "");
			item.type = obj.optInt("Type", 0);
			item.crmBookingId = obj.optString("CrmBookingId", "");
			item.crmCampaignId = obj.optString("CrmCampaignId", "");
			item.crmBookingCode = obj.optString("CrmBookingCode", "");
			item.adtimaBookingId = obj.optLong("AdtimaBookingId", 0);
			item.adtimaCampaignId = obj.optLong("AdtimaCampaignId", 0);
			item.readOnly = obj.optInt("ReadOnly", 0);
			item.zaloPromoteId = obj.optLong("ZaloPromoteId", 0);
			item.zaloPageId = obj.optLong("ZaloPageId", -1);
			item.zaloFeedId = obj.optLong("ZaloFeedId", 0);
			item.startDate = obj.optLong("StartDate", 0);
			item.endDate = obj.optLong("EndDate", 0);
			item.status = obj.optInt("Status", 0);
			item.created = obj.optLong("Created", 0);
			item.modified = obj.optLong("Modified", 0);
			item.zaloProductId = obj.optLong("ZaloProductId", 0);
			// The page and product names come from ZaloPageName and ZaloProductName, and toJson
			// writes them back under the same keys.
			item.pageName = obj.optString("ZaloPageName", "");
			item.productName = obj.optString("ZaloProductName", "");
			
			JSONObject jsonSettings = obj.optJSONObject("Settings");
			if (jsonSettings == null) return item;
			item.settings = AdSettings.fromJson(jsonSettings);
		}
		catch (Exception e) {
            Logger.logException(TAG, e);
        }
		return item;
	}
	
	/**
	 * If a put or settings.toJson throws, the exception goes to Logger and the object built so far
	 * is returned without the later keys.
	 */
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("AdId", this.adId);
			obj.put("CampaignId", this.campaignId);
			obj.put("MemberId", this.memberId);
			obj.put("AdName", this.adName);
			obj.put("Type", this.type);
			obj.put("CrmBookingId", this.crmBookingId);
			obj.put("CrmCampaignId", this.crmCampaignId);
			obj.put("CrmBookingCode", this.crmBookingCode);
			obj.put("AdtimaBookingId", this.adtimaBookingId);
			obj.put("AdtimaCampaignId", this.adtimaCampaignId);
			obj.put("ReadOnly", this.readOnly);
			obj.put("ZaloPromoteId", this.zaloPromoteId);
			obj.put("ZaloPageId", this.zaloPageId);
			obj.put("ZaloFeedId", this.zaloFeedId);
			obj.put("StartDate", this.startDate);
			obj.put("EndDate", this.endDate);
			obj.put("Status", this.status);
			obj.put("Created", this.created);
			obj.put("Modified", this.modified);
			obj.put("ZaloProductId", this.zaloProductId);
			obj.put("ZaloPageName", this.pageName);
			obj.put("ZaloProductName", this.productName);
			obj.put("Settings", settings.toJson());
		} catch (Exception ex) {
			Logger.logException(AdDetailEntity.TAG, "toJson", ex);
		}
		return obj;
	}
	
	public static final String TAG = "h";
}
