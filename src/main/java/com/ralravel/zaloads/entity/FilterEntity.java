/*
 * Builds FilterEntity items, each a selectable entry with display data and visibility flags, from
 * JSON and carries them through Parcels. fromJson maps one object; fromJsonArray and fromJsonMap
 * run it over an array, collecting results into a list or into a map keyed by id, and both mark
 * the entity from array slot 0 as selected. Defaults differ by path: the no-arg constructor sets
 * color "ffffff" and visible true, while fromJson falls back to "" and false for missing keys. The
 * Parcel constructor and writeToParcel share one field order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilterEntity implements Parcelable {
    private static final String TAG = FilterEntity.class.getSimpleName();

    public int id;
    public String name;
    public int index;
    public String avatar;
    public String color;
    public String desc;
    public String tag;
    public boolean visible;
    public boolean active;
    public boolean action;
    public boolean selected;
    public boolean cpaVisible;

    public FilterEntity() {
        this.id = 0;
        this.name = "";
        this.index = 0;
        this.avatar = "";
        this.color = "ffffff";
        this.desc = "";
        this.tag = "";
        this.visible = true;
        this.active = false;
        this.action = false;
        this.selected = false;
        this.cpaVisible = false;
    }

    /**
     * Leaves desc and tag null, unlike the no-arg constructor which sets them to "", and leaves
     * cpaVisible false.
     */
    public FilterEntity(int id, String name, int index, boolean visible, String avatar, String color, boolean selected) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.visible = visible;
        this.avatar = avatar;
        this.color = color;
        this.selected = selected;
        this.active = false;
        this.action = false;
    }

    /**
     * Booleans travel as single bytes, nonzero meaning true. The order here (selected before
     * active, action and cpaVisible) follows writeToParcel rather than the field declarations, and
     * both must change together.
     */
    protected FilterEntity(Parcel in) {
        id = in.readInt();
        name = in.readString();
        index = in.readInt();
        visible = in.readByte() != 0;
        avatar = in.readString();
        color = in.readString();
        desc = in.readString();
        tag = in.readString();
        selected = in.readByte() != 0;
        active = in.readByte() != 0;
        action = in.readByte() != 0;
        cpaVisible = in.readByte() != 0;
    }

    public static final Creator<FilterEntity> CREATOR = new Creator<FilterEntity>() {
        @Override
        public FilterEntity createFromParcel(Parcel in) {
            return new FilterEntity(in);
        }

        @Override
        public FilterEntity[] newArray(int size) {
            return new FilterEntity[size];
        }
    };

    /**
     * Never returns null: a null object yields a default entity with color "ffffff" and visible
     * true. Otherwise each absent key falls back to 0, "" or false, so a missing "visible" hides
     * the filter.
     */
    public static FilterEntity fromJson(JSONObject object) {
        FilterEntity filterEntity = null;

        try {
            filterEntity = new FilterEntity();
            if (object == null) {
                return filterEntity;
            }
            
            filterEntity.id = object.optInt("id");
            filterEntity.name = object.optString("name", "");
            filterEntity.index = object.optInt("index");
            filterEntity.color = object.optString("color", "");
            filterEntity.avatar = object.optString("avatar", "");
            filterEntity.desc = object.optString("desc", "");
            filterEntity.tag = object.optString("tag", "");
            filterEntity.visible = object.optBoolean("visible", false);
            filterEntity.active = object.optBoolean("active", false);
            filterEntity.action = object.optBoolean("action", false);
            // The JSON key here is "cpa_visible", with an underscore, unlike the other plain
            // lowercase keys.
            filterEntity.cpaVisible = object.optBoolean("cpa_visible", false);
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return filterEntity;
    }

    /**
     * Returns an empty list for a null or empty array. Because fromJson never returns null, every
     * slot produces an entry, and a slot that is not an object becomes a default entity.
     */
    public static ArrayList<FilterEntity> fromJsonArray(JSONArray arr) {
        ArrayList<FilterEntity> filterAdResult = null;

        try {
            filterAdResult = new ArrayList<>();
            
            if (arr == null || arr.length() == 0) {
                return filterAdResult;
            }
            
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonFilter = arr.optJSONObject(i);
                FilterEntity filterEntity = FilterEntity.fromJson(jsonFilter);
                if (filterEntity != null) {
                    filterAdResult.add(filterEntity);

                    // Only the entity from index 0 is marked selected; it is the same object
                    // already added, so the list holds it in its selected state.
                    if (i == 0) {
                        filterEntity.selected = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return filterAdResult;
    }

    /**
     * Entities are keyed by id, so a later slot with a repeated id replaces the earlier one. For
     * ids [3, 5, 3] the map ends with 3 mapped to the third entity and 5 to the second, and the
     * selected slot-0 entity is no longer in the map.
     */
    public static HashMap<Integer, FilterEntity> fromJsonMap(JSONArray arr) {
        HashMap<Integer, FilterEntity> filterAdResult = null;

        try {
            filterAdResult = new HashMap<>();

            if (arr == null || arr.length() == 0) {
                return filterAdResult;
            }

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonFilter = arr.optJSONObject(i);
                FilterEntity filterEntity = FilterEntity.fromJson(jsonFilter);
                if (filterEntity != null) {
                    filterAdResult.put(filterEntity.id, filterEntity);
                    if (i == 0) {
                        filterEntity.selected = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return filterAdResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor, with each boolean stored as a 1 or 0
        // byte.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(index);
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeString(avatar);
        parcel.writeString(color);
        parcel.writeString(desc);
        parcel.writeString(tag);
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeByte((byte) (action ? 1 : 0));
        parcel.writeByte((byte) (cpaVisible ? 1 : 0));
    }
}
