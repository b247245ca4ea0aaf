/*
 * Wraps a row view in a RecyclerView holder without looking up any of its children.
 */
package com.ralravel.zaloads.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DefaultViewHolder extends RecyclerView.ViewHolder {
    public DefaultViewHolder(View itemView) {
        super(itemView);
    }
}
