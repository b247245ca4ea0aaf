package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class ReportEntity implements Parcelable {
    private static final String TAG = ReportEntity.class.getSimpleName();

    //region >>>>>>>>>>>>>>> MEMBER <<<<<<<<<<<<<<<<<<<<
    public long clicks = 0;
    public long views = 0;
    public long installs = 0;
    public long conversions = 0;
    public long reportId = 0;
    public long appDownloads = 0;
    public long appOpens = 0;
    public double spend = 0;
    public int pageType = 0;
    public int slotType = 0;
    public long pageViews = 0;
    public long videoViews = 0;
    public double ctr = 0;
    public long newUsers = 0;
    public long returnUsers = 0;
    public long sessions = 0;
    public long bounces = 0;
    public long shares = 0;


    //endregion

    //region >>>>>>>>>>>>>>> OPERATOR <<<<<<<<<<<<<<<<<<<

    public ReportEntity() {
    }

    public ReportEntity(long reportId) {
        this.reportId = reportId;
    }

    /**
     * Adds every counter of src into dest in place and returns dest. Returns null if either side
     * is null. reportId, pageType, slotType and ctr keep dest's values, and ctr is not recomputed
     * from the new clicks and views. Long sums wrap on overflow, so Long.MAX_VALUE plus 1 becomes
     * Long.MIN_VALUE.
     */
    public static ReportEntity merge(ReportEntity dest, ReportEntity src) {
        if (dest != null && src != null) {
            try {
                // merge 2 report
                dest.views += src.views;
                dest.clicks += src.clicks;
                dest.installs += src.installs;
                dest.conversions += src.conversions;
                dest.appDownloads += src.appDownloads;
                dest.appOpens += src.appOpens;
                dest.spend += src.spend;
                dest.pageViews += src.pageViews;
                dest.videoViews += src.videoViews;
                dest.newUsers += src.newUsers;
                dest.returnUsers += src.returnUsers;
                dest.sessions += src.sessions;
                dest.bounces += src.bounces;
                dest.shares += src.shares;
            } catch (Exception ex) {
                Logger.logDebug(TAG, ex.toString());
            }

            return dest;
        }

        return null;
    }

    //region >>>>>>>>>>>>>>> FACTORY <<<<<<<<<<<<<<<<<<<
    public static ReportEntity fromJson(JSONObject json) {
        // Counters are read from numeric string keys, and a missing or unparseable value gives 0.
        // Returns null only for a null json. spend, ctr, pageType, slotType and reportId are not
        // read here and keep their defaults.
        ReportEntity obj = null;
        try {
            if (json != null) {
                obj = new ReportEntity();

                obj.clicks = json.optLong("11", 0);
                obj.views = json.optLong("16", 0);
                obj.conversions = json.optLong("26", 0);
                obj.pageViews = json.optLong("36", 0);
                obj.newUsers = json.optLong("37", 0);
                obj.returnUsers = json.optLong("38", 0);
                obj.sessions = json.optLong("39", 0);
                obj.bounces = json.optLong("40", 0);
                obj.installs = json.optLong("67", 0);
                obj.videoViews = json.optLong("95", 0);
                obj.shares = json.optLong("96", 0);
                obj.appDownloads = json.optLong("100001", 0);
                obj.appOpens = json.optLong("100002", 0);
            }
        } catch (Exception ex) {
            Logger.logError(TAG + " deserialize", ex);
        }
        return obj;
    }

    //endregion

    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eighteen fields in a fixed order of long, double and int. The Parcel constructor must
     * read the same types in the same order, or every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.clicks);
        dest.writeLong(this.views);
        dest.writeLong(this.installs);
        dest.writeLong(this.conversions);
        dest.writeLong(this.reportId);
        dest.writeLong(this.appDownloads);
        dest.writeLong(this.appOpens);
        dest.writeDouble(this.spend);
        dest.writeInt(this.pageType);
        dest.writeInt(this.slotType);
        dest.writeLong(this.pageViews);
        dest.writeLong(this.videoViews);
        dest.writeDouble(this.ctr);
        dest.writeLong(this.newUsers);
        dest.writeLong(this.returnUsers);
        dest.writeLong(this.sessions);
        dest.writeLong(this.bounces);
        dest.writeLong(this.shares);
    }

    protected ReportEntity(Parcel in) {
        this.clicks = in.readLong();
        this.views = in.readLong();
        this.installs = in.readLong();
        this.conversions = in.readLong();
        this.reportId = in.readLong();
        this.appDownloads = in.readLong();
        this.appOpens = in.readLong();
        this.spend = in.readDouble();
        this.pageType = in.readInt();
        this.slotType = in.readInt();
        this.pageViews = in.readLong();
        this.videoViews = in.readLong();
        this.ctr = in.readDouble();
        this.newUsers = in.readLong();
        this.returnUsers = in.readLong();
        this.sessions = in.readLong();
        this.bounces = in.readLong();
        this.shares = in.readLong();
    }

    public static final Creator<ReportEntity> CREATOR = new Creator<ReportEntity>() {
        @Override
        public ReportEntity createFromParcel(Parcel source) {
            return new ReportEntity(source);
        }

        @Override
        public ReportEntity[] newArray(int size) {
            return new ReportEntity[size];
        }
    };
}
