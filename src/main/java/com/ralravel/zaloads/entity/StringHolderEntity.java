package com.ralravel.zaloads.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * Keeps the string values of a settings section by key, so that toJson writes back what fromJson
 * read.
 */
public class StringHolderEntity {
	public LinkedHashMap<String, String> values;

	public StringHolderEntity() {
		this.values = new LinkedHashMap<String, String>();
	}

	/**
	 * Returns null for null input. Non-string values are kept as their text.
	 */
	public static StringHolderEntity fromJson(JSONObject obj) {
		StringHolderEntity item = null;
		try {
			if (obj == null) return item;

			item = new StringHolderEntity();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				item.values.put(key, obj.optString(key, ""));
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			for (String key : this.values.keySet()) {
				obj.put(key, this.values.get(key));
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return obj;
	}

	private static final String TAG = StringHolderEntity.class.getSimpleName();
}
