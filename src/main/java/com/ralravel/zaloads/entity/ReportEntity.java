/*
 * Holds one set of report counters and ratios. fromJson fills it from a JSON object keyed by
 * numeric strings, merge sums it with other reports, and a Parcel carries it between components.
 * fromJson fills most counters plus frequency and viewFrequency, while reportId comes only from
 * the one-argument constructor or a Parcel. merge mutates its first argument, so a caller that
 * needs the original must copy it first. writeToParcel and the Parcel constructor share one fixed
 * field layout.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class ReportEntity implements Parcelable {
    private static final String TAG = ReportEntity.class.getSimpleName();

    //region >>>>>>>>>>>>>>> MEMBER <<<<<<<<<<<<<<<<<<<<
    public long clicks = 0;
    /**
     * All counters start at 0, so a report built by either constructor adds nothing when passed to
     * merge as src.
     */
    public long views = 0;
    public long installs = 0;
    public long conversions = 0;
    public long reportId = 0;
    public long appDownloads = 0;
    public long appOpens = 0;
    /**
     * spend is a double and merge sums it, but fromJson never reads it, unlike the long field
     * spent, which fromJson does read.
     */
    public double spend = 0;
    /**
     * Only a Parcel or direct assignment sets pageType and slotType; neither fromJson nor merge
     * touches them.
     */
    public int pageType = 0;
    public int slotType = 0;
    public long pageViews = 0;
    public long videoViews = 0;
    /**
     * ctr travels through a Parcel only; fromJson leaves it at 0.
     */
    public double ctr = 0;
    public long newUsers = 0;
    public long returnUsers = 0;
    public long sessions = 0;
    public long bounces = 0;
    public long shares = 0;
    public long impressions = 0;
    public long reach = 0;
    public long spent = 0;
    public long cost = 0;
    public long value = 0;
    public long results = 0;
    public long likes = 0;
    public long comments = 0;
    public long follows = 0;
    public long messages = 0;
    public long revenue = 0;
    public long cpa = 0;
    public long price = 0;
    public long viewTimes = 0;
    public long view25 = 0;
    public long view50 = 0;
    public long view75 = 0;
    public long view100 = 0;
    public long view30s = 0;
    public long uniqueViews = 0;
    /**
     * frequency and viewFrequency are the only fields fromJson reads as doubles, through optDouble
     * with a default of 0.
     */
    public double frequency = 0;
    public double viewFrequency = 0;


    //endregion

    //region >>>>>>>>>>>>>>> OPERATOR <<<<<<<<<<<<<<<<<<<

    public ReportEntity() {
    }

    /**
     * Creates an otherwise zeroed report with only its id set; fromJson never sets reportId.
     */
    public ReportEntity(long reportId) {
        this.reportId = reportId;
    }

    /**
     * Adds every counter of src into dest in place and returns dest. Returns null if either side
     * is null. reportId, pageType, slotType, ctr, frequency and viewFrequency keep dest's values,
     * and the ratios are not recomputed from the new counters. Long sums wrap on overflow, so Long.MAX_VALUE plus 1 becomes
     * Long.MIN_VALUE.
     */
    public static ReportEntity merge(ReportEntity dest, ReportEntity src) {
        // When both are present, dest is changed in place and src is left unchanged. For example,
        // dest.clicks 5 and src.clicks 3 leave dest.clicks 8 and src.clicks 3.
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
                dest.impressions += src.impressions;
                dest.reach += src.reach;
                dest.spent += src.spent;
                dest.cost += src.cost;
                dest.value += src.value;
                dest.results += src.results;
                dest.likes += src.likes;
                dest.comments += src.comments;
                dest.follows += src.follows;
                dest.messages += src.messages;
                dest.revenue += src.revenue;
                dest.cpa += src.cpa;
                dest.price += src.price;
                dest.viewTimes += src.viewTimes;
                dest.view25 += src.view25;
                dest.view50 += src.view50;
                dest.view75 += src.view75;
                dest.view100 += src.view100;
                dest.view30s += src.view30s;
                dest.uniqueViews += src.uniqueViews;
            } catch (Exception ex) {
                Logger.logDebug(TAG, ex.toString());
            }

            // The returned reference is dest itself, so the caller's object already holds the
            // sums.
            return dest;
        }

        return null;
    }

    //region >>>>>>>>>>>>>>> FACTORY <<<<<<<<<<<<<<<<<<<
    public static ReportEntity fromJson(JSONObject json) {
        // Returns null for a null object. Every counter is read with a default of 0, so a missing
        // key, a JSON null or text that does not parse as a number leaves that field at 0.
        ReportEntity obj = null;
        try {
            if (json != null) {
                obj = new ReportEntity();

                // optLong coerces a double value to long and drops its fraction, so a value of 7.9
                // under key 11 sets clicks to 7.
                obj.clicks = json.optLong("11", 0);
                // The numeric keys do not follow the field order, so a new field needs both its
                // key and its assignment here.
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
                obj.impressions = json.optLong("10", 0);
                obj.reach = json.optLong("12", 0);
                obj.spent = json.optLong("13", 0);
                obj.cost = json.optLong("14", 0);
                obj.value = json.optLong("15", 0);
                obj.results = json.optLong("17", 0);
                obj.likes = json.optLong("18", 0);
                obj.comments = json.optLong("19", 0);
                obj.follows = json.optLong("20", 0);
                obj.messages = json.optLong("21", 0);
                obj.revenue = json.optLong("22", 0);
                obj.cpa = json.optLong("23", 0);
                obj.price = json.optLong("24", 0);
                obj.viewTimes = json.optLong("27", 0);
                obj.view25 = json.optLong("28", 0);
                obj.view50 = json.optLong("29", 0);
                obj.view75 = json.optLong("30", 0);
                obj.view100 = json.optLong("31", 0);
                obj.view30s = json.optLong("32", 0);
                obj.uniqueViews = json.optLong("33", 0);
                obj.frequency = json.optDouble("25", 0);
                obj.viewFrequency = json.optDouble("34", 0);
            }
        } catch (Exception ex) {
            // An exception is logged with the deserialize suffix, and the partly filled object,
            // not null, is returned.
            Logger.logError(TAG + " deserialize", ex);
        }
        return obj;
    }

    //endregion

    //endregion

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes every field in a fixed order of long, double and int. The Parcel constructor must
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
        dest.writeLong(this.impressions);
        dest.writeLong(this.reach);
        dest.writeLong(this.spent);
        dest.writeLong(this.cost);
        dest.writeLong(this.value);
        dest.writeLong(this.results);
        dest.writeLong(this.likes);
        dest.writeLong(this.comments);
        dest.writeLong(this.follows);
        dest.writeLong(this.messages);
        dest.writeLong(this.revenue);
        dest.writeLong(this.cpa);
        dest.writeLong(this.price);
        dest.writeLong(this.viewTimes);
        dest.writeLong(this.view25);
        dest.writeLong(this.view50);
        dest.writeLong(this.view75);
        dest.writeLong(this.view100);
        dest.writeLong(this.view30s);
        dest.writeLong(this.uniqueViews);
        dest.writeDouble(this.frequency);
        dest.writeDouble(this.viewFrequency);
    }

    /**
     * Reads all 40 fields back in exactly the order and types writeToParcel wrote them: reportId
     * fifth, spend and ctr as doubles, pageType and slotType as ints, and the two frequencies
     * last.
     */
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
        this.impressions = in.readLong();
        this.reach = in.readLong();
        this.spent = in.readLong();
        this.cost = in.readLong();
        this.value = in.readLong();
        this.results = in.readLong();
        this.likes = in.readLong();
        this.comments = in.readLong();
        this.follows = in.readLong();
        this.messages = in.readLong();
        this.revenue = in.readLong();
        this.cpa = in.readLong();
        this.price = in.readLong();
        this.viewTimes = in.readLong();
        this.view25 = in.readLong();
        this.view50 = in.readLong();
        this.view75 = in.readLong();
        this.view100 = in.readLong();
        this.view30s = in.readLong();
        this.uniqueViews = in.readLong();
        this.frequency = in.readDouble();
        this.viewFrequency = in.readDouble();
    }

    /**
     * Android looks up this public static field named CREATOR when unparcelling. createFromParcel
     * delegates to the Parcel constructor, and newArray sizes typed arrays.
     */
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
