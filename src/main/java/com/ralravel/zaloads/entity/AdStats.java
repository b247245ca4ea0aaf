/*
 * Holds one ad's statistics counters and turns them into a list of display strings for a table
 * row. buildRow picks the columns from the ad type: VIDEO produces 13 strings and every other type
 * 8. In both cases the last two columns depend on the mission.
 */
package com.ralravel.zaloads.entity;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.constants.AdConstants.AdType;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.PercentUtils;

import java.util.ArrayList;
import java.util.List;

public class AdStats {

	private static final String logTag = "ba";

	public long id;
	public String name;
	public long viewCount;
	public long clickCount;
	public double ratio;
	public double rate;
	public long shareCount;
	public int width;
	public int height;
	public int level;
	public long duration;
	public int rank;
	public String url;
	public String title;
	public String description;
	public long startTime;
	public long endTime;
	public double average;
	public long total;
	public long playCount;
	public long likeCount;
	public long commentCount;
	public long downloadCount;
	public long installCount;

	public String label;
	public boolean flag;

	/**
	 * Zeroes every counter and gives each string an empty value. label and flag are not set here,
	 * so label starts as null and flag as false.
	 */
	public AdStats() {
		id = 0;
		name = "";
		viewCount = 0;
		clickCount = 0;
		ratio = 0.;
		rate = 0.;
		shareCount = 0;
		width = 0;
		height = 0;
		duration = 0;
		rank = 0;
		level = 0;
		url = "";
		title = "";
		description = "";
		startTime = 0;
		endTime = 0;
		average = 0.;
		total = 0;
		playCount = 0;
		likeCount = 0;
		commentCount = 0;
		downloadCount = 0;
		installCount = 0;
	}

	/**
	 * In practice the returned list is not null. If a null item, adType or mission throws partway,
	 * the error is logged and the row holds only the columns added before it. A null mission, for
	 * example, leaves 6 columns for a non-video ad and 11 for a video one.
	 */
	public static List<String> buildRow(AdStats item, AdType adType,
			String mission) {
		List<String> row = null;

		try {
			row = new ArrayList<>();

			switch (adType) {
			// Every type other than VIDEO lands here. The columns are views, clicks, their
			// percentage, duration, endTime and a percentage of clicks against endTime, then two
			// mission columns.
			default:
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.viewCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.clickCount)));
				row.add(PercentUtils.formatPercent(item.viewCount,
						item.clickCount));

				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.duration)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.endTime)));
				row.add(PercentUtils.formatPercentFloat(item.clickCount,
						item.endTime));
				// "shared" missions show placeholder text instead of share figures
				switch (mission) {
				// Both columns take the same string resource, so the row keeps the same length as
				// for other missions.
				case "shared":
					row.add(AppController.getInstance().getString(
							R.string.zad__tv_default_text_1));
					row.add(AppController.getInstance().getString(
							R.string.zad__tv_default_text_1));
					break;
				default:
					// Otherwise a ratio of shareCount to installCount comes first, then the raw
					// shareCount.
					row.add(NumberFormatUtils
							.formatOrDash(PercentUtils.formatRatio(
									item.shareCount, item.installCount)));
					row.add(NumberFormatUtils.formatOrDash(String
							.valueOf(item.shareCount)));
					break;
				}

				break;
			// VIDEO keeps the same first three columns and the same closing four. In between it
			// adds startTime, total, and the play, like, comment and download counts.
			case VIDEO:
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.viewCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.clickCount)));
				row.add(PercentUtils.formatPercent(item.viewCount,
						item.clickCount));

				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.startTime)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.total)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.playCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.likeCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.commentCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.downloadCount)));
				row.add(NumberFormatUtils.formatOrDash(String
						.valueOf(item.endTime)));
				row.add(PercentUtils
						.formatPercentFloat(item.clickCount, item.endTime));

				// Same mission columns as in the default branch.
				switch (mission) {
				case "shared":
					row.add(AppController.getInstance().getString(
							R.string.zad__tv_default_text_1));
					row.add(AppController.getInstance().getString(
							R.string.zad__tv_default_text_1));
					break;
				default:
					row.add(NumberFormatUtils
							.formatOrDash(PercentUtils.formatRatio(
									item.shareCount, item.installCount)));
					row.add(NumberFormatUtils.formatOrDash(String
							.valueOf(item.shareCount)));
					break;
				}

				break;
			}
		} catch (Exception e) {
			Logger.error(logTag, e);
		}
		return row;
	}
}
