package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class VisibilityEntity {
	public boolean enabled;

	public VisibilityEntity() {
		this.enabled = false;
	}

	/**
	 * Returns null for null input. A missing "visible" key reads as false.
	 */
	public static VisibilityEntity fromJson(JSONObject obj) {
		VisibilityEntity item = null;
		try {
			if (obj == null) return item;

			item = new VisibilityEntity();
			item.enabled = obj.optBoolean("visible", false);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = VisibilityEntity.class.getSimpleName();
}
