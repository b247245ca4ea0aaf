/*
 * Builds an AdPlacement from a JSON object, reading only its nested "position" object through
 * Section.fromJson; a null input gives null.
 */
package com.ralravel.zaloads.entity;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONObject;

public class AdPlacement {

	private static final String logTag = "v";

	public Section position = new Section();

	public static AdPlacement parse(JSONObject jsonObj) {

		AdPlacement adPlacement = null;

		try {

			if (jsonObj != null) {
				adPlacement = new AdPlacement();

				JSONObject jsonObjPosition = jsonObj.optJSONObject("position");
				if (jsonObjPosition != null) {
					// When "position" is absent or is not an object, the field keeps the fresh
					// Section from its initializer.
					adPlacement.position = Section.fromJson(jsonObjPosition);
				}

			}

		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return adPlacement;
	}
}
