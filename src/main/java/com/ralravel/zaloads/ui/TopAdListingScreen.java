/*
 * Hosts TopAdListingFragment in the main container of the notification base activity. onCreate
 * adds the fragment only on a fresh start, because after recreation the fragment manager restores
 * the existing one. Each new intent replaces it with a fresh instance.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adview.TopAdListingFragment;
import com.ralravel.zaloads.ui.baseui.NotificationActivity;

public class TopAdListingScreen extends NotificationActivity {

    private void initDialogs() {
        Fragment fragment = new TopAdListingFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.zad__main_container, fragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__pt_ads_listing);
        addChildLayout(R.layout.scs__activity_top_ad_listing_screen);

        if (savedInstanceState == null) {
            initDialogs();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initDialogs();
    }
}
