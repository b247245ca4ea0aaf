/*
 * Shows one ad package as a name, a formatted price and a live countdown to the end of its
 * auction. Both constructors inflate the layout. setData fills the texts and passes the
 * milliseconds left to startCountDown, which cancels any running timer before it builds a new one,
 * so a view filled again is driven by a single timer.
 */
package com.ralravel.zaloads.viewcontructors;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AdPackageEntity;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.concurrent.TimeUnit;

public class AdPackageView extends FrameLayout {
	private static final String TAG = AdPackageView.class.getSimpleName();

	private Context context = null;
	private TextView nameView = null;
	private TextView priceView = null;
	private TextView remainingView = null;
	private CountDownTimer countDownTimer = null;

	public AdPackageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;

		initViews();
	}

	public AdPackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	private void initViews() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.zad__vc_ad_package_layout, this, true);

			nameView = (TextView) findViewById(R.id.zad__bi_ad_name);
			priceView = (TextView) findViewById(R.id.zad__bi_ad_price);
			remainingView = (TextView) findViewById(R.id.zad__bi_ad_remaining);
		}
		catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * Runs under the object's lock. A non-positive duration hides the remaining line instead of
	 * starting a timer.
	 */
	private synchronized void startCountDown(long expTime) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		if (expTime <= 0) {
			remainingView.setVisibility(GONE);
			return;
		}

		if (remainingView != null) {
			// Ticks once a second for expTime milliseconds, and each tick sets VISIBLE again, so a
			// line hidden for an earlier expired package comes back.
			countDownTimer = new CountDownTimer(expTime, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					remainingView.setVisibility(VISIBLE);

					// Example: 90,061,000 ms gives 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute
					// and 1 second, and any unit that is zero is left out of the text.
					long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
					long hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
					long minutes = (millisUntilFinished / (1000 * 60)) % 60;
					long seconds = (millisUntilFinished / 1000) % 60;

					String timePrefix = context.getString(R.string.zad__time_prefix);
					String dayStr = context.getString(R.string.zad__day);
					String hourStr = context.getString(R.string.zad__hour);
					String minStr = context.getString(R.string.zad__minute);
					String secStr = context.getString(R.string.zad__second);

					StringBuilder sb = new StringBuilder();
					sb.append(timePrefix);

					if (days > 0) {
						sb.append(" ").append(days).append(" ").append(dayStr);
					}

					if (hours > 0) {
						sb.append(" ").append(hours).append(" ").append(hourStr);
					}

					if (minutes > 0) {
						sb.append(" ").append(minutes).append(" ").append(minStr);
					}

					// seconds are shown only when less than an hour remains
					if (days == 0 && hours == 0) {
						sb.append(" ").append(seconds).append(" ").append(secStr);
					}

					remainingView.setText(sb.toString());
				}

				@Override
				public void onFinish() {
					// At the end the text switches to the end message, drawn in the title color.
					remainingView.setTextColor(ContextCompat.getColor(context, R.color.zad__titleText));
					remainingView.setText(R.string.zad__mess_end);
				}
			};

			countDownTimer.start();
		}
	}

	/**
	 * Returns the timer last started, or null when none was started or the last duration was not
	 * positive.
	 */
	public CountDownTimer getCountDownTimer() {
		if (countDownTimer == null) return null;
		return countDownTimer;
	}

	/**
	 * A null entity is ignored. Without auction settings, the price and countdown keep what an
	 * earlier call set, and exceptions are logged.
	 */
	public void setData(AdPackageEntity data) {
		if (data != null) {
			try {
				nameView.setText(data.name);

				if (data.settings.auction != null) {
					priceView.setText(String.format(context.getString(R.string.zad__vnd_format), NumberFormatUtils.formatThousands(String.valueOf(data.settings.auction.initialPrice))));
					long current = System.currentTimeMillis();
					// end time is given in seconds
					long remaining = (data.settings.auction.bidEndDate * 1000L) - current;

					// The long literal keeps the seconds-to-milliseconds conversion in long
					// arithmetic. An end 100 seconds away gives about 100,000 ms, and an end
					// already past gives a negative value that hides the line.
					startCountDown(remaining);
				}
			}
			catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}
}
