/*
 * Parses a named duration with integer unit and duration values, either one object at a time or
 * from an array. Missing keys fall back to an empty name and zeros.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class DurationUnit {

    private static final String logTag = "az";

    public String name;
    public int unit;
    public int duration;

    public DurationUnit() {
        name = "";
        unit = 0;
        duration = 0;
    }

    /**
     * Returns null for a null input.
     */
    public static DurationUnit fromJson(JSONObject json) {
        DurationUnit res = null;
        try {
            if (json != null) {
                res = new DurationUnit();
                res.name = json.optString("name", "");
                res.unit = json.optInt("unit", 0);
                res.duration = json.optInt("duration", 0);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }

    /**
     * A null or empty array yields null, not an empty list. Elements that are not objects come
     * back as null from optJSONObject, so fromJson returns null and they are skipped. For example,
     * an array of one object and the number 5 gives a one-item list.
     */
    public static ArrayList<DurationUnit> fromJsonArray(JSONArray jsonDurationUnits) {
        ArrayList<DurationUnit> durations = null;
        try {
            if (jsonDurationUnits != null && jsonDurationUnits.length() > 0) {
                durations = new ArrayList<>();

                for (int i = 0; i < jsonDurationUnits.length(); i++) {
                    JSONObject jsonDurationUnit = jsonDurationUnits.optJSONObject(i);

                    DurationUnit duration = DurationUnit.fromJson(jsonDurationUnit);
                    if (duration != null) {
                        durations.add(duration);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return durations;
    }
}
