/*
 * Holds the bid details that AdEntity attaches to bid ads (package name, package id and price),
 * read from a JSON object and passed between components as a Parcelable.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class AdExtrasEntity implements Parcelable {

    private static final String TAG = "AdExtrasEntity";

    public String packageName;
    public long bidPackageId;
    public long bidPrice;

    /**
     * Starts with an empty name and a zero id and price, so absent keys leave these defaults.
     */
    public AdExtrasEntity() {
        this.packageName = "";
        this.bidPackageId = 0;
        this.bidPrice = 0;
    }

    /**
     * Returns null only for a null input; absent keys fall back to empty text and zero.
     */
    public static AdExtrasEntity fromJson(JSONObject jData) {
        AdExtrasEntity item = null;

        if (jData != null) {
            try {
                item = new AdExtrasEntity();

                item.packageName = jData.optString("PackageName", "");
                item.bidPackageId = jData.optLong("BidPackageId", 0);
                item.bidPrice = jData.optLong("BidPrice", 0);

            } catch (Exception e) {
                Logger.log(TAG, e.toString());
            }
        }

        return item;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side alone
     * misaligns every later read.
     */
    protected AdExtrasEntity(Parcel in) {
        packageName = in.readString();
        bidPackageId = in.readLong();
        bidPrice = in.readLong();
    }

    public static final Creator<AdExtrasEntity> CREATOR = new Creator<AdExtrasEntity>() {
        @Override
        public AdExtrasEntity createFromParcel(Parcel in) {
            return new AdExtrasEntity(in);
        }

        @Override
        public AdExtrasEntity[] newArray(int size) {
            return new AdExtrasEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeLong(bidPackageId);
        dest.writeLong(bidPrice);
    }
}
