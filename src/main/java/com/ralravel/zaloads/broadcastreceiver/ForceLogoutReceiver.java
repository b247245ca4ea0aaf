/*
 * Logs the user out when a FORCE_LOG_OUT broadcast arrives. logout runs an AsyncTask whose
 * background step calls clearAllData, which empties the ad, campaign, notification and config
 * caches and unregisters the Firebase registration id. Back on the main thread, success leads to a
 * profile logout, disabling FeatureFlags, a toast and LoginScreen; failure shows a toast and
 * broadcasts CANCEL_LOADING_DIALOG.
 */
package com.ralravel.zaloads.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralravel.zalo.zalosdk.oauth.k;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.devicetoken.DeviceTokenManager;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.BroadcastUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.LoginScreen;

public class ForceLogoutReceiver extends BroadcastReceiver {
    private static final String TAG = ForceLogoutReceiver.class.getSimpleName();
    
	private void logout(final Context context) {
		try {
			AsyncTask<Void, Void, Boolean> logout = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean bResult = false;
					int nRetry = 0;
					// Up to three attempts: each false from clearAllData raises nRetry, and
					// continue jumps to the while test, so after the third false nRetry is 3 and
					// the task returns false; an exception ends the loop at once.
					do {
						try {
							//clear all data 
							if (clearAllData()) {
								bResult = true;								
								break;
							} else {
								//retry
								nRetry++;
								continue;
							}
						} catch (Exception e) {
							Logger.error(TAG, "doInBackground", e);
							break;
						}
					} while (nRetry < 3);
					return bResult;
				}

				@Override
				protected void onPostExecute(Boolean bResult) {
					super.onPostExecute(bResult);
					try {
						if (bResult) {
							// Reached only after local data was cleared; if this logout returns
							// false, the caches stay cleared and the failure path runs.
							if (UserProfileManager.getInstance().logout()) {
								k.b.b();
								FeatureFlags.enabled = false;

								Logger.info(TAG, "Do logout success");
								ToastUtils.show(R.string.zad__mess_log_out_success);

								Intent intent = new Intent(context,
										LoginScreen.class);
								// A receiver's Context is not an Activity, and Android requires
								// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								
							} else {
								Logger.info(TAG, "do logout failed");
								ToastUtils.show(R.string.zad__mess_log_out_failed);//hien fail
								Intent intent = new Intent();
								intent.setAction("com.ralravel.zaloads.CANCEL_LOADING_DIALOG");
								BroadcastUtils.sendBroadcast2(context, intent);//broadcast dialog					
							}
						} else {
							Logger.info(TAG, "do logout failed");
							ToastUtils.show(R.string.zad__mess_log_out_failed);
							
							Intent intent = new Intent();
							intent.setAction("com.ralravel.zaloads.CANCEL_LOADING_DIALOG");
							BroadcastUtils.sendBroadcast2(context, intent);
						}
					} catch (Exception ex) {
						Logger.info(TAG, ex.toString());
					}
				}
			};
			// The thread pool keeps this task from queuing behind other AsyncTasks on the default
			// serial executor.
			logout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			Logger.error(TAG, e);
		}

	}

	/**
	 * @return false if fails at any data.
	 */
	private boolean clearAllData() {
		// The first exception sets this to false and skips every later step, so a failure partway
		// leaves the following caches and the token registration untouched.
		boolean bResult = true;

		try {
			//clear ad data			
			AdRepository.getInstance().clearCache();
			//clear campaign
			CampaignManager.getInstance().clearCache();		
			//clear notification
			NotificationRepository.getInstance().clearCache();
			//clear config data
			ConfigManager.getInstance().clearCache();
			//clear ad data 
			AdDataManager.getInstance().clear();

			//unregister device token
			String registrationId = FirebaseInstanceId.a().e();
			// A null or blank registrationId skips both the unregister call and the
			// FirebaseInstanceId call after it.
			if(registrationId != null && registrationId.trim().length() != 0){
				DeviceTokenManager.getInstance().unregisterDeviceToken(registrationId);
				FirebaseInstanceId.a().d();
			}

		} catch (Exception e) {
			Logger.error(TAG, "clearAllData", e);
			bResult = false;
		}

		return bResult;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			// Only the FORCE_LOG_OUT action starts a logout; any other action is ignored.
			if (intent.getAction().equals("com.ralravel.zaloads.FORCE_LOG_OUT")) {
				logout(context);
			}			
		}
	}
}
