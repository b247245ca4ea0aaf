/*
 * Reports tab or item selection, a result, a chosen audience or a retry; every method except
 * onRetry also takes a Fragment.
 */
package com.ralravel.zaloads.callback;

import android.support.v4.app.Fragment;

import com.ralravel.zaloads.entity.AudienceEstimateEntity;

public interface FragmentNavigator {

    void onTabSelected(int index, Fragment fragment);

    void onItemSelected(long itemId, Fragment fragment);

    void onResult(Fragment fragment, Object data);

    void onAdSelected(AudienceEstimateEntity audience, Fragment fragment);

    void onRetry();

}
