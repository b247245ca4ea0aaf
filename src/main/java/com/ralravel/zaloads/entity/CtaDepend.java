/*
 * Holds a map from integer key to boolean, parsed from the "cta" array of a JSON object;
 * LimitKindItem.parseVisibilityMap does the conversion.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class CtaDepend {

    private static final String logTag = "au";

    public HashMap<Integer, Boolean> ctaMap;

    public CtaDepend() {
        ctaMap = new HashMap<>();
    }

    public static CtaDepend fromJson(JSONObject json) {
        CtaDepend res = null;
        try {

            if (json != null) {
                res = new CtaDepend();

                JSONArray jsonCtaItems = json.optJSONArray("cta");
                // A missing or empty array keeps the empty map from the constructor rather than
                // null.
                if (jsonCtaItems != null && jsonCtaItems.length() != 0) {
                    res.ctaMap = LimitKindItem.parseVisibilityMap(jsonCtaItems);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }
}
