/*
 * Reads the display and validation settings for one form field from a JSON object: visibility,
 * editability, type, requirement, default, format, numeric bounds and a limit.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class FieldSettings {
	public boolean visible = false;
	public boolean edit = false;
	public String type = "";
	public boolean require = true;
	public boolean defaultValue = true;
	public String format = "";
	public int min = 0;
	public int max = 0;
	public int limit = 0;

    /**
     * Returns null for a null object. Missing keys give false, an empty string or 0, so require
     * and default become false when absent, even though a new instance starts them at true.
     */
    public static FieldSettings fromJson(JSONObject obj) 
    {
        FieldSettings settings = null;
        try 
        {
            if (obj == null) return settings;
            
            settings = new FieldSettings();
            settings.visible = obj.optBoolean("visible", false);
            settings.edit = obj.optBoolean("edit", false);
            settings.type = obj.optString("type", "");
            settings.require = obj.optBoolean("require", false);
            settings.defaultValue = obj.optBoolean("default", false);
            settings.format = obj.optString("format", "");
            settings.min = obj.optInt("min", 0);
            settings.max = obj.optInt("max", 0);
            settings.limit = obj.optInt("limit", 0);
        }
        catch (Exception e) {
        	Logger.logException(TAG, e);
        }
        return settings;
    }
    
    private static final String TAG = "bh";
}
