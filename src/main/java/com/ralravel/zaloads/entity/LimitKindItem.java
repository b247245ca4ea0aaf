/*
 * Turns a JSON array of id, name and visible entries into one of three shapes: a map by id, a map
 * of id to visibility, or a list in array order. All three are built from the same private
 * parseItem. LimitKindConfig uses the list form for each group's data.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class LimitKindItem {
    public int id;
    public String name;
    public boolean visible;
    
    public LimitKindItem()
    {
        this.id = 0;
        this.name = "";
        this.visible = false;
    }
    
    /**
     * Returns null only for a null object, which is how the three callers skip array elements that
     * are not objects. Missing keys give 0, an empty string and false.
     */
    private static LimitKindItem parseItem(JSONObject obj)
    {
        LimitKindItem item = null;
        try {
            if (obj == null) return item;
            
            item = new LimitKindItem();
            item.id = obj.optInt("id", 0);
            item.name = obj.optString("name", "");
            item.visible = obj.optBoolean("visible", false);
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return item;
    }
    
    /**
     * Returns null for a null or empty array. A repeated id overwrites the earlier item, so ids 4,
     * 4 give one entry holding the second.
     */
    public static HashMap<Integer, LimitKindItem> parseItemMap(JSONArray arr)
    {
        HashMap<Integer, LimitKindItem> items = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            items = new HashMap<Integer, LimitKindItem>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                LimitKindItem item = parseItem(obj);
                if (item == null) continue;
                items.put(item.id, item);
            }
        }
        catch (Exception e) {
            Logger.logException(LimitKindItem.TAG, e);
        }
        return items;
    }
    
    /**
     * Follows the same rules as parseItemMap but keeps only the flag. An entry without visible
     * maps to false, so [{id: 2}] gives {2: false}.
     */
    public static HashMap<Integer, Boolean> parseVisibilityMap(JSONArray arr)
    {
        HashMap<Integer, Boolean> items = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            items = new HashMap<Integer, Boolean>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                LimitKindItem item = parseItem(obj);
                if (item == null) continue;
                items.put(item.id, item.visible);
            }
        }
        catch (Exception e) {
            Logger.logException(LimitKindItem.TAG, e);
        }
        return items;
    }
    
    /**
     * Keeps every parsed item in array order, duplicates included. A non-empty array whose
     * elements are all non-objects gives an empty list, not null.
     */
    public static ArrayList<LimitKindItem> parseItemList(JSONArray arr)
    {
        ArrayList<LimitKindItem> items = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            items = new ArrayList<LimitKindItem>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                LimitKindItem item = parseItem(obj);
                if (item == null) continue;
                items.add(item);
            }
        }
        catch (Exception e) {
            Logger.logException(LimitKindItem.TAG, e);
        }
        return items;
    }
    
    private static final String TAG = "g";
}
