/*
 * Shows the app version for a fixed delay and then replaces itself with LoadingScreen. onCreate
 * builds the view and starts a 1.5-second CountDownTimer through onRetry, then logs only whether a
 * Firebase token was available. Back presses are ignored, so the timer is the way forward.
 * onDestroy cancels the timer so that it cannot start LoadingScreen after this activity is gone.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.util.AppInfo;
import com.ralravel.zaloads.util.Logger;

public class SplashScreen extends BaseActivity {
    private TextView versionView = null;
    private CountDownTimer loadingTimer = null;

    private void onRetry(){
        versionView = (TextView) findViewById(R.id.zad__ac_tv_version);
        try{
            String ver = AppInfo.getVersionName();
            versionView.setText(String.format(getString(R.string.zad__tv_version), ver));

            // The timer runs 1500 ms with a 1000 ms tick, and onTick is empty, so only onFinish
            // matters. Calling finish after startActivity removes the splash from the back stack.
            loadingTimer = new CountDownTimer(1500, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    Intent i = new Intent(SplashScreen.this, LoadingScreen.class);
                    startActivity(i);
                    finish();
                }
            };
            loadingTimer.start();
        }
        catch (Exception e){
            Logger.logError("initData",e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // don't anything.
    }

    @Override
    protected void onDestroy() {
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zad__activity_splash);
        try
        {
            onRetry();
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // Only whether a token exists is logged, never the token itself.
            Log.e("FireBaseToken", refreshedToken != null ? "Token received" : "No token");
        }
        catch (Exception e)
        {
            Logger.logError("FireBaseToken", e.toString());
        }
    }
}
