package com.ralravel.zaloads.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;

/**
 * Row of an audience built from a phone list (layout zad__audience_phone_targeting_layout).
 */
public class AudiencePhoneHolder extends RecyclerView.ViewHolder {
    public final TextView idText;
    public final TextView nameText;
    public final TextView createdText;
    public final View removeButton;
    public final View editButton;

    public AudiencePhoneHolder(View itemView) {
        super(itemView);
        this.idText = (TextView) itemView.findViewById(R.id.zad__apt_tv_id);
        this.nameText = (TextView) itemView.findViewById(R.id.zad__apt_tv_name);
        this.createdText = (TextView) itemView.findViewById(R.id.zad__apt_tv_created);
        this.removeButton = itemView.findViewById(R.id.zad__apt_v_remove);
        this.editButton = itemView.findViewById(R.id.zad__apt_v_edit);
    }
}
