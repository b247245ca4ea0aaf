/*
 * Parses notification messages from JSON, rewriting the body with the text replacements held by
 * the ConfigManager singleton, and carries them through Parcels. fromJsonArray maps each array
 * slot through fromJson and keeps the non-null results. The Parcel constructor and writeToParcel
 * share one field order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationEntity implements Parcelable {
    private static final String TAG = NotificationEntity.class.getSimpleName();

    public long messageId;
    public String body;
    public String date;
    public long received;
    public long adId;
    public int type;
    public long campaignId;
    public String link;

    public NotificationEntity() {
        messageId = 0l;
        body = "";
        date = "";
        received = 0l;
        adId = 0l;
        type = 0;
        campaignId = 0l;
        link = "";
    }

    protected NotificationEntity(Parcel in) {
        messageId = in.readLong();
        body = in.readString();
        date = in.readString();
        received = in.readLong();
        adId = in.readLong();
        type = in.readInt();
        campaignId = in.readLong();
        link = in.readString();
    }

    public static final Creator<NotificationEntity> CREATOR = new Creator<NotificationEntity>() {
        @Override
        public NotificationEntity createFromParcel(Parcel in) {
            return new NotificationEntity(in);
        }

        @Override
        public NotificationEntity[] newArray(int size) {
            return new NotificationEntity[size];
        }
    };

    public static NotificationEntity fromJson(JSONObject object) {
        NotificationEntity entity = null;
        try {
            if (object == null) {
                return entity;
            }

            entity = new NotificationEntity();
            // optLong and optInt without a fallback give 0 for a missing key, and optString gives
            // "".
            entity.messageId = object.optLong("MessageId");

            String body = object.optString("Body");
            // A missing or blank body leaves the default "" and runs no replacement; otherwise the
            // trimmed body is rewritten.
            if (body != null && body.trim().length() != 0) {
                body = body.trim();
                ArrayList<TextReplacement> replacements = ConfigManager.getInstance().getTextReplacements();
                // Replacements apply in list order, each to the output of the previous one, so
                // with "a" to "b" then "b" to "c", a body "a" ends as "c". Every occurrence is
                // replaced, not only the first.
                for (int i = 0; i < replacements.size(); i++) {
                    body = body.replace(replacements.get(i).original, replacements.get(i).replaceBy);
                }
                entity.body = body;
            }

            entity.date = object.optString("Date");
            entity.received = object.optLong("Received");
            entity.adId = object.optLong("AdId");
            entity.type = object.optInt("Type");
            entity.campaignId = object.optLong("CampaignId");
            entity.link = object.optString("Link", "");

        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return entity;
    }

    /**
     * Unlike the sibling parsers, returns null rather than an empty list for a null or empty
     * array, so callers must check for null. Slots that are not objects reach fromJson as null and
     * are skipped.
     */
    public static ArrayList<NotificationEntity> fromJsonArray(JSONArray arr) {
        ArrayList<NotificationEntity> entities = null;

        try {
            if (arr == null || arr.length() == 0) {
                return entities;
            }

            entities = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.optJSONObject(i);

                NotificationEntity entity = NotificationEntity.fromJson(jsonObject);
                if (entity == null) {
                    continue;
                }

                entities.add(entity);
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return entities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must match the Parcel constructor's read order field for field.
        parcel.writeLong(messageId);
        parcel.writeString(body);
        parcel.writeString(date);
        parcel.writeLong(received);
        parcel.writeLong(adId);
        parcel.writeInt(type);
        parcel.writeLong(campaignId);
        parcel.writeString(link);
    }
}
