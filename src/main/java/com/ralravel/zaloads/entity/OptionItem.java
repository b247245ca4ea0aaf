/*
 * Parses option entries that carry an id, display text, index and info string. parseMap keys them
 * by id, while parseList keeps them in array order, and both call parse once per array element.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;
import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OptionItem {

	public static final String logTag = "o";

	public int optionId = 0;
	public String display = "";
	public int index;
	public String info;

	public static OptionItem parse(JSONObject jsonOption) {
		OptionItem optionItem = null;

		try {
			if (jsonOption != null) {
				optionItem = new OptionItem();
				// Missing keys give 0 for id and index and the empty string for display and info,
				// so info is never left null after parse.
				optionItem.optionId = jsonOption.optInt("id");
				optionItem.display = jsonOption.optString("display");
				optionItem.index = jsonOption.optInt("index");
				optionItem.info = jsonOption.optString("info");
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return optionItem;
	}

	public static HashMap<Integer, OptionItem> parseMap(JSONArray jsonOptions) {
		HashMap<Integer, OptionItem> hmOptions = null;

		try {
			if (jsonOptions != null) {
				// Null or empty arrays return null, not an empty collection.
				if (jsonOptions.length() != 0) {
					hmOptions = new HashMap<Integer, OptionItem>();
					for (int i = 0; i < jsonOptions.length(); i++) {
						OptionItem item = OptionItem.parse(jsonOptions.optJSONObject(i));
						if (item != null) {
							// A repeated optionId overwrites the earlier item, so the map may hold
							// fewer entries than the array.
							hmOptions.put(item.optionId, item);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return hmOptions;
	}

	public static ArrayList<OptionItem> parseList(JSONArray jsonOptions) {
		ArrayList<OptionItem> arrOptions = null;

		try {
			if (jsonOptions != null) {
				if (jsonOptions.length() != 0) {
					arrOptions = new ArrayList<OptionItem>();
					for (int i = 0; i < jsonOptions.length(); i++) {
						OptionItem item = OptionItem.parse(jsonOptions.optJSONObject(i));
						if (item != null) {
							// The index field plays no part in ordering; items stay in the order
							// they appear in the array.
							arrOptions.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return arrOptions;
	}
}
