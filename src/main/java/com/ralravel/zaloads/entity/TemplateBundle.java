/*
 * Describes a versioned set of template resources as four string lists: config, html, css and img.
 * fromJson accepts input only when the version is positive and every list keeps at least one
 * non-blank entry. toJson writes the version and the four lists back under the same keys.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class TemplateBundle {
	public int version;
	public ArrayList<String> config;
	public ArrayList<String> html;
	public ArrayList<String> css;
	public ArrayList<String> img;

	/**
	 * Returns null unless every check passes. The lists are read in turn, and a missing or empty
	 * array stops parsing at once. Blank or whitespace-only entries are dropped, so config [" "]
	 * makes the result null even though the array is not empty.
	 */
	public static TemplateBundle fromJson(JSONObject obj) 
	{
		TemplateBundle item = null;
		
		try {
			if (obj == null) return item;
			 
			int ver = obj.optInt("version", 0);
			JSONArray config = obj.optJSONArray("config");
			if (config == null || config.length() == 0) return item;
			
			ArrayList<String> cfg = new ArrayList<String>();
			for (int i = 0; i < config.length(); i++) 
			{
				String s = config.optString(i);
				if (s != null && s.trim().length() != 0) {
					cfg.add(s);
				}
			}
			
			JSONArray html = obj.optJSONArray("html");
			if (html == null || html.length() == 0) return item;
			
			ArrayList<String> h = new ArrayList<String>();
			for (int i = 0; i < html.length(); i++) 
			{
				String s = html.optString(i);
				if (s != null && s.trim().length() != 0) {
					h.add(s);
				}
			}
			
			JSONArray css = obj.optJSONArray("css");
			if (css == null || css.length() == 0) return item;
			
			ArrayList<String> c = new ArrayList<String>();
			for (int i = 0; i < css.length(); i++) 
			{
				String s = css.optString(i);
				if (s != null && s.trim().length() != 0) {
					c.add(s);
				}
			}
			
			JSONArray img = obj.optJSONArray("img");
			if (img == null || img.length() == 0) return item;
			
			ArrayList<String> im = new ArrayList<String>();
			for (int i = 0; i < img.length(); i++) 
			{
				String s = img.optString(i);
				if (s != null && s.trim().length() != 0) {
					im.add(s);
				}
			}
			
			// The version is checked only here, after all four arrays are read, so version 0 with
			// full lists still gives null.
			if (ver <= 0 || cfg.size() == 0 || h.size() == 0 || c.size() == 0 || im.size() == 0) return item;
			
			item = new TemplateBundle();
			item.version = ver;
			item.config = cfg;
			item.html = h;
			item.css = c;
			item.img = im;
		}
		catch (Exception e) {
		    Logger.logException(TAG, "deserialize", e);
		}
		return item;
	}

    /**
     * Expects all four lists to be set, as they are on any bundle from fromJson. If one is null,
     * the exception goes to Logger and the returned object lacks that key and those after it.
     */
    public JSONObject toJson() 
    {
        JSONObject obj = null;
        try
        {
            obj = new JSONObject();
            obj.put("version", this.version);
            
            JSONArray array = new JSONArray();
            for(String s : this.config) {
                array.put(s);
            }
            obj.put("config", array);
            
            array = new JSONArray();
            for(String s : this.html) {
                array.put(s);
            }
            obj.put("html", array);
            
            array = new JSONArray();
            for(String s : this.css) {
                array.put(s);
            }
            obj.put("css", array);
            
            array = new JSONArray();
            for(String s : this.img) {
                array.put(s);
            }
            obj.put("img", array);
        }
        catch(Exception e) {
            Logger.logException(TAG, "serialize", e);
        }
        return obj;
    }
    
    private static final String TAG = "e";
}
