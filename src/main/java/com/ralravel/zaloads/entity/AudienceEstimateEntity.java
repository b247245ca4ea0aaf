package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * An audience size or price estimate. message is the estimated size as display text, totalAudience
 * the same size as a number, suggestPrice the suggested bid.
 */
public class AudienceEstimateEntity {
	public String message;
	public long totalAudience;
	public long suggestPrice;

	public AudienceEstimateEntity() {
		this.message = "";
		this.totalAudience = 0;
		this.suggestPrice = 0;
	}

	/**
	 * Returns null for null input. Absent keys read as 0; a missing Message gives the total as
	 * text.
	 */
	public static AudienceEstimateEntity fromJson(JSONObject obj) {
		AudienceEstimateEntity item = null;
		try {
			if (obj == null) return item;

			item = new AudienceEstimateEntity();
			item.totalAudience = obj.optLong("Total", 0);
			item.suggestPrice = obj.optLong("SuggestPrice", 0);
			item.message = obj.optString("Message", String.valueOf(item.totalAudience));
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = AudienceEstimateEntity.class.getSimpleName();
}
