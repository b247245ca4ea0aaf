/*
 * Maps an ad's texts, action and size codes, target link, owner, file id, support phone and
 * category ids between JSON and fields. parse and toJson use the same keys, with the link nested
 * as a "TargetUrl" object holding "Url" and "DisplayText".
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZaloAd {

	private static final String logTag = "m";

	public String title = "";

	public String shortDescription = "";

	public String description = "";

	public String caption = "";

	/**
	 * -1 is the value left when the JSON has no "Action" key, and the same holds for size with
	 * "Size".
	 */
	public int action = -1;

	public int size = -1;

	public String targetUrl = "";

	public String targetDisplayText = "";

	public String zaloOwner = "";

	public String fileId = "";

	public String supportPhone = "";

	// category_id list
	public ArrayList<Long> zaloAdCategories = new ArrayList<Long>();

	public static ZaloAd parse(JSONObject jsonObject) {

		ZaloAd zaloAd = null;

		try {

			if (jsonObject != null) {
				zaloAd = new ZaloAd();

				zaloAd.title = jsonObject.optString("Title", "");
				zaloAd.shortDescription = jsonObject.optString("ShortDescription", "");
				zaloAd.description = jsonObject.optString("Description", "");
				zaloAd.caption = jsonObject.optString("Caption", "");
				zaloAd.action = jsonObject.optInt("Action", -1);
				zaloAd.size = jsonObject.optInt("Size", -1);

				// Without a TargetUrl object, both link fields stay empty strings.
				JSONObject objJSONTargetUrl = jsonObject.optJSONObject("TargetUrl");
				if (objJSONTargetUrl != null) {
					zaloAd.targetUrl = objJSONTargetUrl.optString("Url", "");
					zaloAd.targetDisplayText = objJSONTargetUrl.optString("DisplayText", "");
				}

				zaloAd.zaloOwner = jsonObject.optString("ZaloOwner", "");
				zaloAd.fileId = jsonObject.optString("FileId", "");
				zaloAd.supportPhone = jsonObject.optString("SupportPhone", "");

				JSONArray arrayJSONCategoryIds = jsonObject.optJSONArray("ZaloAdCategories");
				// A missing or empty "ZaloAdCategories" array keeps the initial empty list;
				// otherwise ContentEntity.longListFromJson builds the ids.
				if (arrayJSONCategoryIds != null && arrayJSONCategoryIds.length() != 0) {
					zaloAd.zaloAdCategories = ContentEntity.longListFromJson(arrayJSONCategoryIds);
				}
			}

		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return zaloAd;
	}

	public JSONObject toJson() {

		JSONObject jsonData = null;

		try {
			// The TargetUrl object is written even when both link fields are empty, so the nested
			// key appears whether or not a link was parsed.
			JSONObject jsonTargetUrl = new JSONObject();
			jsonTargetUrl.put("Url", targetUrl);
			jsonTargetUrl.put("DisplayText", targetDisplayText);

			jsonData = new JSONObject();
			// For example, parsing {"Title":"A"} and then calling toJson gives Title "A", Action
			// -1, Size -1, empty strings elsewhere and an empty ZaloAdCategories array.
			jsonData.put("Title", title);
			jsonData.put("ShortDescription", shortDescription);
			jsonData.put("Description", description);
			jsonData.put("Caption", caption);
			jsonData.put("Action", action);
			jsonData.put("Size", size);
			jsonData.put("TargetUrl", jsonTargetUrl);
			jsonData.put("ZaloOwner", zaloOwner);
			jsonData.put("FileId", fileId);
			jsonData.put("SupportPhone", supportPhone);

			JSONArray categories =  new JSONArray();
			for(int i=0; i<zaloAdCategories.size(); i++ ){
				categories.put(zaloAdCategories.get(i));
			}
			jsonData.put("ZaloAdCategories",categories);

		} catch (Exception e) {
			Logger.logException(logTag, "to json", e);
		}

		return jsonData;
	}

	public JSONArray categoriesToJsonArray() {
		JSONArray categories =  new JSONArray();
		try{
			// A null or empty list gives an empty array; otherwise the ids are copied in list
			// order.
			if(this.zaloAdCategories != null && this.zaloAdCategories.size() != 0) {
				for(int i=0; i < this.zaloAdCategories.size(); i++){
					categories.put(this.zaloAdCategories.get(i));
				}
			}
		}
		catch(Exception e)
		{
			Logger.logException(logTag,e);
		}
		return categories;
	}
}
