/*
 * Single callback that receives a selected value as any Number type.
 */
package com.ralravel.zaloads.listener;

public interface ValueSelectListener {

    void onValueSelected(Number value);

}
