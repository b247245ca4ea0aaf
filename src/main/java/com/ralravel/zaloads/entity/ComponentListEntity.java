package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A list of options (the limit types, i.e. periods) in config order.
 */
public class ComponentListEntity {
	public ArrayList<OptionItem> items;

	public ComponentListEntity() {
		this.items = new ArrayList<OptionItem>();
	}

	/**
	 * Returns null for null input. A missing or empty "data" array leaves items null, as
	 * OptionItem.parseList returns.
	 */
	public static ComponentListEntity fromJson(JSONObject obj) {
		ComponentListEntity item = null;
		try {
			if (obj == null) return item;

			item = new ComponentListEntity();
			item.items = OptionItem.parseList(obj.optJSONArray("data"));
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = ComponentListEntity.class.getSimpleName();
}
