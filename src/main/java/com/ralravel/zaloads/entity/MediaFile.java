/*
 * Carries a file's path, name, total and numeric id between two JSON shapes. fromJson and toJson
 * use the capitalised keys "Path", "Name", "Total" and "ZaloId". fromFileJson reads "fileUrl",
 * "name", "lineNumber" and "zaloId" into the same fields. A record read with fromFileJson and
 * written with toJson therefore comes out in the form fromJson reads.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class MediaFile {

    private static final String logTag = "aw";

    public String path;
    public String name;
    public long total;
    public long zaloId;

    public MediaFile() {
        path = "";
        name = "";
        total = 0;
        zaloId = 0;
    }

    public static MediaFile fromJson(JSONObject json) {
        MediaFile res = null;
        try {
            if (json != null) {
                res = new MediaFile();

                res.path = json.optString("Path", "");
                res.name = json.optString("Name", "");
                res.total = json.optInt("Total", 0);
                res.zaloId = json.optLong("ZaloId", 0);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }

    /**
     * Null or empty input gives null rather than an empty list. Elements that are not objects are
     * skipped because fromJson returns null for them.
     */
    public static ArrayList<MediaFile> fromJsonArray(JSONArray jsonMediaFolders) {
        ArrayList<MediaFile> files = null;
        try {
            if (jsonMediaFolders != null && jsonMediaFolders.length() != 0) {
                files = new ArrayList<>();
                
                for (int i = 0; i < jsonMediaFolders.length(); i++) {
                    MediaFile folder = fromJson(jsonMediaFolders.optJSONObject(i));

                    if (folder != null) {
                        files.add(folder);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return files;
    }
    
    /**
     * lineNumber fills total and fileUrl fills path. Missing keys give empty strings and zeros, as
     * in fromJson.
     */
    public static MediaFile fromFileJson(JSONObject json) {
        MediaFile res = null;
        try {
            if (json != null) {
                res = new MediaFile();

                res.path = json.optString("fileUrl", "");
                res.name = json.optString("name", "");
                res.total = json.optInt("lineNumber", 0);
                res.zaloId = json.optLong("zaloId", 0);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }
    
    /**
     * "Name" is written from name. A round trip through fromJson keeps path, name, total
     * and zaloId.
     */
    public JSONObject toJson() {
        // If a put throws, the error is logged and the object is returned with the keys written so
        // far.
        JSONObject res = null;
        try {
            res = new JSONObject();

            res.put("Path", path);
            res.put("Name", name);
            res.put("Total", total);
            res.put("ZaloId", zaloId);
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }
}
