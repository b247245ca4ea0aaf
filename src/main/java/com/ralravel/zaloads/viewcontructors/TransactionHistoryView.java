/*
 * Shows one row of transaction history: bank name, channel, receipt status, description, date and
 * deposited amount. The constructors inflate the layout and look up the six text views. setData
 * copies a Transaction into them, formatting the channel, date and amount through string resources
 * and utility formatters, and setOnItemInteraction stores a listener in a field.
 */
package com.ralravel.zaloads.viewcontructors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.Transaction;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

public class TransactionHistoryView extends FrameLayout {
	private static final String TAG = TransactionHistoryView.class.getSimpleName();

	private Context context = null;
	private TextView bankNameView = null;
	private TextView channelView = null;
	private TextView dateView = null;
	private TextView receiptView = null;
	private TextView descriptionView = null;
	private TextView depositView = null;
	private ValueChangedListener listener = null;

	public TransactionHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		initViews();
	}

	public TransactionHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	private void initViews() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.zad__vc_transaction_history_contructor_layout, this, true);

			bankNameView = (TextView) findViewById(R.id.zad__thi_tv_bank_name);
			channelView = (TextView) findViewById(R.id.zad__thi_tv_channel);
			dateView = (TextView) findViewById(R.id.zad__thi_tv_date);
			receiptView = (TextView) findViewById(R.id.zad__thi_tv_receipt);
			descriptionView = (TextView) findViewById(R.id.zad__thi_tv_description);
			depositView = (TextView) findViewById(R.id.zad__thi_tv_deposit);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * A null transaction leaves the row unchanged. An exception midway is logged, and the texts
	 * set before it keep their new values.
	 */
	public void setData(Transaction data) {
		if (data != null) {
			try {
				bankNameView.setText(data.bankName);
				channelView.setText(String.format(context.getString(R.string.zad__tv_channel_format), data.channel));

				// The receipt flag picks between two fixed resource strings, so the row always
				// shows one of them once this line runs.
				if (data.receipt) {
					receiptView.setText(context.getString(R.string.zad__tv_has_receipt));
				}
				else {
					receiptView.setText(context.getString(R.string.zad__tv_no_receipt));
				}

				descriptionView.setText(data.content);
				// The date goes through DateUtils.formatTimestamp, the same helper that formats
				// upload dates.
				dateView.setText(DateUtils.formatTimestamp(data.date));
				// The amount is turned into a string, grouped by thousands, then placed into the
				// shared currency format, as in the ad views.
				depositView.setText(String.format(context.getString(R.string.zad__vnd_format), NumberFormatUtils.formatThousands(String.valueOf(data.amount))));
			}
			catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	public void setOnItemInteraction(ValueChangedListener listener) {
		this.listener = listener;
	}
}
