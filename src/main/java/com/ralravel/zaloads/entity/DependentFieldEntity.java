package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A pickable field (the call-to-action button) whose choices depend on another value: items are
 * all choices, kindItems maps a limit kind id to the choices allowed for it.
 */
public class DependentFieldEntity {
	public boolean enabled;
	public ArrayList<LimitKindItem> items;
	public LimitKindConfig kindItems;

	public DependentFieldEntity() {
		this.enabled = false;
		this.items = new ArrayList<LimitKindItem>();
		this.kindItems = new LimitKindConfig();
	}

	/**
	 * Returns null for null input. "visible" gives enabled, "data" the items and "limit_kind" the
	 * per-kind choices; a missing or empty array leaves the matching list null.
	 */
	public static DependentFieldEntity fromJson(JSONObject obj) {
		DependentFieldEntity item = null;
		try {
			if (obj == null) return item;

			item = new DependentFieldEntity();
			item.enabled = obj.optBoolean("visible", false);
			item.items = LimitKindItem.parseItemList(obj.optJSONArray("data"));
			item.kindItems = LimitKindConfig.fromJson(obj);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = DependentFieldEntity.class.getSimpleName();
}
