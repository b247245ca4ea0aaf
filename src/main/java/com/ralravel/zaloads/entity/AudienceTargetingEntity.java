/*
 * Holds either a saved audience (path, name, total and a numeric id) or a targeting definition
 * built by AdTargetingEntity, and picks which one to fill from the shape of the JSON. fromJson
 * decides by the presence of a Path key, while fromTargetingJson always treats the object as
 * lower-case targeting. Both kinds of data travel through one Parcel, with the targeting nested as
 * its own Parcelable.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AudienceTargetingEntity implements Parcelable {

    private static final String TAG = AudienceTargetingEntity.class.getSimpleName();

    public String path;
    public String name;
    public int total;
    public long zaloId;
    public AdTargetingEntity targeting;

    public AudienceTargetingEntity() {
        path = "";
        name = "";
        total = 0;
        zaloId = 0;
        // A non-null default targeting means the audience branch of fromJson still leaves a usable
        // targeting object.
        targeting = new AdTargetingEntity();
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected AudienceTargetingEntity(Parcel in) {
        path = in.readString();
        name = in.readString();
        total = in.readInt();
        zaloId = in.readLong();
        // The nested targeting is read last with AdTargetingEntity's class loader, matching the
        // last write in writeToParcel.
        targeting = in.readParcelable(AdTargetingEntity.class.getClassLoader());
    }

    public static final Creator<AudienceTargetingEntity> CREATOR = new Creator<AudienceTargetingEntity>() {
        @Override
        public AudienceTargetingEntity createFromParcel(Parcel in) {
            return new AudienceTargetingEntity(in);
        }

        @Override
        public AudienceTargetingEntity[] newArray(int size) {
            return new AudienceTargetingEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static AudienceTargetingEntity fromJson(JSONObject oJson) {
        AudienceTargetingEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AudienceTargetingEntity();

                // The Path key alone picks the branch. {"Path":"x","Total":120} gives path "x",
                // total 120 and the default targeting, while an object without Path goes whole to
                // AdTargetingEntity.fromJson and leaves path, name, total and zaloId at their
                // defaults.
                if (oJson.has("Path")) {
                    oEntity.path = oJson.optString("Path", "");
                    oEntity.name = oJson.optString("Name", "");
                    oEntity.total = oJson.optInt("Total", 0);
                    oEntity.zaloId = oJson.optLong("ZaloId", 0);
                } else {
                    oEntity.targeting = AdTargetingEntity.fromJson(oJson);
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    public static AudienceTargetingEntity fromTargetingJson(JSONObject oJson) {
        AudienceTargetingEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new AudienceTargetingEntity();

                // Reads the whole object through the lower-case targeting reader without checking
                // for Path, so the audience fields stay empty or 0.
                oEntity.targeting = AdTargetingEntity.fromLowerCaseJson(oJson);
            } catch (Exception e) {
                Logger.logException(TAG, e);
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
        // Order must match the Parcel constructor, with targeting written last.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(total);
        dest.writeLong(zaloId);
        dest.writeParcelable(targeting, flags);
    }
}
