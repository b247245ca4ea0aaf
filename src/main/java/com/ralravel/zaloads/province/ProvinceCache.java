/*
 * In-memory cache built on MemoryCache that holds the single province list under the fixed key
 * "PROVINCE_LISTING". Writes use put with no expiry, and failures are logged and reported as false
 * or null.
 */
package com.ralravel.zaloads.province;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

class ProvinceCache extends MemoryCache {
	private static ProvinceCache instance = null;
	private static final String TAG = "a";

	private ProvinceCache(int defaultSize) {
		super(defaultSize);
	}

	public static ProvinceCache getInstance() {
		if (instance == null) {
			instance = new ProvinceCache(1000);
		}
		return instance;
	}

	public boolean putProvinceList(ArrayList<ProvinceEntity> pList) {
		boolean bResult = false;
		try {
			put("PROVINCE_LISTING", pList);
			bResult = true;
		} catch (Exception e) {
			Logger.errorIn(TAG, "putProvinceList", e);
		}
		return bResult;
	}

	public ArrayList<ProvinceEntity> getProvinceList() {
		ArrayList<ProvinceEntity> pList = null;
		try {
			// If another type is stored under this key, the ClassCastException is caught and null
			// is returned.
			pList = (ArrayList<ProvinceEntity>) get("PROVINCE_LISTING");
		} catch (Exception e) {
			Logger.errorIn(TAG, "getProvinceList", e);
		}
		return pList;
	}
}
