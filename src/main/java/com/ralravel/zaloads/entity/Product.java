/*
 * Parses product records, including a list of image URLs, from a JSON object or array. Missing
 * keys fall back to zero, empty strings and an empty image list.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class Product {
	private static final String logTag = "as";

	public long id;
	public String name;
	public String viewUrl;
	public String desc;
	public String brand;
	public long price;
	public long discountPrice;
	public double discountPercent;
	public ArrayList<String> imgUrls;

	public Product() {
		id = 0;
		name = "";
		viewUrl = "";
		desc = "";
		brand = "";
		price = 0;
		discountPrice = 0;
		discountPercent = 0.;
		imgUrls = new ArrayList<String>();
	}

	public static Product fromJson(JSONObject json) {
		Product res = null;
		try {
			if (json != null) {
				res = new Product();
				res.id = json.optLong("id", 0);
				res.name = json.optString("name", "");
				res.viewUrl = json.optString("viewUrl", "");
				res.desc = json.optString("desc", "");
				res.brand = json.optString("brand", "");
				res.price = json.optLong("price", 0);
				res.discountPrice = json.optLong("discountPrice", 0);
				// discountPercent is read as given, as a double, and is not worked out from the
				// two long prices.
				res.discountPercent = json.optDouble("discountPercent", 0);

				JSONArray jsonImageUrls = json.optJSONArray("imgUrls");
				// A missing or empty array leaves the constructor's empty list in place.
				if (jsonImageUrls != null && jsonImageUrls.length() != 0) {
					if (res.imgUrls == null) {
						res.imgUrls = new ArrayList<String>();
					}
					res.imgUrls.clear();

					for (int i = 0; i < jsonImageUrls.length(); i++) {
						String url = jsonImageUrls.optString(i);
						// Blank entries are skipped, but kept entries are added untrimmed: the
						// entries " a " and " " give one URL, " a ".
						if (url == null || url.trim().length() == 0) {
							continue;
						}
						res.imgUrls.add(url);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, e);
		}
		return res;
	}

	public static ArrayList<Product> fromJsonArray(JSONArray jsonProducts) {
		ArrayList<Product> products = null;
		try {
			// Null or empty input returns null, and elements that are not objects are dropped.
			if (jsonProducts != null && jsonProducts.length() != 0) {
				products = new ArrayList<Product>();
				for (int i = 0; i < jsonProducts.length(); i++) {
					Product product = Product.fromJson(jsonProducts
							.optJSONObject(i));
					if (product != null) {
						products.add(product);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, e);
		}
		return products;
	}
}
