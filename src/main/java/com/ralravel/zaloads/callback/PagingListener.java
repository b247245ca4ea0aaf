/*
 * Callbacks that ask for the next page, the previous page or a reload.
 */
package com.ralravel.zaloads.callback;

public interface PagingListener {

    void onNextPage();

    void onPrevPage();

    void onReload();

}
