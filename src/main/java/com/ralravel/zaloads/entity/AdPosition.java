/*
 * Parses ad position entries from a JSON array into a map keyed by each entry's position number.
 * fromJsonArray calls fromJson once per element and keeps only the entries it could build.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AdPosition {
    public int position;
    public String name;
    public String title;
    public String avatar;
    public String unit;
    public String perUnit;
    public int index;
    public boolean visible;
    
    /**
     * Returns null for a null object. Missing keys give 0, an empty string or false, and the JSON
     * key per_unit fills perUnit.
     */
    public static AdPosition fromJson(JSONObject obj) 
    {
        AdPosition position = null;
        try 
        {
            if (obj == null) return position;
            
            position = new AdPosition();
            position.position = obj.optInt("position");
            position.name = obj.optString("name");
            position.title = obj.optString("title");
            position.avatar = obj.optString("avatar");
            position.unit = obj.optString("unit");
            position.perUnit = obj.optString("per_unit");
            position.index = obj.optInt("index");
            position.visible = obj.optBoolean("visible");
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return position;
    }
    
    /**
     * Returns null, not an empty map, for a null or empty array. Elements that are not JSON
     * objects reach fromJson as null and are skipped. When two entries share a position, the later
     * one is kept: positions 1, 2, 1 give a map of size 2 that holds the third entry under 1.
     */
    public static HashMap<Integer, AdPosition> fromJsonArray(JSONArray arr)
    {
        HashMap<Integer, AdPosition> items = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            items = new HashMap<Integer, AdPosition>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                AdPosition position = fromJson(obj);
                if (position == null) continue;
                items.put(position.position, position);
            }
        }
        catch (Exception e) {
            Logger.logException(AdPosition.TAG, e);
        }
        return items;
    }
    
    private static final String TAG = "k";
}
