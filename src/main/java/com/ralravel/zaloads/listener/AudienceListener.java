/*
 * Callbacks for a custom audience being changed at a list position, selected or removed.
 */
package com.ralravel.zaloads.listener;

import com.ralravel.zaloads.entity.CustomAudienceEntity;

public interface AudienceListener {

    void onAudienceChanged(int position, CustomAudienceEntity audience);

    void onAudienceSelected(CustomAudienceEntity audience);

    void onAudienceRemoved(CustomAudienceEntity audience);

}
