/*
 * Parses the limit_kind array into a list of single-entry maps, each mapping a group id to that
 * group's list of LimitKindItem entries. fromJson hands the array to parseLimitKinds, which calls
 * parseLimitKind for each element, and that uses LimitKindItem.parseItemList for the group's data.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class LimitKindConfig {
	/**
	 * Each map holds one key, so the list follows the JSON array's order and a repeated id appears
	 * as a separate map.
	 */
	public ArrayList<HashMap<Integer, ArrayList<LimitKindItem>>> limitKinds;
	
	public LimitKindConfig()
	{
		this.limitKinds = new ArrayList<HashMap<Integer, ArrayList<LimitKindItem>>>();
	}
	
    /**
     * Returns null for a null object. A missing or empty limit_kind leaves the empty list from the
     * constructor.
     */
    public static LimitKindConfig fromJson(JSONObject obj) 
    {
        LimitKindConfig item = null;
        try
        {
            if (obj == null) return item;
            
            item = new LimitKindConfig();
            
            JSONArray dataArray = obj.optJSONArray("limit_kind");
            if (dataArray == null || dataArray.length() == 0) return item;
            
            item.limitKinds = parseLimitKinds(dataArray);
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return item;
    }
    
    /**
     * Returns null for a null or empty array, and skips elements that are not objects or have no
     * data.
     */
    public static ArrayList<HashMap<Integer, ArrayList<LimitKindItem>>> parseLimitKinds(JSONArray arr)
    {
        ArrayList<HashMap<Integer, ArrayList<LimitKindItem>>> lstItems = null;
        try {
            if (arr == null || arr.length() == 0) return null;
            lstItems = new ArrayList<HashMap<Integer, ArrayList<LimitKindItem>>>();
            
            for (int i = 0; i < arr.length(); i++) 
            {
                JSONObject obj = arr.optJSONObject(i);
                HashMap<Integer, ArrayList<LimitKindItem>> item = parseLimitKind(obj);
                if (item == null) continue;
                lstItems.add(item);
            }
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return lstItems;
    }
    
    /**
     * Returns null when the object is null or its data array is missing or empty. Otherwise the
     * map's only key is the group id, or 0 when id is absent. For example, {id: 3, data: [{id:
     * 1}]} gives {3: [item 1]}.
     */
    public static HashMap<Integer, ArrayList<LimitKindItem>> parseLimitKind(JSONObject obj) 
    {
        HashMap<Integer, ArrayList<LimitKindItem>> item = null;
        try
        {
            if (obj == null) return item;
            
            JSONArray dataArray = obj.optJSONArray("data");
            if (dataArray == null || dataArray.length() == 0) return item;
            ArrayList<LimitKindItem> data = LimitKindItem.parseItemList(dataArray);
            
            item = new HashMap<Integer, ArrayList<LimitKindItem>>();
            item.put(obj.optInt("id", 0), data);
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return item;
    }
    
    private static final String TAG = "f";
}
