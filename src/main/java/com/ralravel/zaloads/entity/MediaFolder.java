/*
 * Uses the same capitalised JSON shape as MediaFile, but keeps zaloId as a string and total as an
 * int. fromJson, fromJsonArray and toJson convert between that shape and this object, and toJson
 * writes the same four keys that fromJson reads.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class MediaFolder {

    private static final String logTag = "av";

    public String path;
    public String name;
    public int total;
    public String zaloId;

    public MediaFolder() {
        path = "";
        name = "";
        total = 0;
        zaloId = "";
    }

    public static MediaFolder fromJson(JSONObject json) {
        MediaFolder res = null;
        try {
            if (json != null) {
                res = new MediaFolder();

                res.path = json.optString("Path", "");
                res.name = json.optString("Name", "");
                res.total = json.optInt("Total", 0);
                // ZaloId is read as a string, so a numeric value in the JSON arrives as its text
                // form; a missing key gives an empty string.
                res.zaloId = json.optString("ZaloId", "");
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }

    public static ArrayList<MediaFolder> fromJsonArray(JSONArray jsonMediaFolders) {
        ArrayList<MediaFolder> folders = null;
        try {
            // Null or empty input returns null, and non-object elements are skipped.
            if (jsonMediaFolders != null && jsonMediaFolders.length() != 0) {
                folders = new ArrayList<>();

                for (int i = 0; i < jsonMediaFolders.length(); i++) {
                    MediaFolder folder = fromJson(jsonMediaFolders.optJSONObject(i));

                    if (folder != null) {
                        folders.add(folder);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return folders;
    }

    public JSONObject toJson() {
        JSONObject res = null;
        try {
            res = new JSONObject();

            res.put("Path", path);
            res.put("Name", name);
            res.put("Total", total);
            res.put("ZaloId", zaloId);
        } catch (Exception e) {
            // On failure the partly filled object is still returned.
            Logger.error(logTag, "to json", e);
        }
        return res;
    }
}
