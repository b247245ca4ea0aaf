package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A top-category (home page) ad. position is the category slot, dateRange the number of booked
 * units and price the price of one unit. extend and message come from the response envelope,
 * and the report fields from the campaign report. Dates are in epoch seconds.
 */
public class TopAdEntity {
	public long adId;
	public String adName;
	public int status;
	public long price;
	public int position;
	public String message;
	public String extend;
	public String linkUrl;
	public long startDate;
	public long endDate;
	public long dateRange;
	public long results;
	public long reach;
	public long impressions;
	public long clicks;
	public long spent;
	public double ctr;
	public double frequency;

	public TopAdEntity() {
		this.adId = 0;
		this.adName = "";
		this.status = 0;
		this.price = 0;
		this.position = 0;
		this.message = "";
		this.extend = "";
		this.linkUrl = "";
		this.startDate = 0;
		this.endDate = 0;
		this.dateRange = 0;
		this.results = 0;
		this.reach = 0;
		this.impressions = 0;
		this.clicks = 0;
		this.spent = 0;
		this.ctr = 0;
		this.frequency = 0;
	}

	/**
	 * Returns null for null input. Absent keys read as 0 or "".
	 */
	public static TopAdEntity fromJson(JSONObject obj) {
		TopAdEntity item = null;
		try {
			if (obj == null) return item;

			item = new TopAdEntity();
			item.adId = obj.optLong("AdId", 0);
			item.adName = obj.optString("AdName", "");
			item.status = obj.optInt("Status", 0);
			item.price = obj.optLong("Price", 0);
			item.position = obj.optInt("Position", 0);
			item.linkUrl = obj.optString("LinkUrl", "");
			item.startDate = obj.optLong("StartDate", 0);
			item.endDate = obj.optLong("EndDate", 0);
			item.dateRange = obj.optLong("DateRange", 0);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	/**
	 * Returns an empty list for null input, and skips elements that are not objects.
	 */
	public static ArrayList<TopAdEntity> listFromJson(JSONArray arr) {
		ArrayList<TopAdEntity> items = new ArrayList<TopAdEntity>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				TopAdEntity item = fromJson(arr.optJSONObject(i));
				if (item != null) {
					items.add(item);
				}
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return items;
	}

	private static final String TAG = TopAdEntity.class.getSimpleName();
}
