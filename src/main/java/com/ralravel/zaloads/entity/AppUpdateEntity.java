package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * The app update notice of the mobile config: nextVersion is "major.minor.patch", force says the
 * update cannot be skipped and packageName is the store package to open.
 */
public class AppUpdateEntity {
	public String message;
	public boolean force;
	public String packageName;
	public String nextVersion;

	public AppUpdateEntity() {
		this.message = "";
		this.force = false;
		this.packageName = "";
		this.nextVersion = "";
	}

	/**
	 * Returns null for null input. Absent keys read as false or "".
	 */
	public static AppUpdateEntity fromJson(JSONObject obj) {
		AppUpdateEntity item = null;
		try {
			if (obj == null) return item;

			item = new AppUpdateEntity();
			item.message = obj.optString("message", "");
			item.force = obj.optBoolean("force", false);
			item.packageName = obj.optString("package_name", "");
			item.nextVersion = obj.optString("next_version", "");
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = AppUpdateEntity.class.getSimpleName();
}
