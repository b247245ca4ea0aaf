package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A notification setting that can be switched on or off: type is the notification type and name
 * the text shown beside the switch.
 */
public class GroupedItemEntity {
	public int type;
	public String name;

	public GroupedItemEntity() {
		this.type = 0;
		this.name = "";
	}

	/**
	 * Flattens the groups into one list: each group's name (a String, shown as a header) followed
	 * by its items. Returns null for null input; elements that are not objects are skipped.
	 */
	public static ArrayList<Object> listFromJson(JSONArray arr) {
		ArrayList<Object> items = null;
		try {
			if (arr == null) return items;

			items = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject group = arr.optJSONObject(i);
				if (group == null) continue;

				items.add(group.optString("name", ""));
				JSONArray groupItems = group.optJSONArray("items");
				if (groupItems == null) continue;

				for (int j = 0; j < groupItems.length(); j++) {
					JSONObject obj = groupItems.optJSONObject(j);
					if (obj == null) continue;

					GroupedItemEntity item = new GroupedItemEntity();
					item.type = obj.optInt("type", 0);
					item.name = obj.optString("name", "");
					items.add(item);
				}
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return items;
	}

	private static final String TAG = GroupedItemEntity.class.getSimpleName();
}
