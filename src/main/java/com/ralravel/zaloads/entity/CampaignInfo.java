/*
 * Reads campaign fields from a JSON object with capitalised keys, and each field falls back to 0
 * or an empty string when its key is missing. CampaignDetail uses it to fill its campaign from the
 * response's extend object.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class CampaignInfo {
	public long campaignId;
	public long memberId;
	public String name;
	public long startDate;
	public long endDate;
	public int type;
	public long adtimaCampaignId;
	public long adtimaOrderId;
	public long crmCampaignId;
	public int readOnly;
	public int status;
	public long created;
	public long modified;
	public String username;
	
	/**
	 * Only the numeric fields are set here; name and username stay null until fromJson fills them.
	 */
	public CampaignInfo() {
		this.campaignId = 0;
		this.memberId = 0;
		this.startDate = 0;
		this.endDate = 0;
		this.type = 0;
		this.adtimaCampaignId = 0;
		this.adtimaOrderId = 0;
		this.crmCampaignId = 0;
		this.readOnly = 0;
		this.status = 0;
		this.created = 0;
		this.modified = 0;
	}
	
    /**
     * Returns null for a null object, and otherwise a filled instance. Name and Username are read
     * as strings and the rest as numbers, so a value for a numeric key such as StartDate that
     * cannot be read as a number becomes 0.
     */
    public static CampaignInfo fromJson(JSONObject obj) 
    {
    	CampaignInfo item = null;
        try 
        {
            if (obj == null) return item;
            
            item = new CampaignInfo();
            item.campaignId = obj.optLong("CampaignId", 0);
            item.memberId = obj.optLong("MemberId", 0);
            item.name = obj.optString("Name", "");
            item.startDate = obj.optLong("StartDate", 0);
            item.endDate = obj.optLong("EndDate", 0);
            item.type = obj.optInt("Type", 0);
            item.adtimaCampaignId = obj.optLong("AdtimaCampaignId", 0);
            item.adtimaOrderId = obj.optLong("AdtimaOrderId", 0);
            // CrmCampaignId is read as a number here but as a string in AdDetailEntity, so a
            // non-numeric value becomes 0.
            item.crmCampaignId = obj.optLong("CrmCampaignId", 0);
            item.readOnly = obj.optInt("ReadOnly", 0);
            item.status = obj.optInt("Status", 0);
            item.created = obj.optLong("Created", 0);
            item.modified = obj.optLong("Modified", 0);
            item.username = obj.optString("Username", "");
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return item;
    }
    
    private static final String TAG = "l";
}
