/*
 * Combines one campaign with its ads. It is built from a campaign object plus an ads array, and
 * after parsing the ads are passed through AdRepository's status filter using the campaign's
 * status. The pair travels through a Parcel as a nested Parcelable followed by a list and a note
 * string.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.util.Logger;

public class CampaignDetailEntity implements Parcelable {

    private static final String TAG = CampaignDetailEntity.class.getSimpleName();

    public CampaignEntity campaign;
    public ArrayList<AdEntity> ads;
    public String note;

    public CampaignDetailEntity() {
        campaign = null;
        ads = null;
        note = "";
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected CampaignDetailEntity(Parcel in) {
        // Campaign, ads list and note are read in the order writeToParcel writes them; readList
        // fills the freshly created list.
        campaign = in.readParcelable(CampaignEntity.class.getClassLoader());
        ads = new ArrayList<>();
        in.readList(ads, AdEntity.class.getClassLoader());
        note = in.readString();
    }

    public static final Creator<CampaignDetailEntity> CREATOR = new Creator<CampaignDetailEntity>() {
        @Override
        public CampaignDetailEntity createFromParcel(Parcel in) {
            return new CampaignDetailEntity(in);
        }

        @Override
        public CampaignDetailEntity[] newArray(int size) {
            return new CampaignDetailEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static CampaignDetailEntity fromJson(JSONArray oJsonAds, JSONObject oJsonCampaign) {
        // Returns null only when the campaign object is null; the ads array is handed to
        // AdEntity.fromJsonArray as given. If campaign parsing or filtering throws, the error is
        // logged and the entity is returned with whatever was set by then.
        CampaignDetailEntity oEntity = null;
        if (oJsonCampaign != null) {
            try {
                oEntity = new CampaignDetailEntity();
                oEntity.ads = AdEntity.fromJsonArray(oJsonAds);
                oEntity.campaign = CampaignEntity.fromJson(oJsonCampaign);
                // Has to run after the campaign is parsed, because the filter takes
                // campaign.status.
                oEntity.ads = AdRepository.getInstance().filterAdsByStatus(oEntity.ads, oEntity.campaign.status);
            } catch (Exception e) {
                Logger.logException(TAG + " deserialize", e);
            }
        }
        return oEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeParcelable(campaign, flags);
        dest.writeList(ads);
        dest.writeString(note);
    }
}
