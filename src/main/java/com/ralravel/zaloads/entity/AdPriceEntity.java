/*
 * Holds a bid price with its type and a limit with its limit type, all numeric, and converts it to
 * and from a server JSON object and an Android Parcel. fromJson and toJson use the same four keys,
 * and the Parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class AdPriceEntity implements Parcelable{

    private static final String logTag = "AdPriceEntity";

    public long bid = 0;
    public int type = 0;
    public long limit = 0;
    public int limitType = 0;


    public AdPriceEntity(){
    }

    protected AdPriceEntity(Parcel in) {
        this.bid = in.readLong();
        this.type = in.readInt();
        this.limit = in.readLong();
        this.limitType = in.readInt();
    }


    /**
     * Returns null for a null argument. Each key that is missing or not numeric leaves its field
     * at 0.
     */
    public static AdPriceEntity fromJson(JSONObject json){
        AdPriceEntity m = null;

        if(json != null){
            try{
                m = new AdPriceEntity();

                m.bid = json.optLong("Bid", 0);
                m.type = json.optInt("Type", 0);
                m.limit = json.optLong("Limit", 0);
                m.limitType = json.optInt("LimitType", 0);

            } catch (Exception e){
                Logger.log(logTag, e);
            }
        }

        return m;
    }


    /**
     * Produces the same keys fromJson reads, so a round trip keeps all four values.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("Bid", bid);
            json.put("Type", type);
            json.put("Limit", limit);
            json.put("LimitType", limitType);
        } catch (Exception e) {
            Logger.log(logTag, "to json", e);
        }
        return json;
    }



    public static final Creator<AdPriceEntity> CREATOR = new Creator<AdPriceEntity>() {
        @Override
        public AdPriceEntity createFromParcel(Parcel in) {
            return new AdPriceEntity(in);
        }

        @Override
        public AdPriceEntity[] newArray(int size) {
            return new AdPriceEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay bid, type, limit, limitType to match the Parcel constructor.
        dest.writeLong(bid);
        dest.writeInt(type);
        dest.writeLong(limit);
        dest.writeInt(limitType);
    }
}
