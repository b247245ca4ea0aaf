package com.ralravel.zaloads.listener;

import com.ralravel.zaloads.entity.IndexedText;

/**
 * Single callback that delivers one loaded IndexedText.
 */
public interface EntityCallback {

    void onEntityLoaded(IndexedText entity);

}
