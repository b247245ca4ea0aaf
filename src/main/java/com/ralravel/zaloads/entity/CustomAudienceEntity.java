/*
 * Turns server JSON describing a custom audience into a CustomAudienceEntity and moves it between
 * Android components as a Parcelable. fromJson reads the scalar fields, then parses the
 * "Targeting" value, which arrives as a string holding its own JSON text, through
 * AudienceTargetingEntity.fromJson. fromFlatJson instead hands the same object to
 * AudienceTargetingEntity.fromTargetingJson, so the targeting keys sit beside the scalar ones.
 * fromJsonArray runs fromJson over every slot of an array. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAudienceEntity implements Parcelable {
    private static final String TAG = CustomAudienceEntity.class.getSimpleName();

    public long customAudienceId;
    public long memberId;
    public String name;
    public AudienceTargetingEntity targeting;
    public String text;
    public long created;
    public int adType;
    public int campaignType;
    public int type;
    public long pageId;

    /**
     * Starts every field at zero or empty and gives targeting a fresh AudienceTargetingEntity, so
     * a parsed entity keeps a usable targeting object when the JSON supplies none.
     */
    public CustomAudienceEntity() {
        this.customAudienceId = 0;
        this.memberId = 0;
        this.name = "";
        this.targeting = new AudienceTargetingEntity();
        this.text = "";
        this.created = 0;
        this.adType = 0;
        this.campaignType = 0;
        this.type = 0;
        this.pageId = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method but not the other misaligns every later value.
     */
    protected CustomAudienceEntity(Parcel in) {
        customAudienceId = in.readLong();
        memberId = in.readLong();
        name = in.readString();
        targeting = in.readParcelable(AudienceTargetingEntity.class.getClassLoader());
        text = in.readString();
        created = in.readLong();
        adType = in.readInt();
        campaignType = in.readInt();
        type = in.readInt();
        pageId = in.readLong();
    }

    public static final Creator<CustomAudienceEntity> CREATOR = new Creator<CustomAudienceEntity>() {
        @Override
        public CustomAudienceEntity createFromParcel(Parcel in) {
            return new CustomAudienceEntity(in);
        }

        @Override
        public CustomAudienceEntity[] newArray(int size) {
            return new CustomAudienceEntity[size];
        }
    };

    public static CustomAudienceEntity fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        CustomAudienceEntity audienceEntity = null;

        try {
            audienceEntity = new CustomAudienceEntity();

            // Each missing key falls back to 0 or "". The text field is never read from JSON here,
            // so it stays "".
            audienceEntity.customAudienceId = object.optLong("CustomAudienceId", 0);
            audienceEntity.memberId = object.optLong("MemberId", 0);
            audienceEntity.name = object.optString("Name", "");
            audienceEntity.created = object.optLong("Created", 0);
            audienceEntity.adType = object.optInt("AdType", 0);
            audienceEntity.campaignType = object.optInt("CampaignType", 0);
            audienceEntity.type = object.optInt("Type", 0);
            audienceEntity.pageId = object.optLong("PageId", 0);
            // optString without a fallback yields "" for a missing key, which the blank check
            // below skips, leaving the default targeting in place.
            String targetingStr = object.optString("Targeting");
            if (targetingStr != null && targetingStr.trim().length() != 0) {
                // This inner try keeps a malformed targeting string from discarding the scalar
                // fields already read; the error is logged and the default targeting stays.
                try {
                    JSONObject targetingJson = new JSONObject(targetingStr);
                    AudienceTargetingEntity targetingEntity = AudienceTargetingEntity.fromJson(targetingJson);
                    if (targetingEntity != null) {
                        audienceEntity.targeting = targetingEntity;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Targeting value '" + targetingStr + "' is not a json format.");
                }
            }
        } catch (Exception e) {
            // If anything else throws, the partly filled entity is still returned, not null.
            Logger.error(TAG, "deserialize " + object.toString() + e.toString());
        }

        return audienceEntity;
    }


    /**
     * Returns an empty list, never null, for a null or empty array. Slots that are not JSON
     * objects come back from optJSONObject as null, fromJson then returns null for them, and the
     * check below drops them.
     */
    public static ArrayList<CustomAudienceEntity> fromJsonArray(JSONArray arr) {
        ArrayList<CustomAudienceEntity> cas = null;

        try {
            cas = new ArrayList<>();

            if (arr == null || arr.length() == 0) {
                return cas;
            }

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jaa = arr.optJSONObject(i);
                CustomAudienceEntity ca = CustomAudienceEntity.fromJson(jaa);
                if (ca != null && ca.targeting != null) {
                    cas.add(ca);
                }
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return cas;
    }

    public static CustomAudienceEntity fromFlatJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        CustomAudienceEntity audienceEntity = null;

        try {
            audienceEntity = new CustomAudienceEntity();

            audienceEntity.customAudienceId = object.optLong("CustomAudienceId", 0);
            audienceEntity.memberId = object.optLong("MemberId", 0);
            audienceEntity.name = object.optString("Name", "");
            audienceEntity.created = object.optLong("Created", 0);
            audienceEntity.adType = object.optInt("AdType", 0);
            audienceEntity.campaignType = object.optInt("CampaignType", 0);
            audienceEntity.type = object.optInt("Type", 0);
            audienceEntity.pageId = object.optLong("PageId", 0);
            // fromTargetingJson reads the targeting keys directly from this same object; a null
            // result keeps the default targeting.
            AudienceTargetingEntity targetingEntity = AudienceTargetingEntity.fromTargetingJson(object);
            if (targetingEntity != null) {
                audienceEntity.targeting = targetingEntity;
            }
        } catch (Exception e) {
            Logger.error(TAG, "deserialize " + e.toString());
        }

        return audienceEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor field for field.
        parcel.writeLong(customAudienceId);
        parcel.writeLong(memberId);
        parcel.writeString(name);
        parcel.writeParcelable(targeting, i);
        parcel.writeString(text);
        parcel.writeLong(created);
        parcel.writeInt(adType);
        parcel.writeInt(campaignType);
        parcel.writeInt(type);
        parcel.writeLong(pageId);
    }
}
