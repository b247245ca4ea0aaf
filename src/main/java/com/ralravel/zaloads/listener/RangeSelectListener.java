/*
 * Reports a selected range as Number minimum and maximum values.
 */
package com.ralravel.zaloads.listener;

public interface RangeSelectListener {

    void onRangeSelected(Number min, Number max);

}
