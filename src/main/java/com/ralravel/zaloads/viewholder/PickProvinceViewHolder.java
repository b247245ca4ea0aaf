/*
 * Holds a province row's check icon and title, found once when the holder is made so binding needs
 * no lookups; either is null if the layout lacks its id.
 */
package com.ralravel.zaloads.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;

public class PickProvinceViewHolder extends RecyclerView.ViewHolder {
    public final View checkIcon;
    public final TextView titleView;

    public PickProvinceViewHolder(View itemView) {
        super(itemView);
        this.checkIcon = itemView.findViewById(R.id.zad__ppi_iv_check);
        this.titleView = (TextView) itemView.findViewById(R.id.zad__ppi_tv_title);
    }
}
