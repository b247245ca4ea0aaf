/*
 * Single callback that receives the index chosen by a selection.
 */
package com.ralravel.zaloads.listener;

public interface IndexListener {

    void onIndexSelected(int index);

}
