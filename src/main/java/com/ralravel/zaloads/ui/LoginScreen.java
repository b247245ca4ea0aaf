package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.oauth.i;
import com.ralravel.zalo.zalosdk.oauth.k;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.analytics.AnalyticsTracker;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.baseui.BaseActivity;

/**
 * Signs in through the sign-in SDK. The user id becomes the access token and the oauth code the
 * session secret; LoadingScreen then runs the startup again with the new session.
 */
public class LoginScreen extends BaseActivity {
	public final static String logTag = LoginScreen.class.getSimpleName();

	// UI components
	private TextView messageText = null;
	private Button loginButton = null;

	private void onRetry() {
		this.messageText = (TextView) this.findViewById(R.id.zad__lg_tv_message);
		this.loginButton = (Button) this.findViewById(R.id.zad__lg_btn_login);
	}

	private void setListeners() {
		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Signing in needs a network. Offline, the screen stays and a toast is shown.
				if (NetworkUtils.isNetworkAvailable(LoginScreen.this)) {
					LoginScreen.this.loginWithZaloSdk();
				} else {
					ToastUtils.show(R.string.zad__mess_no_connection_1);
				}
			}
		});
	}

	private void loginWithZaloSdk() {
		try {
			this.loginButton.setEnabled(false);

			k.b.login(this, new i() {
				@Override
				public void a(boolean loginSucceed, int error, long userId, String oAuthCode) {
					if (loginSucceed && error == 0) {
						LoginScreen.this.onLoginSucceed(userId, oAuthCode);
					} else {
						LoginScreen.this.onLoginFailed(error);
					}
				}
			});
		} catch (Exception ex) {
			Logger.error(logTag, "loginWithZaloSdk", ex);
			this.loginButton.setEnabled(true);
		}
	}

	private void onLoginSucceed(long userId, String oAuthCode) {
		try {
			UserProfileManager.getInstance().saveAccessToken(String.valueOf(userId));
			UserProfileManager.getInstance().saveSessionSecret(oAuthCode);

			Intent intent = new Intent(this, LoadingScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			this.finish();
		} catch (Exception ex) {
			Logger.error(logTag, ex);
			this.loginButton.setEnabled(true);
		}
	}

	private void onLoginFailed(int error) {
		try {
			AnalyticsTracker.getInstance(this.getApplicationContext()).logLoginError(error);
		} catch (Exception ex) {
			Logger.error(logTag, ex);
		}

		this.messageText.setText(String.format(this.getString(R.string.zad__mess_login_failed), error));
		this.loginButton.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		k.b.a(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.zad__activity_login);

		this.onRetry();
		this.setListeners();
	}
}
