/*
 * Paired callbacks that mark when a load begins and when it ends.
 */
package com.ralravel.zaloads.callback;

public interface LoadingListener {

    void onLoadStart();

    void onLoadEnd();

}
