package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * An official page the member owns. pageId 0 marks the "no page" entry of the page picker; store
 * is 1 for pages that have a store.
 */
public class PageEntity {
	public long pageId;
	public String pageName;
	public String avatarUrl;
	public int store;

	public PageEntity() {
		this.pageId = 0;
		this.pageName = "";
		this.avatarUrl = "";
		this.store = 0;
	}

	/**
	 * Returns null for null input. Absent keys read as 0 or "".
	 */
	public static PageEntity fromJson(JSONObject obj) {
		PageEntity item = null;
		try {
			if (obj == null) return item;

			item = new PageEntity();
			item.pageId = obj.optLong("PageId", 0);
			item.pageName = obj.optString("Name", "");
			item.avatarUrl = obj.optString("Avatar", "");
			item.store = obj.optInt("Store", 0);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	/**
	 * Returns an empty list for null input, and skips elements that are not objects.
	 */
	public static ArrayList<PageEntity> listFromJson(JSONArray arr) {
		ArrayList<PageEntity> items = new ArrayList<PageEntity>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				PageEntity item = fromJson(arr.optJSONObject(i));
				if (item != null) {
					items.add(item);
				}
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return items;
	}

	private static final String TAG = PageEntity.class.getSimpleName();
}
