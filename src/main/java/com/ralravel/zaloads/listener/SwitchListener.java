/*
 * Reports a switch change, passing the switch widget and the related AdStats.
 */
package com.ralravel.zaloads.listener;

import com.ralravel.zaloads.entity.AdStats;
import com.ralravel.zaloads.uicomponent.MySwitchCompat;

public interface SwitchListener {

    void onSwitchChanged(MySwitchCompat switchBt, AdStats stats);

}
