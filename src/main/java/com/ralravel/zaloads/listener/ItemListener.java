/*
 * Reports a position change, or an item updated or removed at a position.
 */
package com.ralravel.zaloads.listener;

public interface ItemListener {

    void onPositionChanged(int position);

    void onItemUpdated(int position, Object data);

    void onItemRemoved(int position, Object data);

}
