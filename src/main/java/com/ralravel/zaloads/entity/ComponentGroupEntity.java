package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A pickable group of metrics (the limit kinds); the first item is the default one.
 */
public class ComponentGroupEntity {
	public boolean editable;
	public ArrayList<MetricConfig> items;

	public ComponentGroupEntity() {
		this.editable = false;
		this.items = new ArrayList<MetricConfig>();
	}

	/**
	 * Returns null for null input. A missing "edit" key reads as false; a missing or empty "data"
	 * array leaves items null, as MetricConfig.parseList returns.
	 */
	public static ComponentGroupEntity fromJson(JSONObject obj) {
		ComponentGroupEntity item = null;
		try {
			if (obj == null) return item;

			item = new ComponentGroupEntity();
			item.editable = obj.optBoolean("edit", false);
			item.items = MetricConfig.parseList(obj.optJSONArray("data"));
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	private static final String TAG = ComponentGroupEntity.class.getSimpleName();
}
