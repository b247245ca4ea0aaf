/*
 * Reports upload progress for a position as bytes uploaded out of a total.
 */
package com.ralravel.zaloads.listener;

public interface ProgressCallback {

    void onBytesUpdated(int position, long uploaded, long total);

}
