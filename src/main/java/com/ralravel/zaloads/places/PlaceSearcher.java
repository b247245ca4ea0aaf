/*
 * Wraps two Google Places web service calls, autocomplete and place details, and returns parsed
 * AddressEntity results. Both read the API key from app resources through the application context
 * captured when the instance is created. Both return null for blank input, an empty reply, a
 * status other than "OK", a missing payload or any exception.
 */
package com.ralravel.zaloads.places;

import android.content.Context;
import android.os.Bundle;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceSearcher {

	public static final String TAG = UserProfileManager.class.getSimpleName();

	private static PlaceSearcher instance = null;
	private Context context = null;

	public PlaceSearcher() {
		context = AppController.getInstance().getAppContext();
	}

	public static PlaceSearcher getInstance() {
		if (instance == null) {
			instance = new PlaceSearcher();
		}
		return instance;
	}

	/**
	 * Sends the text as "input". A reply with status "ZERO_RESULTS" is treated like a failure and
	 * gives null, not an empty list.
	 */
	public ArrayList<AddressEntity> searchPlaces(String key) {
		try {
			if (key == null || key.trim().length() == 0) {
				return null;
			}

			Bundle params = new Bundle();
			params.putString("key",
					context.getString(R.string.google_api_key));
			params.putString("input", key);
			String result = ApiManager.getInstance().requestForced(
					"https://maps.googleapis.com/maps/api/place/autocomplete/json", params, 2,
					true);
			if (result == null || result.trim().length() == 0) {
				return null;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (!jsonObj.optString("status").equals("OK")) {
				return null;
			}
			JSONArray jsonArray = jsonObj.optJSONArray("predictions");
			if (jsonArray == null || jsonArray.length() == 0) {
				return null;
			}

			return AddressEntity.listFromPlaceJson(jsonArray);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return null;
	}

	/**
	 * Looks up one place by its place id and builds the entity from the reply's "result" object.
	 */
	public AddressEntity getPlaceDetails(String placeId) {
		try {
			if (placeId == null || placeId.trim().length() == 0) {
				return null;
			}
			Bundle params = new Bundle();
			params.putString("key",
					context.getString(R.string.google_api_key));
			params.putString("placeid", placeId);
			String result = ApiManager.getInstance().requestForced(
					"https://maps.googleapis.com/maps/api/place/details/json", params, 2,
					true);
			if (result == null || result.trim().length() == 0) {
				return null;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (!jsonObj.optString("status").equals("OK")) {
				return null;
			}

			JSONObject object = jsonObj.optJSONObject("result");
			if (object == null) {
				return null;
			}
			return AddressEntity.fromGeometryJson(object);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return null;
	}

}
