/*
 * Keeps one row's root view and its file view, both found once at construction, so binding code
 * can fill fileView and attach a tap handler to the whole row through rootView.
 */
package com.ralravel.zaloads.ad2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.viewcontructors.UserFileUploadedView;

/**
 * One uploaded file row (layout zad__user_file_uploaded_item).
 */
public class UserFileViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final UserFileUploadedView fileView;

    public UserFileViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.fileView = (UserFileUploadedView) itemView.findViewById(R.id.zad__ufu_v_file);
    }
}
