/*
 * Maps a frequency-capping setting of amount, type, time and time unit between JSON with
 * capitalized keys, a Java object and a Parcel. fromJson and toJson use the same four keys, so an
 * entity written by toJson reads back through fromJson with the same values.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONObject;

public class FrequencyCappingEntity implements Parcelable {
    private static final String TAG = FrequencyCappingEntity.class.getSimpleName();

    public long amount;
    public int type;
    public long time;
    public long timeUnit;

    public FrequencyCappingEntity() {
        this.amount = 0;
        this.type = 0;
        this.time = 0;
        this.timeUnit = 0;
    }

    /**
     * Reads in writeToParcel's order (amount, type, time, timeUnit), with type as an int and the
     * other three as longs.
     */
    protected FrequencyCappingEntity(Parcel in) {
        amount = in.readLong();
        type = in.readInt();
        time = in.readLong();
        timeUnit = in.readLong();
    }

    public static final Creator<FrequencyCappingEntity> CREATOR = new Creator<FrequencyCappingEntity>() {
        @Override
        public FrequencyCappingEntity createFromParcel(Parcel in) {
            return new FrequencyCappingEntity(in);
        }

        @Override
        public FrequencyCappingEntity[] newArray(int size) {
            return new FrequencyCappingEntity[size];
        }
    };

    /**
     * Returns null for a null object; otherwise each missing key becomes 0, matching the no-arg
     * constructor.
     */
    public static FrequencyCappingEntity fromJson(JSONObject object) {
        FrequencyCappingEntity freq = null;

        try {
            if (object == null) {
                return freq;
            }

            freq = new FrequencyCappingEntity();

            freq.amount = object.optLong("Amount", 0);
            freq.type = object.optInt("Type", 0);
            freq.time = object.optLong("Time", 0);
            freq.timeUnit = object.optLong("TimeUnit", 0);
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return freq;
    }


    /**
     * Returns null only if building the object throws, in which case the failure is logged with
     * its cause.
     */
    public JSONObject toJson() {
        JSONObject payloadJson = null;

        try {
            payloadJson = new JSONObject();
            payloadJson.put("Amount", amount);
            payloadJson.put("Type", type);
            payloadJson.put("Time", time);
            payloadJson.put("TimeUnit", timeUnit);
        } catch (Exception e) {
            Logger.errorWithCause(TAG, "to json" , e);
        }


        return payloadJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(amount);
        parcel.writeInt(type);
        parcel.writeLong(time);
        parcel.writeLong(timeUnit);
    }
}
