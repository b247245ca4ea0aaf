package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * Image limits of a template slot: the expected width and height in pixels and the largest file
 * size in bytes.
 */
public class SizeRangeEntity {
	public int width;
	public int height;
	public long maxSize;

	public SizeRangeEntity() {
		this.width = 0;
		this.height = 0;
		this.maxSize = 0;
	}

	/**
	 * Returns null for null input. Absent keys read as 0.
	 */
	public static SizeRangeEntity fromJson(JSONObject obj) {
		SizeRangeEntity item = null;
		try {
			if (obj == null) return item;

			item = new SizeRangeEntity();
			item.width = obj.optInt("width", 0);
			item.height = obj.optInt("height", 0);
			item.maxSize = obj.optLong("max_size", 0);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = SizeRangeEntity.class.getSimpleName();
}
