/*
 * Maps a JSON object with visible, require, type and data keys to an OaEntity and carries it
 * through Parcels, with the Parcel constructor and writeToParcel sharing one field order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONObject;

public class OaEntity implements Parcelable {
    private static final String TAG = OaEntity.class.getSimpleName();

    public boolean visible;
    public boolean required;
    public String type;
    public String data;

    /**
     * Both flags start true, the same fallbacks fromJson uses for missing keys.
     */
    public OaEntity() {
        this.visible = true;
        this.required = true;
        this.type = "";

        this.data = "";
    }

    protected OaEntity(Parcel in) {
        visible = in.readByte() != 0;
        required = in.readByte() != 0;
        type = in.readString();
        data = in.readString();
    }

    public static final Creator<OaEntity> CREATOR = new Creator<OaEntity>() {
        @Override
        public OaEntity createFromParcel(Parcel in) {
            return new OaEntity(in);
        }

        @Override
        public OaEntity[] newArray(int size) {
            return new OaEntity[size];
        }
    };

    /**
     * Returns null for a null object; missing strings fall back to "".
     */
    public static OaEntity fromJson(JSONObject object) {
        OaEntity result = null;

        try {
            if (object == null) {
                return result;
            }

            result = new OaEntity();
            result.visible = object.optBoolean("visible", true);
            // The JSON key is "require", without a trailing d, yet it fills the required field.
            result.required = object.optBoolean("require", true);
            result.type = object.optString("type", "");
            result.data = object.optString("data", "");
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return result;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each flag is one byte, 1 or 0, read back in the same order by the Parcel constructor.
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte((byte) (required ? 1 : 0));
        parcel.writeString(type);
        parcel.writeString(data);
    }
}
