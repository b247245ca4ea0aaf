/*
 * Describes a phone input: whether it shows, its type, min and max integer bounds, and a CtaDepend
 * parsed from a nested "depend" object.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class PhoneConfig {
    private static final String logTag = "at";
    
    public boolean visible;
    public String type;
    public int min;
    public int max;
    public CtaDepend depend;
    
    public PhoneConfig() {
        visible = true;
        type = "";
        min = 0;
        max = 0;
        depend = new CtaDepend();
    }

    public static PhoneConfig fromJson(JSONObject json) {
        PhoneConfig res = null;
        try {
            if (json != null) {
                res = new PhoneConfig();

                // A missing "visible" key gives false here, while the constructor defaults to
                // true, so a parsed config is hidden unless the JSON says otherwise.
                res.visible = json.optBoolean("visible", false);
                res.type = json.optString("type", "");
                res.min = json.optInt("min", 0);
                res.max = json.optInt("max", 0);
                JSONObject jsonDepend = json.optJSONObject("depend");
                if (jsonDepend != null) {
                    // Without a "depend" object, the constructor's empty CtaDepend stays.
                    res.depend = CtaDepend.fromJson(jsonDepend);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }
}
