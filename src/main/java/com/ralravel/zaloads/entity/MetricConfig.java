/*
 * Reads metric definitions (id, names, unit and a warning range) from JSON. parse builds one
 * MetricConfig, and parseMap and parseList run parse over an array, returning the results either
 * keyed by id or in array order.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;
import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetricConfig {

	public static final String logTag = "n";

	// `id`, `name`, `display`, `unit`, `warn_min`, `warn_max`,
	public int metricId = 0;
	public String name = "";
	public String displayName = "";
	public String unit = "";
	public long warnMin = 0;
	/**
	 * The upper warning bound defaults to 999999999, both here and when parse finds no "warn_max"
	 * key, while the lower bound defaults to 0.
	 */
	public long warnMax = 999999999;

	public static MetricConfig parse(JSONObject jsonData) {
		MetricConfig metricConfig = null;

		try {
			if (jsonData != null) {

				metricConfig = new MetricConfig();

				// "display" feeds displayName, and each absent key gets the same default as its
				// field initializer.
				metricConfig.metricId = jsonData.optInt("id", 0);
				metricConfig.name = jsonData.optString("name", "");
				metricConfig.displayName = jsonData.optString("display", "");
				metricConfig.unit = jsonData.optString("unit", "");
				metricConfig.warnMin = jsonData.optLong("warn_min", 0);
				metricConfig.warnMax = jsonData.optLong("warn_max", 999999999);
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return metricConfig;
	}

	public static HashMap<Integer, MetricConfig> parseMap(JSONArray jsonArray) {
		HashMap<Integer, MetricConfig> hmMetricConfig = null;

		try {
			if (jsonArray != null) {
				// Null or empty input returns null rather than an empty map.
				if (jsonArray.length() != 0) {
					hmMetricConfig = new HashMap<Integer, MetricConfig>();
					for (int i = 0; i < jsonArray.length(); i++) {
						MetricConfig metricConfig = MetricConfig.parse(jsonArray.optJSONObject(i));
						if (metricConfig != null) {
							// Configs without an "id" all land on key 0, and for repeated ids only
							// the last one is kept.
							hmMetricConfig.put(metricConfig.metricId, metricConfig);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return hmMetricConfig;
	}

	public static ArrayList<MetricConfig> parseList(JSONArray jsonArray) {
		ArrayList<MetricConfig> arrMetricConfig = null;

		try {
			if (jsonArray != null) {
				// Unlike parseMap, this keeps every parsed config in array order, duplicates
				// included; null or empty input still gives null.
				if (jsonArray.length() != 0) {
					arrMetricConfig = new ArrayList<MetricConfig>();
					for (int i = 0; i < jsonArray.length(); i++) {
						MetricConfig metricConfig = MetricConfig.parse(jsonArray.optJSONObject(i));
						if (metricConfig != null) {
							arrMetricConfig.add(metricConfig);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logException(logTag, e);
		}

		return arrMetricConfig;
	}
}
