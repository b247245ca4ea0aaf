/*
 * Builds product entries (id, title, avatar, units, price and position index) from JSON, plus a
 * list of DurationUnit items parsed from the nested "data" array. parseList converts an array of
 * such objects in order.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItem {
	
	private static final String logTag = "p";
	
	public int itemId = 0;
	public String title = "";
	public String avatar = "";
	public String unit = "";
	public String perUnit = "";
	public long price = 0;
	public int index = 0;
	public ArrayList<DurationUnit> dataItems = new ArrayList<DurationUnit> ();
	
	public static ProductItem parse(JSONObject jsonProduct) {
		ProductItem item = null;
		
		try{
			if(jsonProduct != null) {
				item = new ProductItem();
				item.itemId = jsonProduct.optInt("id", 0);
				item.title = jsonProduct.optString("title", "");
				item.avatar = jsonProduct.optString("avatar", "");
				item.unit = jsonProduct.optString("unit", "");
				item.perUnit = jsonProduct.optString("per_unit", "");
				// price is read as a long, and a missing price, id or index becomes 0.
				item.price = jsonProduct.optLong("price", 0);
				item.index = jsonProduct.optInt("index", 0);
				JSONArray jsonData = jsonProduct.optJSONArray("data");
				// Only a non-empty "data" array is passed to DurationUnit.fromJsonArray; otherwise
				// dataItems keeps its empty initial list.
				if(jsonData != null && jsonData.length() != 0) {
					item.dataItems = DurationUnit.fromJsonArray(jsonData);
				}
			}
		}
		catch(Exception e) {
			Logger.logException(logTag, e);
		}
		
		return item;
	}
	
	public static ArrayList<ProductItem> parseList(JSONArray jsonProducts) {
		ArrayList<ProductItem> items = null;
		
		try {
			// Null or empty input returns null, and elements that are not JSON objects are
			// skipped.
			if(jsonProducts != null && jsonProducts.length() != 0) {
				items = new ArrayList<ProductItem>();
				for(int i = 0; i < jsonProducts.length(); i++) {
					ProductItem it = ProductItem.parse(jsonProducts.optJSONObject(i));
					if(it != null) {
						items.add(it);
					}
				}
			}
		}
		catch(Exception e) {
			Logger.logException(logTag, e);
		}
		
		return items;
	}
}
