/*
 * Tests DateUtils, DateFormatter, NumberFormatUtils and PercentUtils against fixed inputs. For
 * every test, the device defaults are set to UTC and Locale.US and restored afterwards. Week
 * windows are checked for an ended and a running campaign, then durations, labels, email and URL
 * checks, thousands grouping with currency units, and percent and ratio rounding, including the
 * "-" shown for a zero base.
 */
package com.ralravel.zaloads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralravel.zaloads.entity.RetryConfig;
import com.ralravel.zaloads.enums.Currency;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date windows and the texts the screens show for dates, money and ratios.
 */
@RunWith(RobolectricTestRunner.class)
public class DateAndNumberFormatsTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    private TimeZone zone;
    private Locale locale;

    /** A device set to another zone: the app's dates are Vietnam dates all the same. */
    @Before
    public void deviceInAnotherZone() {
        // The previous defaults are kept so restore can put them back; other tests in the same JVM
        // would otherwise run in UTC and US.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void weekOfAnEndedCampaignIsTheSevenDaysUpToItsEndDay() {
        // 10/03/2024 12:00 in Vietnam, in seconds.
        RetryConfig week = DateUtils.getWeekInfo(1710046800L);

        // The end time is given in seconds but the window comes back in milliseconds, in maxDelay
        // (end) and minDelay (start). maxDelay is 43199999 ms after the given noon, which is the
        // last millisecond of that day. maxDelay minus minDelay is 604799999, which is 7 * DAY -
        // 1, so the window covers seven whole days.
        assertEquals(7, week.maxRetries);
        assertEquals(1710089999999L, week.maxDelay);
        assertEquals(1709485200000L, week.minDelay);
        // With true, formatRange takes milliseconds; with false, it takes seconds. Both give the
        // same text.
        assertEquals("04/03/2024 - 10/03/2024", DateFormatter.formatRange(week.minDelay, week.maxDelay, true));
        assertEquals("04/03/2024 - 10/03/2024", DateFormatter.formatRange(week.minDelay / 1000, week.maxDelay / 1000, false));
        // An end time of 0 gives no window at all.
        assertNull(DateUtils.getWeekInfo(0));
    }

    @Test
    public void weekOfARunningCampaignEndsToday() {
        // An end thirty days from now, in seconds, is a campaign still running, so the window ends
        // today instead of at the campaign end; maxRetries is 3 here.
        long nextMonth = System.currentTimeMillis() / 1000 + 30 * 86400L;

        RetryConfig week = DateUtils.getWeekInfo(nextMonth);

        // The expected end of today is built on the app's Vietnam calendar, so it does not depend
        // on the UTC default set above.
        Calendar endOfToday = DateUtils.newVietnamCalendar();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MILLISECOND, 999);
        assertEquals(3, week.maxRetries);
        assertEquals(endOfToday.getTimeInMillis(), week.maxDelay);
        assertEquals(7 * DAY - 1, week.maxDelay - week.minDelay);
    }

    @Test
    public void durationsAndLabels() {
        // 3725000 ms is 3725 s, which is 62 minutes 5 seconds: minutes are not folded into hours.
        // 9500 ms drops the half second to "00:09", and 0 gives an empty string.
        assertEquals("62:05", DateUtils.formatDuration(3725000));
        assertEquals("00:09", DateUtils.formatDuration(9500));
        assertEquals("", DateUtils.formatDuration(0));
        // The two parts are joined with " - "; a blank second part leaves the first alone.
        assertEquals("Running - until the budget ends", DateFormatter.format("Running", "until the budget ends"));
        assertEquals("Paused", DateFormatter.format("Paused", " "));
        // Spaces around an email are tolerated, and a missing domain is rejected.
        assertTrue(DateFormatter.isValidEmail(" lan@shop.vn "));
        assertFalse(DateFormatter.isValidEmail("lan@"));
        assertTrue(DateFormatter.isValidUrl("http://shop.vn/sale?x=1"));
        assertFalse(DateFormatter.isValidUrl("not a link"));
    }

    @Test
    public void moneyIsGroupedByThousandsAndZeroShowsAsDash() {
        // Commas go every three digits from the right, and inner zeros are kept, for example
        // 1050000 gives "1,050,000".
        assertEquals("999", NumberFormatUtils.formatThousands("999"));
        assertEquals("1,005", NumberFormatUtils.formatThousands("1005"));
        assertEquals("1,000,000", NumberFormatUtils.formatThousands("1000000"));
        assertEquals("1,050,000", NumberFormatUtils.formatThousands("1050000"));
        // VND adds " VND", DONG adds "₫" with no space, and DEFAULT adds no unit. A zero amount
        // shows as "-" whatever the unit.
        assertEquals("1,500 VND", NumberFormatUtils.formatWithUnit("1500", Currency.VND));
        assertEquals("1,500₫", NumberFormatUtils.formatWithUnit("1500", Currency.DONG));
        assertEquals("1,500", NumberFormatUtils.formatWithUnit("1500", Currency.DEFAULT));
        assertEquals("-", NumberFormatUtils.formatWithUnit("0", Currency.VND));
        assertEquals("-", NumberFormatUtils.formatOrDash("0"));
    }

    @Test
    public void ratiosRoundToTwoDecimalsAndNoBaseShowsAsDash() {
        // 1 of 3 is 33.333... percent, which gives "33.33"; 2 of 3 is 66.666..., which rounds up
        // to "66.67". A zero base gives "-".
        assertEquals("33.33", PercentUtils.formatPercent(1, 3));
        assertEquals("66.67", PercentUtils.formatPercent(2, 3));
        assertEquals("-", PercentUtils.formatPercent(5, 0));
        // formatPercentFloat does not multiply by 100: 3 over 2 gives "1.5". formatRatio rounds
        // 5/2 = 2.5 up to "3" and gives "0", not "-", for a zero base.
        assertEquals("1.5", PercentUtils.formatPercentFloat(3, 2));
        assertEquals("-", PercentUtils.formatPercentFloat(3, 0));
        assertEquals("3", PercentUtils.formatRatio(5, 2));
        assertEquals("0", PercentUtils.formatRatio(5, 0));
    }
}
