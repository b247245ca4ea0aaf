/*
 * Returns the province list, reading ProvinceCache first and calling the open API only when the
 * cache is empty. The reply must be a JSON object with code 0 and a "data" array. Any "tk" value
 * is copied into AppController.appLabel before the array is parsed. Non-empty parsed lists are
 * cached, so later calls make no request.
 */
package com.ralravel.zaloads.province;

import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceManager {
	private static ProvinceManager instance = null;
	private static final String TAG = "b";

	public static ProvinceManager getInstance() {
		if (instance == null) {
			instance = new ProvinceManager();
		}
		return instance;
	}

	public ArrayList<ProvinceEntity> fetchProvinces() {
		ArrayList<ProvinceEntity> provinceList = null;
		try {

			provinceList = ProvinceCache.getInstance().getProvinceList();

			if (provinceList == null || provinceList.size() == 0) {
				Bundle params = new Bundle();
				String res = ApiManager.getInstance().request("https://api.adnetwork.example/OpenApi/GetProvinces", params, 2);

				// Whitespace-only text passes this check and fails in the JSONObject constructor;
				// that exception is logged and the cache lookup result is returned.
				if (res != null && res.length() != 0) {
					JSONObject jsonObject = new JSONObject(res);
					int code = jsonObject.optInt("code");
					// For a non-zero code the method returns what the cache gave, either null or
					// an empty list.
					if (code == 0) {
						if (!jsonObject.isNull("tk")) {
							AppController.appLabel = jsonObject.optString("tk");
						}
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						if (jsonArray != null && jsonArray.length() != 0) {
							provinceList = ProvinceEntity.fromJsonArray(jsonArray);
							if (provinceList != null && provinceList.size() != 0) {
								ProvinceCache.getInstance().putProvinceList(provinceList);
							}
						}

					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return provinceList;
	}
}
