/*
 * Holds one product setting: a visibility flag, a required flag, and type and data strings.
 * fromJson builds it from a JSON object, and writeToParcel with the Parcel constructor carries it
 * across a Parcel. Both flags default to true and both strings default to empty.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class ProductEntity implements Parcelable {
    private static final String TAG = ProductEntity.class.getSimpleName();

    public boolean visible = true;
    public boolean require = true;
    public String type = "";
    public String data = "";

    /**
     * Returns null for a null object. Otherwise a missing key keeps its default, so {} gives
     * visible and require true with empty type and data.
     */
    public static ProductEntity fromJson(JSONObject json) {
        ProductEntity d = null;
        try {
            if (json != null) {
                d = new ProductEntity();

                d.visible = json.optBoolean("visible", true);
                d.require = json.optBoolean("require", true);
                d.type = json.optString("type", "");
                d.data = json.optString("data", "");
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }

        return d;
    }

    public ProductEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as one byte, 1 or 0, and the Parcel constructor reads any non-zero
        // byte as true. Both sides must keep this field order.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.require ? (byte) 1 : (byte) 0);
        dest.writeString(this.type);
        dest.writeString(this.data);
    }

    protected ProductEntity(Parcel in) {
        this.visible = in.readByte() != 0;
        this.require = in.readByte() != 0;
        this.type = in.readString();
        this.data = in.readString();
    }

    public static final Parcelable.Creator<ProductEntity> CREATOR = new Parcelable.Creator<ProductEntity>() {
        @Override
        public ProductEntity createFromParcel(Parcel source) {
            return new ProductEntity(source);
        }

        @Override
        public ProductEntity[] newArray(int size) {
            return new ProductEntity[size];
        }
    };
}
