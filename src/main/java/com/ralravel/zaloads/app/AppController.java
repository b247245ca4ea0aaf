/*
 * Sets up the process when the Android application starts. It records itself and its context in
 * static fields, initializes AppSetup as an APP build, and installs a default EventBus that does
 * not log events with no subscriber. Failures are logged and do not stop the launch.
 */
package com.ralravel.zaloads.app;

import a.a.a.a.c;

import android.content.Context;

import com.crashlytics.android.a_2;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zaloads.setup.AppSetup;
import com.ralravel.zaloads.util.Logger;

public class AppController extends ZaloSDKApplication {
	private static AppController instance;
	private static Context appContext;

	public static String appLabel = "";

	public static synchronized AppController getInstance() {
		return instance;
	}

	public Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Assigned first, so getInstance() is non-null even if a later step throws.
			instance = this;

			//init crash reporting
			c.a(this, new a_2());

			appContext = getApplicationContext();

			//init AppSetup
			AppSetup.init(this);
			AppSetup.getInstance().setType(AppSetup.AppType.APP);

			org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).installDefaultEventBus();

		} catch (Exception ex) {
			Logger.error("AppController", ex);
		}
	}
}
