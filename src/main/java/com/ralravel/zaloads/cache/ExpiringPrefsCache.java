/*
 * Stores string values in a SharedPreferences file named after the class passed to init, each
 * wrapped in a JSON object with the value and an absolute expiry time in milliseconds. init must
 * run before any other call; until then each method fails inside its try block, logs, and returns
 * null or false. Expired entries are found and deleted lazily, when getCached reads them.
 */
package com.ralravel.zaloads.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class ExpiringPrefsCache {
	
	public static final String TAG = "a";
	
	protected Context context = null;
	private String prefsName = null;
	
	private SharedPreferences prefs = null;
	
	/**
	 * Returns null for a missing or expired key or on error; e.g. stored at time 1000 with ttl
	 * 60000, the entry expires at 61000, and a read at 61001 deletes it and returns null.
	 */
	protected String getCached(String key) {
		String data = null;
		try {
			prefs = context.getSharedPreferences(prefsName, 0);
			String json = prefs.getString(key, null);
			if (json != null) {
				JSONObject jCache = new JSONObject(json);
				long now = System.currentTimeMillis();
				long expires = jCache.optLong("expire");
				if (expires != 0 && now > expires) {
					prefs.edit().remove(key).commit();
				} else {
					data = jCache.optString("data");
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "get", e);
		}
		return data;
	}
	
	protected <T> void init(Context context, Class<T> clazz) {
		this.context = context;
		this.prefsName = clazz.getName();
	}
	
	public boolean clear2() {
		boolean result = false;
		try {
			prefs = context.getSharedPreferences(prefsName, 0);
			result = prefs.edit().clear().commit();
		} catch (Exception e) {
			Logger.error(TAG, "cleanUp", e);
		}
		return result;
	}
	
	protected boolean putWithExpiry(String key, String data, long ttl) {
		boolean result = false;
		try {
			JSONObject jCache = new JSONObject();
			jCache.put("data", data);
			// a ttl of 0 means the entry never expires
			jCache.put("expire", ttl != 0 ? System.currentTimeMillis() + ttl : 0L);
			
			prefs = context.getSharedPreferences(prefsName, 0);
			result = prefs.edit().putString(key, jCache.toString()).commit();
		} catch (Exception e) {
			Logger.error(TAG, "put", e);
		}
		return result;
	}

}
