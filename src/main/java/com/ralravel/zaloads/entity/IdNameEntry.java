/*
 * Maps JSON records with "id" and "name" keys to IdNameEntry objects, either one at a time or
 * collected by parseMap into a map keyed by id.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IdNameEntry {
	public static final String logTag = "t";

	public int id = 0;
	public String name = "";

	public static IdNameEntry parse(JSONObject jsonRecord) {
		IdNameEntry item = null;

		try {
			if (jsonRecord != null) {
				item = new IdNameEntry();
				// A missing id becomes 0 and a missing name the empty string, which are the same
				// values as the field defaults.
				item.id = jsonRecord.optInt("id");
				item.name = jsonRecord.optString("name");
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return item;
	}

	public static HashMap<Integer, IdNameEntry> parseMap(JSONArray jsonRecords) {
		HashMap<Integer, IdNameEntry> map = null;

		try {
			if (jsonRecords != null) {
				// Null or empty arrays return null, not an empty map.
				if (jsonRecords.length() != 0) {
					map = new HashMap<Integer, IdNameEntry>();
					for (int i = 0; i < jsonRecords.length(); i++) {
						IdNameEntry item = IdNameEntry.parse(jsonRecords.optJSONObject(i));
						if (item != null) {
							// A repeated id overwrites the earlier entry, so the last record in
							// the array wins; non-object elements are dropped.
							map.put(item.id, item);
						}
					}

				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return map;
	}

}
