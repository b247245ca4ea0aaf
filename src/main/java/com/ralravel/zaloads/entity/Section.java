/*
 * Parses a section with a visibility flag, a type string and a list of product items taken from
 * its "data" array.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class Section {
	private static final String logTag = "bd";

	public boolean visible;
	public String type;
	public ArrayList<ProductItem> items;

	public Section() {
		visible = true;
		type = "";
		items = new ArrayList<>();
	}

	public static Section fromJson(JSONObject json) {
		Section res = null;
		try {
			if (json != null) {
				res = new Section();

				// Unlike PhoneConfig, a missing "visible" key leaves the section visible.
				res.visible = json.optBoolean("visible", true);
				res.type = json.optString("type", "");

				JSONArray jsonDataItems = json.optJSONArray("data");
				// A missing or empty "data" array keeps the empty list from the constructor.
				if (jsonDataItems != null && jsonDataItems.length() != 0) {
					res.items = ProductItem.parseList(jsonDataItems);
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, e);
		}
		return res;
	}
}
