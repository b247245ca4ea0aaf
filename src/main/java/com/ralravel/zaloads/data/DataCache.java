/*
 * Process-wide in-memory cache of server list pages, built on MemoryCache and reached through
 * getInstance. Uploaded-file pages are stored under "USER_FILES_UPLOADED_" plus the page number,
 * and transaction pages under "TRANSACTION_HISTORY_" plus a string the caller builds. Every
 * accessor logs any exception and turns it into a false or null result.
 */
package com.ralravel.zaloads.data;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.Transaction;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

class DataCache extends MemoryCache {

	private static final String TAG = "a";

	private static DataCache instance;

	private DataCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Created on first call with a maximum size of 1000; later calls return the same object.
	 */
	public static DataCache getInstance() {
		if (instance == null) {
			instance = new DataCache(1000);
		}
		return instance;
	}

	public boolean putUserFileUploadedData(int page,
			ArrayList<UserFileEntity> data) {
		try {
			put("USER_FILES_UPLOADED_" + page, data);
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "putUserFileUploadedData", e);
			return false;
		}
	}


	@SuppressWarnings("unchecked")
	public ArrayList<UserFileEntity> getUserFileUploadedData(int page) {
		try {
			// For page 3 the key is "USER_FILES_UPLOADED_3"; a value of another type under that
			// key fails the cast and yields null.
			return (ArrayList<UserFileEntity>) get("USER_FILES_UPLOADED_"
					+ page);
		} catch (Exception e) {
			Logger.error(TAG, "getUserFileUploadedData", e);
			return null;
		}
	}

	public boolean putTransactionHistoryData(String date,
			ArrayList<Transaction> data) {
		try {
			put("TRANSACTION_HISTORY_" + date, data);
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "putTransactionHistoryData", e);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Transaction> getTransactionHistoryData(String date) {
		try {
			return (ArrayList<Transaction>) get("TRANSACTION_HISTORY_" + date);
		} catch (Exception e) {
			Logger.error(TAG, "getTransactionHistoryData", e);
			return null;
		}
	}

}
