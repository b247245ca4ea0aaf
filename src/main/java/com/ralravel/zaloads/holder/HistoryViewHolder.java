package com.ralravel.zaloads.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.viewcontructors.TransactionHistoryView;

/**
 * One transaction row (layout zad__transaction_history_item).
 */
public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final TransactionHistoryView historyView;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        this.root = itemView;
        this.historyView = (TransactionHistoryView) itemView.findViewById(R.id.zad__thi_v_history);
    }
}
