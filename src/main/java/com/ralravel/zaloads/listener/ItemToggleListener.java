/*
 * Reports a grouped item at a position being checked or unchecked.
 */
package com.ralravel.zaloads.listener;

import com.ralravel.zaloads.entity.GroupedItemEntity;

public interface ItemToggleListener {

    void onItemToggled(int position, GroupedItemEntity item, boolean isChecked);

}
