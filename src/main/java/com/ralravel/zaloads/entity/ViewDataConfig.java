/*
 * Reads a visibility flag and a map of id-name entries from a JSON object; the flag defaults to
 * true.
 */
package com.ralravel.zaloads.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class ViewDataConfig {
	public boolean visible = true;
	public HashMap<Integer, IdNameEntry> items;
	
	public ViewDataConfig()
	{
		this.visible = true;
		items = new HashMap<Integer, IdNameEntry>();
	}
	
    /**
     * Returns null for a null object. When data is missing or not an array, items stays the empty
     * map from the constructor; otherwise it is replaced by the result of IdNameEntry.parseMap.
     */
    public static ViewDataConfig fromJson(JSONObject obj) 
    {
        ViewDataConfig config = null;
        try 
        {
            if (obj == null) return config;
            
            config = new ViewDataConfig();
            config.visible = obj.optBoolean("visible", true);
            
            JSONArray array = obj.optJSONArray("data");
            if (array == null) return config;
            
            config.items = IdNameEntry.parseMap(array);
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return config;
    }
    
    public static final String TAG = "d";
}
