/*
 * Holds an integer from/to pair, reads it from JSON with either capitalised keys (From, To) or
 * lower-case keys (from, to), each with a list variant, and writes it back with the capitalised
 * keys only. Missing keys become 0, and no reader checks that from is not greater than to. The
 * pair passes through a Parcel as two ints, read by the protected constructor in the order
 * writeToParcel writes them.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AgeRangeEntity implements Parcelable {

    private static final String TAG = AgeRangeEntity.class.getSimpleName();

    public int from;
    public int to;

    public AgeRangeEntity() {
        from = 0;
        to = 0;
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected AgeRangeEntity(Parcel in) {
        // from is read before to, matching writeToParcel.
        from = in.readInt();
        to = in.readInt();
    }

    public static final Creator<AgeRangeEntity> CREATOR = new Creator<AgeRangeEntity>() {
        @Override
        public AgeRangeEntity createFromParcel(Parcel in) {
            return new AgeRangeEntity(in);
        }

        @Override
        public AgeRangeEntity[] newArray(int size) {
            return new AgeRangeEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static AgeRangeEntity fromJson(JSONObject oJson) {
        // Returns null only for null input; {"From":18} gives 18 to 0.
        AgeRangeEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AgeRangeEntity();

                oEntity.from = oJson.optInt("From", 0);
                oEntity.to = oJson.optInt("To", 0);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    public static ArrayList<AgeRangeEntity> listFromJson(JSONArray kJson) {
        // Returns null for a null or empty array; elements that are not objects make fromJson
        // return null and are skipped, so the list can be shorter than the array.
        ArrayList<AgeRangeEntity> vList = null;
        try {
            if (kJson == null || kJson.length() == 0) return vList;
            vList = new ArrayList<>();
            for (int i = 0; i < kJson.length(); i++) {
                AgeRangeEntity oEntity = AgeRangeEntity.fromJson(kJson.optJSONObject(i));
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
     * Same as fromJson except for the key case; JSON keys are case-sensitive, so an object with
     * "From" and "To" read here gives 0 to 0.
     */
    public static AgeRangeEntity fromLowerCaseJson(JSONObject oJson) {
        AgeRangeEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AgeRangeEntity();

                oEntity.from = oJson.optInt("from", 0);
                oEntity.to = oJson.optInt("to", 0);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    /**
     * Same null and skipping rules as listFromJson, using the lower-case reader.
     */
    public static ArrayList<AgeRangeEntity> listFromLowerCaseJson(JSONArray kJson) {
        ArrayList<AgeRangeEntity> vList = null;
        try {
            if (kJson == null || kJson.length() == 0) return vList;
            vList = new ArrayList<>();
            for (int i = 0; i < kJson.length(); i++) {
                AgeRangeEntity oEntity = AgeRangeEntity.fromLowerCaseJson(kJson.optJSONObject(i));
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
     * Uses the capitalised keys, so the output reads back through fromJson but gives 0 to 0
     * through fromLowerCaseJson.
     */
    public JSONObject toJson() {
        JSONObject oJson = null;
        try {
            oJson = new JSONObject();
            oJson.put("From", from);
            oJson.put("To", to);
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
        // Order must match the Parcel constructor.
        dest.writeInt(from);
        dest.writeInt(to);
    }
}
