/*
 * Holds one recycled list row and finds its package view once, when the holder is built, so
 * binding code can use packageView without searching the layout again.
 */
package com.ralravel.zaloads.ad2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.viewcontructors.AdPackageView;

/**
 * One ad package row (layout zad__ad_package_holder).
 */
public class AdPackageViewHolder extends RecyclerView.ViewHolder {
    public final AdPackageView packageView;

    public AdPackageViewHolder(View itemView) {
        super(itemView);
        this.packageView = (AdPackageView) itemView.findViewById(R.id.zad__aph_v_package);
    }
}
