/*
 * Reports a changed value of any object type for a given section.
 */
package com.ralravel.zaloads.listener;

public interface ValueChangedListener {
    void onValueChanged(int section, Object value);
}
