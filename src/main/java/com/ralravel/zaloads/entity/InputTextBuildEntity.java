/*
 * Holds five settings (visible, type, min, max and regular) read from lowercase JSON keys and
 * passed between components as a Parcelable, with the Parcel constructor and writeToParcel sharing
 * one field order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONObject;

public class InputTextBuildEntity implements Parcelable {
    private static final String TAG = InputTextBuildEntity.class.getSimpleName();

    public boolean visible;
    public String type;
    public int min;
    public long max;
    public String regular;

    public InputTextBuildEntity() {
        this.visible = false;
        this.type = "";
        this.min = 0;
        this.max = 0;
        this.regular = "";
    }

    /**
     * Order must match writeToParcel; min travels as an int and max as a long, so swapping their
     * read calls would misread both.
     */
    protected InputTextBuildEntity(Parcel in) {
        visible = in.readByte() != 0;
        type = in.readString();
        min = in.readInt();
        max = in.readLong();
        regular = in.readString();
    }

    public static final Creator<InputTextBuildEntity> CREATOR = new Creator<InputTextBuildEntity>() {
        @Override
        public InputTextBuildEntity createFromParcel(Parcel in) {
            return new InputTextBuildEntity(in);
        }

        @Override
        public InputTextBuildEntity[] newArray(int size) {
            return new InputTextBuildEntity[size];
        }
    };

    /**
     * Returns null for a null object; otherwise missing keys fall back to false, "" or 0, the same
     * values the no-arg constructor sets.
     */
    public static InputTextBuildEntity fromJson(JSONObject object) {
        InputTextBuildEntity inText = null;

        try {
            if (object == null) {
                return inText;
            }

            inText = new InputTextBuildEntity();

            inText.visible = object.optBoolean("visible", false);
            inText.type = object.optString("type", "");
            inText.min = object.optInt("min", 0);
            inText.max = object.optLong("max", 0);
            inText.regular = object.optString("regular", "");

        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return inText;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeString(type);
        parcel.writeInt(min);
        parcel.writeLong(max);
        parcel.writeString(regular);
    }
}
