/*
 * Registers and unregisters a push device token with the remote API through the shared ApiManager
 * singleton, returning true or false instead of throwing. Registration sends the token, the
 * platform name and a timestamp. It counts as success only when the JSON reply has code 0, and it
 * copies any "tk" value into AppController.appLabel. Unregistration treats any non-blank reply as
 * success. Every exception is logged and turned into false.
 */
package com.ralravel.zaloads.devicetoken;

import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.util.Logger;

import org.json.JSONObject;

public class DeviceTokenManager {

	private static DeviceTokenManager instance = null;

	private static final String TAG = "a";

	public static DeviceTokenManager getInstance() {
		if (instance == null) {
			instance = new DeviceTokenManager();
		}
		return instance;
	}

	public boolean registerDeviceToken(String deviceToken) {
		boolean isSuccess = false;

		try {
			if (deviceToken == null || deviceToken.trim().length() == 0) {
				return false;
			}

			// Whole seconds since the epoch; integer division drops the milliseconds, so 5999 ms
			// becomes "5".
			String modified = String.valueOf(System.currentTimeMillis() / 1000L);

			Bundle params = new Bundle();
			params.putString("token", deviceToken);
			params.putString("type", "Android");
			params.putString("modified", modified);

			String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/AddDeviceToken", params, 2);

			if (res != null && res.trim().length() != 0) {
				JSONObject jsonObject = new JSONObject(res);
				// optInt returns 0 when "code" is absent, so a reply without it also counts as
				// success.
				int code = jsonObject.optInt("code");
				if (code == 0) {
					if (!jsonObject.isNull("tk")) {
						AppController.appLabel = jsonObject.optString("tk");
					}
					isSuccess = true;
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
			isSuccess = false;
		}
		return isSuccess;
	}

	public boolean unregisterDeviceToken(String deviceToken) {
		boolean isSuccess = false;
		try {

			if (deviceToken == null || deviceToken.trim().length() == 0) {
				return false;
			}

			Bundle params = new Bundle();
			params.putString("token", deviceToken);

			String res = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/RemoveDeviceToken", params, 2);

			// The reply body is not parsed; any non-blank text means success.
			if (res != null && res.trim().length() != 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
		return isSuccess;
	}
}
