/*
 * Serves notification data. Paged notification lists come from NotificationCache first and from
 * the API on a miss. Read markers are sent to the API, and a notification setting is read and
 * written through PrefsCache. Each method catches and logs its exceptions and returns false or its
 * current result. clearCache empties the page cache, so the next fetchNotifications goes to the
 * network.
 */
package com.ralravel.zaloads.notification;

import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.cache3.PrefsCache;
import com.ralravel.zaloads.entity.NotificationEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationRepository {
	private static NotificationRepository instance = null;
	private static final String TAG = "b";
	
	public static NotificationRepository getInstance() {
		if (instance == null) {
			instance = new NotificationRepository();
		}
		return instance;
	}

	public ArrayList<NotificationEntity> fetchNotifications(int page) {
		ArrayList<NotificationEntity> notiList = null;
		try {
			// A cached list that is empty counts as a miss, so empty pages are requested again on
			// every call.
			notiList = NotificationCache.getInstance().getNotificationList(page);
			if (notiList == null || notiList.size() == 0) {
				notiList = new ArrayList<>();
				Bundle params = new Bundle();
				// Pages are 20 items wide: page 2 sends start "40" and count "20".
				params.putString("start", String.valueOf(page * 20));
				params.putString("count", String.valueOf(20));
				String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/getUserNotifications", params, 2);
				if (res != null && res.trim().length() != 0) {
					// The reply must be a bare JSON array; otherwise the JSONException is caught
					// and the empty list created above is returned.
					JSONArray jsonArray = new JSONArray(res);
					if (jsonArray.length() != 0) {
						notiList = NotificationEntity.fromJsonArray(jsonArray);
						// Only non-empty results are cached, which matches the miss check above.
						if (notiList != null && notiList.size() != 0) {
							NotificationCache.getInstance().putNotificationList(page, notiList);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return notiList;
	}

	public boolean updateNotificationStatus(int isAllowNotification, boolean isEnable) {
		boolean isSuccess = false;
		try {
			isSuccess = PrefsCache.setNotifySetting(isAllowNotification, isEnable);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return isSuccess;
	}

	public boolean markAsRead(String id) {
		boolean isSuccess = false;
		try {
			if (id == null || id.trim().length() == 0) {
				return false;
			}
			Bundle params = new Bundle();
			params.putString("msgid", id);
			String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/markAsRead", params, 2);
			// Success only means the reply was non-blank; the body is not inspected.
			if (res != null && res.trim().length() != 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return isSuccess;
	}

	public boolean markAllAsRead() {
		boolean isSuccess = false;
		try {
			Bundle params = new Bundle();
			// The request carries an empty Bundle, so no message ids are sent.
			String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/markAllAsRead", params, 2);
			if (res != null && res.trim().length() != 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return isSuccess;
	}

	public boolean deleteNotification(int isAllowNotification) {
		boolean isSuccess = false;
		try {
			// Only returns the result of PrefsCache.getNotifySetting for the given argument.
			isSuccess = PrefsCache.getNotifySetting(isAllowNotification);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return isSuccess;
	}
	
	public void clearCache()
	{
		try
		{
			NotificationCache.getInstance().clear();
		}
		catch( Exception e)
		{
			Logger.errorIn(TAG, "clear", e);
		}
	}
}
