package com.ralravel.zaloads.setup;

import android.content.Context;

public class AppSetup {

    public enum AppType {
        APP
    }

    private static AppSetup instance;

    private final Context context;
    private AppType type;

    private AppSetup(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppSetup(context);
        }
    }

    public static AppSetup getInstance() {
        return instance;
    }

    public void setType(AppType type) {
        this.type = type;
    }
}
