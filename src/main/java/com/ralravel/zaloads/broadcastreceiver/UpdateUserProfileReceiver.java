/*
 * Refreshes the user profile when a FORCE_DOWNLOAD_PROFILE broadcast arrives. If the network is
 * available, an AsyncTask fetches the profile in the background. On success it sends
 * FORCE_UPDATE_NOTIFICATION through BroadcastUtils. With no network it only logs a message.
 */
package com.ralravel.zaloads.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.BroadcastUtils;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.Logger;

public class UpdateUserProfileReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateUserProfileReceiver.class.getSimpleName();

    private void downloadProfile(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            AsyncTask<Void, Void, Boolean> taskDownload = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Stays false when fetchUserProfile returns null or throws, so both cases take
                    // the failed branch in onPostExecute, which only logs.
                    Boolean bResult = false;
                    try {
                        if (UserProfileManager.getInstance().fetchUserProfile(true) != null) {
                            bResult = true;
                        } else {
                            bResult = false;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return bResult;
                }

                @Override
                protected void onPostExecute(Boolean bResult) {
                    super.onPostExecute(bResult);
                    try {
                        if (bResult) {
                            Logger.debug(TAG, "Get user data success");
                            Intent intent = new Intent();
                            intent.setAction("com.ralravel.zaloads.FORCE_UPDATE_NOTIFICATION");
                            BroadcastUtils.sendBroadcastFromApp(intent);
                        } else {
                            Logger.debug(TAG, "Get user data failed");
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            };
            // From Honeycomb on, execute() runs tasks one at a time, so executeOnExecutor with the
            // thread pool keeps the download from waiting behind other tasks. Older versions fall
            // back to execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                taskDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                taskDownload.execute();
            }

        } else {
            // With no connection nothing is fetched and no broadcast is sent; the message is only
            // written to the log, not shown to the user.
            Logger.info(TAG, context.getString(R.string.zad__mess_no_connection));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Only this action triggers a download; other actions are ignored.
            if (intent.getAction().equals(
                    "com.ralravel.zaloads.FORCE_DOWNLOAD_PROFILE")) {
                downloadProfile(context);
            }
        }
    }
}
