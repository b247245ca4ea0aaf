package com.ralravel.zaloads.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;

public class OptionViewHolder extends RecyclerView.ViewHolder
{
    public final View root;
    public final TextView titleView;

    public OptionViewHolder(View view)
    {
        super(view);
        this.root = view;
        this.titleView = (TextView) view.findViewById(R.id.zad__oi_title);
    }
}
