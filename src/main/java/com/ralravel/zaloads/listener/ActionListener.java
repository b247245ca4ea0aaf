/*
 * Single no-argument callback fired when an action has been performed.
 */
package com.ralravel.zaloads.listener;

public interface ActionListener {

    void onActionPerformed();

}
