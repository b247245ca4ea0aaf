/*
 * Turns JSON ad-slot objects into AdSlot values, either one at a time with parse or as a map keyed
 * by each slot's position with parseMap, which calls parse for every array element.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdSlot {

	private static final String logTag = "y";

	public int position;

	public int type;

	public int width;

	public int height;

	public String title;

	public String name;

	public String template;

	public static AdSlot parse(JSONObject jsonAdSlot) {
		AdSlot adSlot = null;
		try {
			if (jsonAdSlot != null) {
				adSlot = new AdSlot();
				// A missing numeric key reads as 0 and a missing string key as the empty string,
				// following org.json's opt methods.
				adSlot.position = jsonAdSlot.optInt("position");
				adSlot.type = jsonAdSlot.optInt("type");
				adSlot.width = jsonAdSlot.optInt("width");
				adSlot.height = jsonAdSlot.optInt("height");
				adSlot.name = jsonAdSlot.optString("name");
				adSlot.title = jsonAdSlot.optString("title");
				// The template text comes from the "template_0" key, not from "template".
				adSlot.template = jsonAdSlot.optString("template_0");
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}
		return adSlot;
	}

	public static HashMap<Integer, AdSlot> parseMap(JSONArray jsonAdSlots) {
		HashMap<Integer, AdSlot> dicAdSlot = null;
		try {
			if (jsonAdSlots != null) {
				// A null or zero-length array returns null, not an empty map, so callers must
				// check for null.
				if (jsonAdSlots.length() != 0) {
					dicAdSlot = new HashMap<Integer, AdSlot>();
					for (int i = 0; i < jsonAdSlots.length(); i++) {
						AdSlot adSlot = AdSlot.parse(jsonAdSlots.optJSONObject(i));
						if (adSlot != null) {
							// Slots sharing a position overwrite one another, so the last one in
							// the array wins; elements that are not objects are skipped because
							// parse returns null for them.
							dicAdSlot.put(adSlot.position, adSlot);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}
		return dicAdSlot;
	}

}
