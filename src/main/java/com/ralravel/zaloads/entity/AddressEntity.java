/*
 * Holds one address or place as a name, an optional place id, a coordinate pair and a radius, and
 * converts it from three JSON shapes, to one JSON shape and through a Parcel. fromJson reads the
 * capitalised keys that toJson writes, fromPlaceJson reads a place_id and description pair, and
 * fromGeometryJson reads only the lat and lng nested under geometry.location. Each reader fills
 * only its own fields and leaves the rest at the constructor defaults. The list readers wrap the
 * single readers, and the Parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AddressEntity implements Parcelable {

    private static final String TAG = AddressEntity.class.getSimpleName();

    public String placeId;
    public String name;
    public double latitude;
    public double longitude;
    public double radius;

    /**
     * Defaults are empty strings and zero numbers, so a reader that fills only some fields still
     * leaves no null strings behind.
     */
    public AddressEntity() {
        placeId = "";
        name = "";
        latitude = 0;
        longitude = 0;
        radius = 0;
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected AddressEntity(Parcel in) {
        // Two strings then three doubles, in the same order writeToParcel writes them; reordering
        // either side shifts every later value.
        placeId = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
    }

    public static final Creator<AddressEntity> CREATOR = new Creator<AddressEntity>() {
        @Override
        public AddressEntity createFromParcel(Parcel in) {
            return new AddressEntity(in);
        }

        @Override
        public AddressEntity[] newArray(int size) {
            return new AddressEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static AddressEntity fromJson(JSONObject oJson) {
        // Returns null only for null input; missing keys fall back to "" or 0, so {"Name":"Home"}
        // gives name "Home" at 0,0 with radius 0. placeId is not read and stays "".
        AddressEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AddressEntity();

                oEntity.name = oJson.optString("Name", "");
                oEntity.latitude = oJson.optDouble("Latitude", 0);
                oEntity.longitude = oJson.optDouble("Longitude", 0);
                oEntity.radius = oJson.optDouble("Radius", 0);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    public static ArrayList<AddressEntity> listFromJson(JSONArray kJson) {
        // Returns null, not an empty list, for a null or empty array; elements that are not
        // objects come back null from optJSONObject, make fromJson return null and are skipped, so
        // [{"Name":"A"}, 5] gives a one-entry list.
        ArrayList<AddressEntity> vList = null;
        try {
            if (kJson == null || kJson.length() == 0) return vList;
            vList = new ArrayList<>();
            for (int i = 0; i < kJson.length(); i++) {
                AddressEntity oEntity = AddressEntity.fromJson(kJson.optJSONObject(i));
                if (oEntity != null) {
                    vList.add(oEntity);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return vList;
    }

    /**
     * Only placeId and name are filled here; latitude, longitude and radius stay 0.
     */
    public static AddressEntity fromPlaceJson(JSONObject oJson) {
        AddressEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AddressEntity();

                oEntity.placeId = oJson.optString("place_id", "");
                oEntity.name = oJson.optString("description", "");
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    public static ArrayList<AddressEntity> listFromPlaceJson(JSONArray kJson) {
        ArrayList<AddressEntity> vList = null;
        try {
            // Same rule as listFromJson: null for a null or empty array, non-object elements
            // skipped.
            if (kJson == null || kJson.length() == 0) return vList;
            vList = new ArrayList<>();
            for (int i = 0; i < kJson.length(); i++) {
                AddressEntity oEntity = AddressEntity.fromPlaceJson(kJson.optJSONObject(i));
                if (oEntity != null) {
                    vList.add(oEntity);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return vList;
    }

    /**
     * A missing geometry or location object still yields an entity at 0,0 rather than null;
     * {"geometry":{"location":{"lat":10.7,"lng":106.6}}} gives latitude 10.7, longitude 106.6 and
     * an empty name.
     */
    public static AddressEntity fromGeometryJson(JSONObject oJson) {
        AddressEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AddressEntity();

                JSONObject oGeometry = oJson.optJSONObject("geometry");
                if (oGeometry != null) {
                    JSONObject oLocation = oGeometry.optJSONObject("location");
                    if (oLocation != null) {
                        oEntity.latitude = oLocation.optDouble("lat", 0);
                        oEntity.longitude = oLocation.optDouble("lng", 0);
                    }
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    /**
     * Writes the same four keys fromJson reads, so toJson followed by fromJson keeps name,
     * coordinates and radius but not placeId. If a put throws, for example on a NaN or infinite
     * double, the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject oJson = null;
        try {
            oJson = new JSONObject();
            oJson.put("Name", name);
            oJson.put("Latitude", latitude);
            oJson.put("Longitude", longitude);
            oJson.put("Radius", radius);
        } catch (Exception e) {
            Logger.logExceptionWithMessage(TAG, "to json", e);
        }
        return oJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor field for field.
        dest.writeString(placeId);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
    }
}
