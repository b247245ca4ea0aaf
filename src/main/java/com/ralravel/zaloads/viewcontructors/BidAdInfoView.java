/*
 * Shows the bid details of one ad: an optional source link, the package name, the run period and
 * the bid price. The constructors inflate the layout and look up its views once, and setData then
 * writes every field from an AdEntity and its extras.
 */
package com.ralravel.zaloads.viewcontructors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

public class BidAdInfoView extends FrameLayout {
	private static final String TAG = BidAdInfoView.class.getSimpleName();

	private Context context = null;
	private View sourceLinkView = null;
	private TextView sourceLinkText = null;
	private TextView packageNameView = null;
	private TextView runtimeView = null;
	private TextView priceView = null;

	public BidAdInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		initViews();
	}

	public BidAdInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	private void initViews() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.zad__vc_bid_ad_info_layout, this, true);

			sourceLinkView = findViewById(R.id.zad__bvc_v_source_link);
			sourceLinkText = (TextView) findViewById(R.id.zad__bvc_tv_source_link);
			packageNameView = (TextView) findViewById(R.id.zad__bvc_tv_package_name);
			runtimeView = (TextView) findViewById(R.id.zad__bvc_tv_runtime);
			priceView = (TextView) findViewById(R.id.zad__bvc_tv_price);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * Nothing changes when the entity or its extras are null. An exception from any setter is
	 * logged, and the fields set before it keep their new values.
	 */
	public void setData(AdEntity adEntity) {
		try {
			if (adEntity != null && adEntity.extras != null) {
				// A null, empty or whitespace-only target URL hides the link row; otherwise the
				// untrimmed URL is shown and the row made visible.
				if (adEntity.targetUrl == null || adEntity.targetUrl.trim().length() == 0) {
					sourceLinkView.setVisibility(View.GONE);
				}
				else {
					sourceLinkText.setText(adEntity.targetUrl);
					sourceLinkView.setVisibility(View.VISIBLE);
				}

				packageNameView.setText(adEntity.extras.packageName);
				runtimeView.setText(DateFormatter.formatRange(adEntity.startDate, adEntity.endDate, false));
				// The bid price is turned into a string, grouped by
				// NumberFormatUtils.formatThousands, then placed into the shared currency format
				// string, as the other views do.
				priceView.setText(String.format(context.getString(R.string.zad__vnd_format), NumberFormatUtils.formatThousands(String.valueOf(adEntity.extras.bidPrice))));
			}
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}
}
