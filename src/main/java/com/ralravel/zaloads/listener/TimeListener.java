/*
 * Reports an updated time value, as a long, for a given section.
 */
package com.ralravel.zaloads.listener;

public interface TimeListener {
    void onTimeUpdated(int section, long time);
}
