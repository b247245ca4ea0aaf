package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * An id and name pair from the ad detail view data, such as an ad category.
 */
public class ContentEntity {
	public String id;
	public String name;

	public ContentEntity() {
		this.id = "";
		this.name = "";
	}

	/**
	 * Returns null for null input. Absent keys read as "".
	 */
	public static ContentEntity fromJson(JSONObject obj) {
		ContentEntity item = null;
		try {
			if (obj == null) return item;

			item = new ContentEntity();
			item.id = obj.optString("Id", "");
			item.name = obj.optString("Name", "");
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	/**
	 * Returns an empty list for null input, and skips elements that are not objects.
	 */
	public static ArrayList<ContentEntity> listFromJson(JSONArray arr) {
		ArrayList<ContentEntity> items = new ArrayList<ContentEntity>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				ContentEntity item = fromJson(arr.optJSONObject(i));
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

	/**
	 * Reads an array of ids. Returns an empty list for null input; non-numeric entries are
	 * skipped.
	 */
	public static ArrayList<Long> longListFromJson(JSONArray arr) {
		ArrayList<Long> items = new ArrayList<Long>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				long value = arr.optLong(i, Long.MIN_VALUE);
				if (value != Long.MIN_VALUE) {
					items.add(Long.valueOf(value));
				}
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return items;
	}

	private static final String TAG = ContentEntity.class.getSimpleName();
}
