package com.ralravel.zaloads.entity;

/**
 * A date range: minDelay is the start and maxDelay the end (milliseconds from
 * DateUtils.getWeekInfo, seconds from CampaignManager.getDateRange), and maxRetries the id of the
 * date filter it stands for (7 = custom range, 3 = last seven days).
 */
public class RetryConfig {
	public long minDelay;
	public long maxDelay;
	public int maxRetries;

	public RetryConfig() {
		this.minDelay = 0;
		this.maxDelay = 0;
		this.maxRetries = 0;
	}
}
