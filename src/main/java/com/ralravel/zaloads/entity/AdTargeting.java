/*
 * Reads targeting data from a positional JSON array. Index 0 goes to ContentEntity.listFromJson,
 * index 1 to UserFileEntity.listFromJson and index 2 to CustomAudienceEntity.fromJsonArray.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;

/*
 * Parsed from an array of at least three arrays:
 * index 0: ad categories, index 1: user files, index 2: custom audiences
 */
public class AdTargeting {

	public static final String logTag = "w";

	public ArrayList<ContentEntity> adCategories = new ArrayList<ContentEntity>();

	public ArrayList<UserFileEntity> userFiles = new ArrayList<UserFileEntity>();

	public ArrayList<CustomAudienceEntity> customAudiences = new ArrayList<CustomAudienceEntity>();

	public static AdTargeting parse(JSONArray jsonTargeting) {

		AdTargeting targeting = null;

		try {

			// A null array, or one shorter than three, yields null rather than an empty targeting
			// object.
			if (jsonTargeting != null && jsonTargeting.length() >= 3) {
				targeting = new AdTargeting();
				// The loop visits every index, but the switch acts only on 0, 1 and 2, so any
				// further elements are ignored.
				for (int i = 0; i < jsonTargeting.length(); i++) {
					switch (i) {
					case 0:
						targeting.adCategories = ContentEntity.listFromJson(jsonTargeting.optJSONArray(0));
						break;
					case 1:
						targeting.userFiles = UserFileEntity.listFromJson(jsonTargeting.optJSONArray(1));
						break;
					case 2:
						targeting.customAudiences = CustomAudienceEntity.fromJsonArray(jsonTargeting.optJSONArray(2));
						break;
					default:
						break;
					}
				}
			}

		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return targeting;
	}

}
