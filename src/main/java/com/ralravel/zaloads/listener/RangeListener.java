/*
 * Reports a changed range as Number minimum and maximum values.
 */
package com.ralravel.zaloads.listener;

public interface RangeListener {

    void onRangeChanged(Number min, Number max);

}
