package com.ralravel.zaloads.listener;

import com.ralravel.zaloads.entity.IndexedLabel;

/**
 * Single callback that delivers one loaded IndexedLabel.
 */
public interface EntityCallback {

    void onEntityLoaded(IndexedLabel entity);

}
