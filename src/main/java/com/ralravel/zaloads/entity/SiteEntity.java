/*
 * Holds a site id with its list of zone ids. fromJson reads them from JSON keyed by Site and
 * Zones, toJson writes them back to the same keys, and a Parcel carries them. fromJsonArray builds
 * a list of sites by calling fromJson on each array element.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntity implements Parcelable {
    private static final String TAG = SiteEntity.class.getSimpleName();

    public int siteId = 0;
    /**
     * Starts as an empty list, so fromJson can append to it and toJson always has a list to write.
     */
    public ArrayList<Integer> zoneIds = new ArrayList<>();

    // region >>>>>>>>>>>>>>> FACTORY <<<<<<<<<<<<<<<<<<<

    public static SiteEntity fromJson(JSONObject json) {
        SiteEntity obj = null;
        try {
            if (json != null) {
                obj = new SiteEntity();

                obj.siteId = json.optInt("Site", 0);
                JSONArray j = json.optJSONArray("Zones");
                // A missing or empty Zones array leaves zoneIds empty.
                if (j != null && j.length() != 0) {
                    for (int i = 0; i < j.length(); i++) {
                        // optInt coerces numeric strings and gives 0 for anything else, so [5,
                        // "7", "x"] becomes [5, 7, 0].
                        obj.zoneIds.add(j.optInt(i));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
        return obj;
    }

    public static ArrayList<SiteEntity> fromJsonArray(JSONArray json) {
        ArrayList<SiteEntity> listObj = null;
        try {
            // A null or empty array gives null rather than an empty list, and elements that are
            // not objects are skipped.
            if (json == null || json.length() == 0) return null;

            listObj = new ArrayList<>();
            SiteEntity m;
            for (int i = 0; i < json.length(); i++) {
                m = fromJson(json.optJSONObject(i));
                if (m != null) listObj.add(m);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
        return listObj;
    }
    //endregion

    public SiteEntity() {
    }

    public JSONObject toJson() {
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("Site", siteId);

            JSONArray arr = new JSONArray();
            for (int i = 0; i < zoneIds.size(); i++) {
                arr.put(zoneIds.get(i));
            }

            // Zones is always written, as [] when the list is empty.
            json.put("Zones", arr);
        } catch (Exception ex) {
            Logger.logError(TAG, "to json", ex);
        }

        return json;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.siteId);
        dest.writeList(this.zoneIds);
    }

    protected SiteEntity(Parcel in) {
        this.siteId = in.readInt();
        this.zoneIds = new ArrayList<Integer>();
        // readList appends into the list it is given, which is why a fresh list is assigned first;
        // Integer's class loader resolves the boxed values.
        in.readList(this.zoneIds, Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<SiteEntity> CREATOR = new Parcelable.Creator<SiteEntity>() {
        @Override
        public SiteEntity createFromParcel(Parcel source) {
            return new SiteEntity(source);
        }

        @Override
        public SiteEntity[] newArray(int size) {
            return new SiteEntity[size];
        }
    };
}
