/*
 * Parses ad-template JSON into AdTemplate objects, with optional cover and icon size ranges built
 * by SizeRangeEntity.fromJson. parseMap collects the results in a map keyed by template type.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdTemplate {
	
	private static final String logTag = "x";
	
	public int type;
	
	public int width;
	
	public int height;
	
	public String name;
	
	public String template;
	
	public SizeRangeEntity cover;
	
	public SizeRangeEntity icon;
	
	public static AdTemplate parse(JSONObject jsonAdTemplate) {
		AdTemplate adTemplate = null;
		try{
			if(jsonAdTemplate != null) {
				adTemplate = new AdTemplate();
				// Absent numbers read as 0 and absent strings as empty; the template body is taken
				// from "template_0".
				adTemplate.type = jsonAdTemplate.optInt("type");
				adTemplate.width = jsonAdTemplate.optInt("width");
				adTemplate.height = jsonAdTemplate.optInt("height");
				adTemplate.name = jsonAdTemplate.optString("name");
				adTemplate.template = jsonAdTemplate.optString("template_0");
				JSONObject jsonCover = jsonAdTemplate.optJSONObject("cover");
				// cover and icon stay null when their keys are missing or are not objects, so
				// readers must null-check them.
				if(jsonCover != null) {
					adTemplate.cover = SizeRangeEntity.fromJson(jsonCover);
				}
				JSONObject jsonIcon = jsonAdTemplate.optJSONObject("icon");
				if(jsonIcon != null) {
					adTemplate.icon = SizeRangeEntity.fromJson(jsonIcon);
				}
			}
		}
		catch(Exception e) {
			Logger.logException(logTag, e);
		}
		
		return adTemplate;
	}
	
	public static HashMap<Integer, AdTemplate> parseMap(JSONArray arrJSONAdTemplate) {
		HashMap<Integer, AdTemplate> dicAdTemplate = null;
		try{
			
			if(arrJSONAdTemplate != null) {
				// Null or empty input returns null instead of an empty map.
				if(arrJSONAdTemplate.length() != 0) {
					dicAdTemplate = new HashMap<Integer, AdTemplate>();
					for(int i = 0; i < arrJSONAdTemplate.length(); i++) {
						AdTemplate adTemplate = AdTemplate.parse(arrJSONAdTemplate.optJSONObject(i));
						if(adTemplate != null) {
							// Keyed by type, so of two templates with the same type only the later
							// one is kept; elements that are not objects are skipped.
							dicAdTemplate.put(adTemplate.type, adTemplate);
						}
					}
				}
			}
			
		}
		catch(Exception e) {
			Logger.logException(logTag, e);
		}
		
		return dicAdTemplate;
	}
	
	
}
