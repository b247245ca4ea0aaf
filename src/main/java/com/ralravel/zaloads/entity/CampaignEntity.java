/*
 * Holds one campaign row. Rows are parsed from JSON by fromJson or fromJsonArray and passed
 * between Android components as a Parcelable. fromJson fills only the fields it reads, so tag,
 * avatar, colorTag, label, value and downloads keep the constructor's defaults until set
 * elsewhere. writeToParcel and the Parcel constructor handle the same eighteen fields, in the same
 * order and with the same types.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A campaign row of the campaign list. filterId is the campaign type id (key of the campaign
 * define types); tag, avatar, colorTag and label are filled from the config by CampaignManager,
 * value and downloads from the campaign report. Dates are in epoch seconds.
 */
public class CampaignEntity implements Parcelable {
	public String id;
	public String name;
	public String displayName;
	public int filterId;
	public String tag;
	public int status;
	public String avatar;
	public String colorTag;
	public String label;
	public String viewType;
	public String sharedBy;
	public long value;
	public long downloads;
	public long startDate;
	public long endDate;
	public String ownerId;
	public int rank;
	public int lockFlag;

	public CampaignEntity() {
		this.id = "";
		this.name = "";
		this.displayName = "";
		this.filterId = 0;
		this.tag = "";
		this.status = 0;
		this.avatar = "";
		this.colorTag = "";
		this.label = "";
		this.viewType = "";
		this.sharedBy = "";
		this.value = 0;
		this.downloads = 0;
		this.startDate = 0;
		this.endDate = 0;
		this.ownerId = "";
		this.rank = 0;
		this.lockFlag = 0;
	}

	/**
	 * Reads fields positionally, in exactly the order writeToParcel writes them. Adding or moving
	 * a field in only one of the two shifts every later value.
	 */
	protected CampaignEntity(Parcel in) {
		id = in.readString();
		name = in.readString();
		displayName = in.readString();
		filterId = in.readInt();
		tag = in.readString();
		status = in.readInt();
		avatar = in.readString();
		colorTag = in.readString();
		label = in.readString();
		viewType = in.readString();
		sharedBy = in.readString();
		value = in.readLong();
		downloads = in.readLong();
		startDate = in.readLong();
		endDate = in.readLong();
		ownerId = in.readString();
		rank = in.readInt();
		lockFlag = in.readInt();
	}

	/**
	 * Parcelable uses this to rebuild instances from a Parcel and to make typed arrays of them.
	 */
	public static final Creator<CampaignEntity> CREATOR = new Creator<CampaignEntity>() {
		@Override
		public CampaignEntity createFromParcel(Parcel in) {
			return new CampaignEntity(in);
		}

		@Override
		public CampaignEntity[] newArray(int size) {
			return new CampaignEntity[size];
		}
	};

	/**
	 * Returns null for null input. Absent keys read as 0 or "".
	 */
	public static CampaignEntity fromJson(JSONObject obj) {
		CampaignEntity item = null;
		try {
			if (obj == null) return item;

			item = new CampaignEntity();
			item.id = obj.optString("CampaignId", "");
			item.name = obj.optString("Name", "");
			// displayName comes from the AdtimaCampaignId key, not from Name.
			item.displayName = obj.optString("AdtimaCampaignId", "");
			// The filterId value comes from the JSON Type key.
			item.filterId = obj.optInt("Type", 0);
			item.status = obj.optInt("Status", 0);
			item.viewType = obj.optString("ShareType", "");
			item.sharedBy = obj.optString("SharedBy", "");
			item.startDate = obj.optLong("StartDate", 0);
			item.endDate = obj.optLong("EndDate", 0);
			// ownerId keeps MemberId as text, and lockFlag takes the ReadOnly value.
			item.ownerId = obj.optString("MemberId", "");
			item.rank = obj.optInt("Rank", 0);
			item.lockFlag = obj.optInt("ReadOnly", 0);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	/**
	 * Returns an empty list for null input, and skips elements that are not objects.
	 */
	public static ArrayList<CampaignEntity> fromJsonArray(JSONArray arr) {
		ArrayList<CampaignEntity> items = new ArrayList<CampaignEntity>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				// optJSONObject gives null for an element that is not an object, and fromJson then
				// returns null, so that element is skipped.
				CampaignEntity item = fromJson(arr.optJSONObject(i));
				if (item != null) {
					items.add(item);
				}
			}
		}
		catch (Exception e) {
			// When an exception occurs, the items parsed before it are still returned.
			Logger.logException(TAG, e);
		}
		return items;
	}

	@Override
	public int describeContents() {
		// Returns 0 because only strings and numbers are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(displayName);
		dest.writeInt(filterId);
		dest.writeString(tag);
		dest.writeInt(status);
		dest.writeString(avatar);
		dest.writeString(colorTag);
		dest.writeString(label);
		dest.writeString(viewType);
		dest.writeString(sharedBy);
		dest.writeLong(value);
		dest.writeLong(downloads);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		dest.writeString(ownerId);
		dest.writeInt(rank);
		dest.writeInt(lockFlag);
	}

	private static final String TAG = CampaignEntity.class.getSimpleName();
}
