/*
 * Reports an ad click with its audience estimate, and reports ad show and hide.
 */
package com.ralravel.zaloads.callback;

import com.ralravel.zaloads.entity.AudienceEstimateEntity;

public interface AdActionListener {

    void onAdClicked(AudienceEstimateEntity ad);

    void onAdShown();

    void onAdHidden();

}
