/*
 * Holds a province row's name TextView, looked up once when the holder is made; it is null if the
 * layout lacks that id.
 */
package com.ralravel.zaloads.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;

public class ProvinceViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;

    public ProvinceViewHolder(View itemView) {
        super(itemView);
        this.nameView = (TextView) itemView.findViewById(R.id.zad__pi_tv_name);
    }
}
