// Stand-in for the sign-in SDK's Application base class (no registry here serves the SDK).
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication extends Application {

    public ZaloSDKApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        k.b = new k(this);
    }
}
