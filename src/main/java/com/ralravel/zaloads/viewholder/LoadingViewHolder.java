package com.ralravel.zaloads.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row shown at the end of a paged list while the next page loads (layout zad__loading_item).
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
