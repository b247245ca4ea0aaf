/*
 * Callbacks for expand toggling, percent progress, submission and view refresh.
 */
package com.ralravel.zaloads.callback;

public interface ProgressListener {

    void onToggle(boolean isExpand);

    void onProgress(int percent);

    void submit();

    void updateView();

}
