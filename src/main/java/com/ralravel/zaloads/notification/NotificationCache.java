/*
 * In-memory cache built on MemoryCache that holds one notification list per page, under a key made
 * of "NOTIFICATION_" plus the page number. Entries are written with an expiry, and both methods
 * log failures instead of throwing.
 */
package com.ralravel.zaloads.notification;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.NotificationEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

class NotificationCache extends MemoryCache {
	private static NotificationCache instance = null;
	private static final String TAG = "a";

	private NotificationCache(int defaultSize) {
		super(defaultSize);
	}

	public static NotificationCache getInstance() {
		if (instance == null) {
			instance = new NotificationCache(1000);
		}
		return instance;
	}

	public boolean putNotificationList(int page, ArrayList<NotificationEntity> pList) {
		boolean bResult = false;
		try {
			// Page 3 is stored under "NOTIFICATION_3"; the expiry argument is passed to
			// MemoryCache unchanged.
			putWithExpiry("NOTIFICATION_" + page, pList, 1000L);
			bResult = true;
		} catch (Exception e) {
			Logger.errorIn(TAG, "putNotificationList", e);
		}
		return bResult;
	}

	public ArrayList<NotificationEntity> getNotificationList(int page) {
		ArrayList<NotificationEntity> pList = null;
		try {
			// If another type is stored under this key, the ClassCastException is caught and null
			// is returned.
			pList = (ArrayList<NotificationEntity>) get("NOTIFICATION_" + page);
		} catch (Exception e) {
			Logger.errorIn(TAG, "geNotificationListing", e);
		}
		return pList;
	}
}
