/*
 * Maps JSON records with "id" and "name" keys to IdNameRecord objects, either singly or gathered
 * by parseMap into a map keyed by id.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IdNameRecord {
	public static final String logTag = "u";

	public int id = 0;
	public String name = "";

	public static IdNameRecord parse(JSONObject jsonRecord) {
		IdNameRecord item = null;

		try {
			if (jsonRecord != null) {
				item = new IdNameRecord();
				// An absent id reads as 0 and an absent name as the empty string, so the result
				// matches the field defaults.
				item.id = jsonRecord.optInt("id");
				item.name = jsonRecord.optString("name");
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return item;
	}

	public static HashMap<Integer, IdNameRecord> parseMap(JSONArray jsonRecords) {
		HashMap<Integer, IdNameRecord> map = null;

		try {
			if (jsonRecords != null) {
				// A null or zero-length array produces null rather than an empty map.
				if (jsonRecords.length() != 0) {
					map = new HashMap<Integer, IdNameRecord>();
					for (int i = 0; i < jsonRecords.length(); i++) {
						IdNameRecord item = IdNameRecord.parse(jsonRecords.optJSONObject(i));
						if (item != null) {
							// Records sharing an id replace one another, so the later one stays;
							// elements that are not objects are skipped.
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
