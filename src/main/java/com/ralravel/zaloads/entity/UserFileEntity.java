package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * A file the member uploaded. created is in epoch seconds and fileUrl is the full download URL.
 */
public class UserFileEntity implements Parcelable {
	public long fileId;
	public String fileName;
	public String fileUrl;
	public long created;

	public UserFileEntity() {
		this.fileId = 0;
		this.fileName = "";
		this.fileUrl = "";
		this.created = 0;
	}

	protected UserFileEntity(Parcel in) {
		fileId = in.readLong();
		fileName = in.readString();
		fileUrl = in.readString();
		created = in.readLong();
	}

	public static final Creator<UserFileEntity> CREATOR = new Creator<UserFileEntity>() {
		@Override
		public UserFileEntity createFromParcel(Parcel in) {
			return new UserFileEntity(in);
		}

		@Override
		public UserFileEntity[] newArray(int size) {
			return new UserFileEntity[size];
		}
	};

	/**
	 * Returns null for null input. Absent keys read as 0 or "".
	 */
	public static UserFileEntity fromJson(JSONObject obj) {
		UserFileEntity item = null;
		try {
			if (obj == null) return item;

			item = new UserFileEntity();
			item.fileId = obj.optLong("Id", 0);
			item.fileName = obj.optString("Name", "");
			item.fileUrl = obj.optString("Url", "");
			item.created = obj.optLong("Created", 0);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return item;
	}

	/**
	 * Returns an empty list for null input, and skips elements that are not objects.
	 */
	public static ArrayList<UserFileEntity> listFromJson(JSONArray arr) {
		ArrayList<UserFileEntity> items = new ArrayList<UserFileEntity>();
		try {
			if (arr == null) return items;

			for (int i = 0; i < arr.length(); i++) {
				UserFileEntity item = fromJson(arr.optJSONObject(i));
				if (item != null) {
					items.add(item);
				}
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(fileId);
		dest.writeString(fileName);
		dest.writeString(fileUrl);
		dest.writeLong(created);
	}

	private static final String TAG = UserFileEntity.class.getSimpleName();
}
