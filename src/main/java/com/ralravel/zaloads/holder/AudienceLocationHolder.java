package com.ralravel.zaloads.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;

/**
 * Row of an audience built from locations or provinces (layout
 * zad__audience_location_targeting_layout).
 */
public class AudienceLocationHolder extends RecyclerView.ViewHolder {
    public final TextView idText;
    public final TextView nameText;
    public final TextView createdText;
    public final View selectButton;
    public final View editButton;

    public AudienceLocationHolder(View itemView) {
        super(itemView);
        this.idText = (TextView) itemView.findViewById(R.id.zad__alt_tv_id);
        this.nameText = (TextView) itemView.findViewById(R.id.zad__alt_tv_name);
        this.createdText = (TextView) itemView.findViewById(R.id.zad__alt_tv_created);
        this.selectButton = itemView.findViewById(R.id.zad__alt_v_select);
        this.editButton = itemView.findViewById(R.id.zad__alt_v_edit);
    }
}
