/*
 * Describes an ad package: it adds a package id, a long description, start and end times, a
 * status, audit timestamps and AdSettings on top of CampaignSelectorEntity. fromJson2 fills one
 * from a server object, including the inherited name and desc, and fromJsonArray maps a whole
 * array through it. Parceling writes the superclass part first and then this class's fields, and
 * the Parcel constructor reads them back in that same order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;

import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdPackageEntity extends CampaignSelectorEntity{

    private static final String logTag = "AdPackageEntity";

    public AdSettings settings;
    public String bidPackageId;
    public String fullDescription;
    public long startDate;
    public long endDate;
    public int status;
    public long created;
    public long modified;


    public AdPackageEntity(){
    }

    /**
     * Must call super(in) first, then read the remaining values in exactly the order writeToParcel
     * writes them. settings is not among those values.
     */
    protected AdPackageEntity(Parcel in) {
        super(in);
        this.bidPackageId = in.readString();
        this.fullDescription = in.readString();
        this.startDate = in.readLong();
        this.endDate = in.readLong();
        this.status = in.readInt();
        this.created = in.readLong();
        this.modified = in.readLong();
    }


    /**
     * Returns null only for a null argument. Missing keys fall back to empty strings or 0. If
     * anything throws, the exception is logged and the partly filled object is still returned.
     */
    public static AdPackageEntity fromJson2(JSONObject json){
        AdPackageEntity re = null;
        if(json != null){
            try{
                re = new AdPackageEntity();

                re.bidPackageId = json.optString("BidPackageId", "");
                re.name = json.optString("Name", "");
                re.desc = json.optString("Description", "");
                re.fullDescription = json.optString("FullDescription", "");
                re.startDate = json.optLong("StartDate", 0);
                re.endDate = json.optLong("EndDate", 0);
                re.status = json.optInt("Status", 0);
                re.created = json.optLong("Created", 0);
                re.modified = json.optLong("Modified", 0);

                JSONObject settingJson = json.optJSONObject("Settings");
                re.settings = AdSettings.fromJson(settingJson);
            } catch (Exception e){
                Logger.log(logTag, "deserialize " + e.toString());
            }
        }

        return re;
    }


    /**
     * Returns null for a null or empty array. An element that is not an object gives null from
     * optJSONObject, so fromJson2 yields null and that element is skipped; for example, three
     * elements of which one is a number give a list of two.
     */
    public static ArrayList<AdPackageEntity> fromJsonArray(JSONArray json){
        ArrayList<AdPackageEntity> re = null;
        if(json != null){
            try{
                int n = json.length();
                if(n != 0){
                    re = new ArrayList<AdPackageEntity>();
                    for(int i=0; i<json.length(); i++){
                        AdPackageEntity m = AdPackageEntity.fromJson2(json.optJSONObject(i));
                        if(m != null) re.add(m);
                    }
                }
            }  catch (Exception e){
                Logger.log(logTag, "deserialize " + e.toString());
            }
        }
        return re;
    }


    public static final Creator<AdPackageEntity> CREATOR = new Creator<AdPackageEntity>() {
        @Override
        public AdPackageEntity createFromParcel(Parcel in) {
            return new AdPackageEntity(in);
        }

        @Override
        public AdPackageEntity[] newArray(int size) {
            return new AdPackageEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first so that super(in) in the Parcel constructor consumes it
        // before these fields are read.
        super.writeToParcel(dest, flags);
        dest.writeString(this.bidPackageId);
        dest.writeString(this.fullDescription);
        dest.writeLong(this.startDate);
        dest.writeLong(this.endDate);
        dest.writeInt(this.status);
        dest.writeLong(this.created);
        dest.writeLong(this.modified);
    }
}
