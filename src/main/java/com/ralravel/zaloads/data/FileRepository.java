/*
 * Talks to the member server about uploaded files, transactions and audiences, and parses its JSON
 * replies. The two list fetches read through DataCache first and go to the network only on a miss,
 * writing non-empty pages back, so a page is served from memory while it stays cached. Uploads
 * check the local file before sending, downloads land in the storage manager's download folder,
 * and the two sort helpers reorder a transaction list in place. Each reply is judged by its "code"
 * field.
 */
package com.ralravel.zaloads.data;

import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.MediaFile;
import com.ralravel.zaloads.entity.Transaction;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.util.StorageManager;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton for the member-file, transaction and audience endpoints. Each method catches its own
 * exceptions and reports failure as null or false. A response with code 0 overwrites
 * AppController.appLabel with its "tk" field when it has one.
 */
public class FileRepository {

	private static final String TAG = "b";

	private static FileRepository instance;

	private FileRepository() {
	}

	public static FileRepository getInstance() {
		if (instance == null) {
			instance = new FileRepository();
		}
		return instance;
	}

	/**
	 * Returns the cached page when it is non-empty; otherwise requests 20 entries for that page.
	 * On any failure it returns whatever the cache lookup gave, which is null or an empty list.
	 */
	public ArrayList<UserFileEntity> getUserFiles(int page) {
		ArrayList<UserFileEntity> data = null;
		try {
			data = DataCache.getInstance()
					.getUserFileUploadedData(page);
			if (data != null && data.size() != 0) {
				return data;
			}
			Bundle params = new Bundle();
			params.putString("page", String.valueOf(page));
			params.putString("numPerPage", String.valueOf(20));
			String result = ApiManager.getInstance().request(
					"https://ads.example/Api/Member/GetFiles", params, 2);

			if (result == null || result.length() == 0) {
				return data;
			}

			JSONObject jsonObj = new JSONObject(result);
			// optInt yields 0 when "code" is absent, so a reply without that field counts as
			// success.
			if (jsonObj.optInt("code") != 0) {
				return data;
			}

			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}

			JSONArray jsonArray = jsonObj.optJSONArray("data");
			if (jsonArray == null || jsonArray.length() == 0) {
				return data;
			}
			data = UserFileEntity.listFromJson(jsonArray);

			// Only non-empty pages are cached, so an empty page is requested again on the next
			// call.
			if (data != null && data.size() != 0) {
				DataCache.getInstance().putUserFileUploadedData(page, data);
			}
			return data;

		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return data;
	}

	public JSONObject uploadFile(String path) {
		JSONObject jsonObj = null;
		try {
			// Returns null for a blank path, a missing or oversized file, an empty reply or
			// unparsable JSON.
			if (path == null || path.trim().length() == 0) {
				return jsonObj;
			}

			File file = new File(path);
			if (!file.isFile()) {
				Logger.error(TAG, "File is not exist");
				return jsonObj;
			}

			// 5120000 bytes is 5000 KiB; a file of exactly that size is still sent.
			if (file.length() > 5120000L) {
				Logger.error(TAG, "File size limit exceeds");
				return jsonObj;
			}

			String result = ApiManager.getInstance().uploadImage(path,
					"https://ads.example/Api/Member/Upload");

			if (result == null || result.length() == 0) {
				return jsonObj;
			}

			jsonObj = new JSONObject(result);
			// The parsed reply is returned even when the code is non-zero, so callers must check
			// "code" and "msg" themselves.
			if (jsonObj.optInt("code") != 0) {
				Logger.warn(TAG, "Upload Image failed: " + jsonObj.optString("msg"));
				return jsonObj;
			}

			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}
			return jsonObj;
		} catch (Exception e) {
			Logger.error(TAG, "doUploadFile", e);
		}
		return jsonObj;
	}
	
	/**
	 * Runs the same checks as uploadFile, but the result is the MediaFile built from the reply's
	 * "data" object rather than the raw reply.
	 */
	public MediaFile uploadPhoneList(String path) {
		MediaFile data = null;
		try {
			if (path == null || path.trim().length() == 0) {
				return data;
			}

			File file = new File(path);
			if (!file.isFile()) {
				Logger.error(TAG, "File is not exist");
				return data;
			}

			if (file.length() > 5120000L) {
				Logger.error(TAG, "File size limit exceeds");
				return data;
			}

			String result = ApiManager.getInstance().uploadImage(path,
					"https://ads.example/zaapi/uploadPhoneList");

			if (result == null || result.length() == 0) {
				return data;
			}

			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optInt("code") != 0) {
				Logger.warn(TAG, "Upload Image failed: " + jsonObj.optString("msg"));
				return data;
			}

			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}
			// If "data" is missing, optJSONObject gives null and the outcome depends on
			// fromFileJson.
			return MediaFile.fromFileJson(jsonObj.optJSONObject("data"));
		} catch (Exception e) {
			Logger.error(TAG, "doUploadFile", e);
		}
		return data;
	}

	/**
	 * Sends the id wrapped as a JSON object in a single "data" parameter, for example {"Id":"42"};
	 * true means the server answered with code 0.
	 */
	public boolean deleteUserFile(String fileId) {
		try {

			JSONObject obj = new JSONObject();
			obj.put("Id", fileId);

			Bundle params = new Bundle();
			params.putString("data", obj.toString());

			String result = ApiManager.getInstance().request(
					"https://ads.example/Api/Member/DeleteFile", params, 2);
			if (result == null || result.length() == 0) {
				return false;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optInt("code") != 0) {
				return false;
			}
			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}

			if (jsonObj.optInt("code") != 0) {
				ToastUtils.showToast(jsonObj.optString("msg", ""));
			}

			return true;

		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return false;
	}

	/**
	 * Works like deleteUserFile, with both the id and the new name in the "data" JSON; a failing
	 * code is logged with the server's message.
	 */
	public boolean renameUserFile(String fileId, String fileName) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("Id", fileId);
			obj.put("Name", fileName);

			Bundle params = new Bundle();
			params.putString("data", obj.toString());

			String result = ApiManager.getInstance().request(
					"https://ads.example/Api/Member/RenameFile", params, 2);
			if (result == null || result.length() == 0) {
				return false;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optInt("code") != 0) {
				Logger.warn(TAG,
						"doRenameUserFilesUploaded: " + jsonObj.optString("msg"));
				return false;
			}
			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}

			if (jsonObj.optInt("code") != 0) {
				ToastUtils.showToast(jsonObj.optString("msg", ""));
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return false;
	}

	/**
	 * The local name is the last path segment of the URL, so a URL ending in "/img/a.png" becomes
	 * the download folder plus "a.png".
	 */
	public File downloadFile(String fileUrl) {
		File file = null;
		try {
			if (fileUrl == null || fileUrl.trim().length() == 0) {
				Logger.warn(TAG, "Url null");
				return file;
			}

			String path = StorageManager.getInstance().getDownloadFolder() + new File(fileUrl).getName();
			// A file already at that path is returned without downloading, so two URLs ending in
			// the same name share one local file.
			if (StorageManager.getInstance().fileExists(path)) {
				return new File(path);
			}
			ApiManager.getInstance().downloadFile(fileUrl, path);
			// The returned File may not exist if every attempt failed, so callers should check
			// exists(); null comes back only for a blank URL or an exception thrown before this
			// point.
			file = new File(path);
			// Retry the download up to three more times
			int count = 0;
			while (!file.exists() && count++ < 3) {
				ApiManager.getInstance().downloadFile(fileUrl, path);
				file = new File(path);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return file;
	}

	/**
	 * Caches under from, to and page joined by underscores, so from 100, to 200 and page 1 give
	 * "100_200_1". Otherwise it follows the same fetch, cache and fallback steps as getUserFiles.
	 */
	public  ArrayList<Transaction> getTransactionHistory(long from, long to, int i) {
		ArrayList<Transaction> data = null;
		try {
			data = DataCache.getInstance().getTransactionHistoryData(from + "_" + to + "_" + i);
			if (data != null && data.size() != 0) {
				return data;
			}

			Bundle params = new Bundle();
			params.putString("from", String.valueOf(from));
			params.putString("to", String.valueOf(to));
			params.putString("page", String.valueOf(i));
			params.putString("numPerPage", String.valueOf(20));
			String result = ApiManager.getInstance().request("https://ads.example/zaapi/payment/transactionHistory", params, 2);
			
			if (result == null || result.length() == 0) {
				return data;
			}

			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optInt("code") != 0) {
				return data;
			}

			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}

			JSONArray jsonArray = jsonObj.optJSONArray("data");
			if (jsonArray == null || jsonArray.length() == 0) {
				return data;
			}
			data = Transaction.fromJsonArray(jsonArray);

			if (data != null && data.size() != 0) {
				DataCache.getInstance().putTransactionHistoryData(from + "_" + to + "_" + i, data);
			}
			return data;
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return data;
	}

	/**
	 * Sorts the given list in place by date and returns the same list; null and lists shorter than
	 * two come back untouched.
	 */
	public  ArrayList<Transaction> sortByTime(
			ArrayList<Transaction> transactions, boolean isAscending) {
		try {
			if (transactions == null || transactions.size() < 2) {
				return transactions;
			}
			Collections.sort(transactions, new TimeComparator());
			if (isAscending == false) {
				// Descending order comes from reversing the ascending sort, so entries with equal
				// dates also end up in reverse of their sorted order.
				Collections.reverse(transactions);
			}

		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return transactions;
	}

	/**
	 * Follows the same pattern as sortByTime, ordering by the amount field.
	 */
	public  ArrayList<Transaction> sortByKey(ArrayList<Transaction> transactions,
			boolean isAscending) {
		try {
			if (transactions == null || transactions.size() < 2) {
				return transactions;
			}
			Collections.sort(transactions, new KeyComparator());
			if (isAscending == false) {
				Collections.reverse(transactions);
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return transactions;
	}

	/**
	 * Orders ascending by the date field, boxed to Long so that compareTo can be used.
	 */
	class TimeComparator implements Comparator {

		public int compareTime(Transaction w1, Transaction w2) {
			return ((Long) w1.date).compareTo(((Long) w2.date));
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareTime((Transaction) arg0, (Transaction) arg1);
		}
	}

	/**
	 * Orders ascending by the amount field.
	 */
	class KeyComparator implements Comparator {

		public int compareKey(Transaction w1, Transaction w2) {
			return ((Long) w1.amount).compareTo(w2.amount);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareKey((Transaction) o1, (Transaction) o2);
		}
	}

	/**
	 * Unlike the file calls, sends the id as a plain "id" parameter rather than as JSON; true
	 * means the server answered with code 0.
	 */
	public boolean deleteAudience(String audienceId) {
		try {

			Bundle params = new Bundle();
			params.putString("id", audienceId);

			String result = ApiManager.getInstance().request("https://ads.example/Member/DeleteAudience", params,
					1);
			if (result == null || result.length() == 0) {
				return false;
			}
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj.optInt("code") != 0) {
				return false;
			}
			if (!jsonObj.isNull("tk")) {
				AppController.appLabel = jsonObj.optString("tk");
			}
			if (jsonObj.optInt("code") != 0) {
				ToastUtils.showToast(jsonObj.optString("msg", ""));
			}
			return true;
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return false;
	}
}
