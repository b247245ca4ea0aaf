/*
 * Maps a province record between its JSON form, keyed by Id and Name, and two string fields, and
 * carries it across a Parcel. fromJsonArray builds a list by running fromJson on each array
 * element. toJson writes back the same two keys, so its output parses again with fromJson.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvinceEntity implements Parcelable {     // city
    private static final String TAG = ProvinceEntity.class.getSimpleName();


    //region MEMBER
    public String provinceId = "";
    public String provinceName = "";
    //endregion

    //region >>>>>>>>>>>>>>> FACTORY <<<<<<<<<<<<<<<<<<<
    public static ProvinceEntity fromJson(JSONObject json) {
        // Returns null only for a null object; a missing Id or Name becomes an empty string.
        ProvinceEntity obj = null;
        try {
            if (json != null) {
                obj = new ProvinceEntity();

                obj.provinceId = json.optString("Id", "");
                obj.provinceName = json.optString("Name", "");
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
        return obj;
    }

    public static ArrayList<ProvinceEntity> fromJsonArray(JSONArray json) {
        ArrayList<ProvinceEntity> listObj = null;
        try {
            // A null or empty array gives null, not an empty list, so callers must check for null.
            if (json == null || json.length() == 0) return null;

            listObj = new ArrayList<>();
            ProvinceEntity m;
            for (int i = 0; i < json.length(); i++) {
                // optJSONObject yields null for an element that is not an object, and fromJson
                // then returns null, so such elements are skipped. For example, [{}, 5] gives one
                // province with empty fields.
                m = fromJson(json.optJSONObject(i));
                if (m != null) listObj.add(m);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
        return listObj;
    }
    //endregion

    public ProvinceEntity() {
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("Id", provinceId);
            json.put("Name", provinceName);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }

        return json;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the order the Parcel constructor reads.
        dest.writeString(this.provinceId);
        dest.writeString(this.provinceName);
    }

    protected ProvinceEntity(Parcel in) {
        this.provinceId = in.readString();
        this.provinceName = in.readString();
    }

    public static final Parcelable.Creator<ProvinceEntity> CREATOR = new Parcelable.Creator<ProvinceEntity>() {
        @Override
        public ProvinceEntity createFromParcel(Parcel source) {
            return new ProvinceEntity(source);
        }

        @Override
        public ProvinceEntity[] newArray(int size) {
            return new ProvinceEntity[size];
        }
    };
}
