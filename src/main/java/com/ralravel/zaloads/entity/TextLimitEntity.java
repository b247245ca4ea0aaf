package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * The support contact of the mobile config.
 */
public class TextLimitEntity {
	public String phone;
	public String email;

	public TextLimitEntity() {
		this.phone = "";
		this.email = "";
	}

	/**
	 * Returns null for null input. Absent keys read as "".
	 */
	public static TextLimitEntity fromJson(JSONObject obj) {
		TextLimitEntity item = null;
		try {
			if (obj == null) return item;

			item = new TextLimitEntity();
			item.phone = obj.optString("phone", "");
			item.email = obj.optString("email", "");
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = TextLimitEntity.class.getSimpleName();
}
