/*
 * Describes one selectable option: numeric id, avatar, name, description, index, tag and
 * visibility, title length bounds, and nested OA, product and title-input objects. It is parsed
 * from lower-case JSON keys and carried through a Parcel. listFromJson keeps only entries whose
 * visible flag is true. The checked field is local selection state, touched by neither the JSON
 * readers nor the Parcel code.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class CampaignSelectorEntity implements Parcelable {

    public static final String TAG = CampaignSelectorEntity.class.getSimpleName();

    public int id;
    public String avatar;
    public String name;
    public String desc;
    public int index;
    public String tag;
    public boolean visible;
    public int titleMin;
    public int titleMax;
    public OaEntity oa;
    public ProductEntity product;
    public InputTextBuildEntity title;

    /**
     * Not read from JSON or written to the Parcel, so every instance built by a reader or
     * unparcelled from a Parcel starts unchecked.
     */
    public boolean checked = false;

    public CampaignSelectorEntity() {
        id = 0;
        avatar = "";
        name = "";
        desc = "";
        // The -1 default holds only for a bare constructor call; fromJson uses optInt without a
        // fallback, so a parsed selector with no index gets 0.
        index = -1;
        tag = "";
        visible = false;
        titleMin = 0;
        titleMax = 0;
        // Non-null nested defaults let fromJson keep them when the matching key is missing or not
        // an object.
        oa = new OaEntity();
        product = new ProductEntity();
        title = new InputTextBuildEntity();
        checked = false;
    }

//---------- Parcelable -----------------------------------------------------------------------------------------------

    protected CampaignSelectorEntity(Parcel in) {
        id = in.readInt();
        avatar = in.readString();
        name = in.readString();
        desc = in.readString();
        index = in.readInt();
        tag = in.readString();
        // One byte for visible, any non-zero value reading as true; the three nested objects
        // follow in the order they are written.
        visible = in.readByte() != 0;
        titleMin = in.readInt();
        titleMax = in.readInt();
        oa = in.readParcelable(OaEntity.class.getClassLoader());
        product = in.readParcelable(ProductEntity.class.getClassLoader());
        title = in.readParcelable(InputTextBuildEntity.class.getClassLoader());
    }

    public static final Creator<CampaignSelectorEntity> CREATOR = new Creator<CampaignSelectorEntity>() {
        @Override
        public CampaignSelectorEntity createFromParcel(Parcel in) {
            return new CampaignSelectorEntity(in);
        }

        @Override
        public CampaignSelectorEntity[] newArray(int size) {
            return new CampaignSelectorEntity[size];
        }
    };

//---------- JSON -----------------------------------------------------------------------------------------------------

    public static CampaignSelectorEntity fromJson(JSONObject oJson) {
        CampaignSelectorEntity oEntity = null;
        if (oJson != null) {
            try {
                oEntity = new CampaignSelectorEntity();
                // Keys read without a fallback get optInt 0, optString "" and optBoolean false
                // when missing, so an object with no "visible" key parses as not visible.
                oEntity.id = oJson.optInt("id");
                oEntity.avatar = oJson.optString("avatar");
                oEntity.name = oJson.optString("name");
                oEntity.desc = oJson.optString("desc");
                oEntity.index = oJson.optInt("index");
                oEntity.tag = oJson.optString("tag");
                oEntity.visible = oJson.optBoolean("visible");
                oEntity.titleMin = oJson.optInt("title_min", 0);
                oEntity.titleMax = oJson.optInt("title_max", 0);

                // Each nested object is replaced only when its key holds a JSON object; otherwise
                // the empty default from the constructor stays.
                JSONObject jsonOa = oJson.optJSONObject("oa");
                if (jsonOa != null) {
                    oEntity.oa = OaEntity.fromJson(jsonOa);
                }

                JSONObject jsonProduct = oJson.optJSONObject("product");
                if (jsonProduct != null) {
                    oEntity.product = ProductEntity.fromJson(jsonProduct);
                }

                JSONObject jsonTitle = oJson.optJSONObject("title");
                if (jsonTitle != null) {
                    oEntity.title = InputTextBuildEntity.fromJson(jsonTitle);
                }
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return oEntity;
    }

    public static ArrayList<CampaignSelectorEntity> listFromJson(JSONArray kJson) {
        ArrayList<CampaignSelectorEntity> vList = null;
        try {
            // Returns null for a null or empty array, but an empty list when no element is
            // visible: elements with visible true, false and missing give a one-entry list.
            if (kJson == null || kJson.length() == 0) return vList;
            vList = new ArrayList<>();
            for (int i = 0; i < kJson.length(); i++) {
                CampaignSelectorEntity oEntity = CampaignSelectorEntity.fromJson(kJson.optJSONObject(i));
                // only visible selectors are listed
                if (oEntity != null && oEntity.visible) {
                    vList.add(oEntity);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return vList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(avatar);
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(index);
        dest.writeString(tag);
        // visible is stored as byte 1 or 0, and checked is left out.
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeInt(titleMin);
        dest.writeInt(titleMax);
        // The nested objects go last in the same order the Parcel constructor reads them: oa,
        // product, title.
        dest.writeParcelable(oa, flags);
        dest.writeParcelable(product, flags);
        dest.writeParcelable(title, flags);
    }
}
