package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class FieldConfigEntity {
	public boolean enabled;

	public FieldConfigEntity() {
		this.enabled = false;
	}

	/**
	 * Returns null for null input. A missing "visible" key reads as false.
	 */
	public static FieldConfigEntity fromJson(JSONObject obj) {
		FieldConfigEntity item = null;
		try {
			if (obj == null) return item;

			item = new FieldConfigEntity();
			item.enabled = obj.optBoolean("visible", false);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = FieldConfigEntity.class.getSimpleName();
}
