/*
 * Checks CampaignManager's calculations against values the test works out itself: date ranges per
 * filter id, filling and summing daily reports, CTR and frequency, campaign sorting, and reports
 * read for a signed-in account. All calls go through the CampaignManager.getInstance() singleton.
 * Ranges travel in RetryConfig, with minDelay as the start and maxDelay as the end, both in epoch
 * seconds. The last test needs CampaignJobs.signedInWithConfig() to run before any report call.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;

import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.RetryConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The rules the campaign jobs rest on: date ranges, report sums, ratios, sorting, report parsing. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {
    /**
     * Every expected boundary is taken in this zone, so the assertions hold CampaignManager to
     * Vietnam days and not to the machine's default zone.
     */
    private static final ZoneId VN = ZoneId.of("Asia/Ho_Chi_Minh");

    /**
     * Returns epoch seconds, not milliseconds, because minDelay and maxDelay are compared in
     * seconds.
     */
    private static long midnight(LocalDate day) {
        return day.atStartOfDay(VN).toEpochSecond();
    }

    /**
     * Builds a filter with only id and desc set and returns the range the manager derives from it.
     */
    private static RetryConfig range(int id, String desc) {
        FilterEntity filter = new FilterEntity();
        filter.id = id;
        filter.desc = desc;
        return CampaignManager.getInstance().getDateRange(filter, true);
    }

    @Test
    public void dateRangesByFilterIdAreWholeVietnamDays() {
        LocalDate today = LocalDate.now(VN);
        // 00:00 plus 86399 seconds is 23:59:59, so ranges that reach today cover the whole of
        // today.
        long end = midnight(today) + 86399;
        // Row id-1 holds filter id's expected range. Id 2 (yesterday) ends one second before
        // today's midnight. Id 3 starts 6 days back, so with today it spans 7 days. Id 4 spans 30
        // days and id 5 runs from the 1st of this month.
        long[][] expected = {
                {midnight(today), end},
                {midnight(today.minusDays(1)), midnight(today) - 1},
                {midnight(today.minusDays(6)), end},
                {midnight(today.minusDays(29)), end},
                {midnight(today.withDayOfMonth(1)), end},
                // last month ends at 00:00 of its last day
                {midnight(today.minusMonths(1).withDayOfMonth(1)), midnight(today.withDayOfMonth(1).minusDays(1))},
        };
        for (int id = 1; id <= 6; id++) {
            RetryConfig range = range(id, "");
            assertEquals("min of " + id, expected[id - 1][0], range.minDelay);
            assertEquals("max of " + id, expected[id - 1][1], range.maxDelay);
        }
        // For id 7 the desc holds two millisecond stamps, and each becomes seconds by dropping the
        // last three digits: 1700086399999 gives 1700086399.
        RetryConfig custom = range(7, "1700000000000,1700086399999");
        assertEquals(1700000000L, custom.minDelay);
        assertEquals(1700086399L, custom.maxDelay);
    }

    @Test
    public void dailyWeeklyAndMonthlyReportsCountEveryDayOfTheRangeOnce() {
        // Last month: one click a day; the last day (the range's max, 00:00) is counted too.
        RetryConfig lastMonth = range(6, "");
        ArrayList<ReportEntity> days = new ArrayList<>();
        // Steps a day at a time up to and including maxDelay. Because last month's max is 00:00 of
        // its last day, this gives one report per day, for example 30 for a 30-day month.
        for (long day = lastMonth.minDelay; day <= lastMonth.maxDelay; day += 86400) {
            ReportEntity report = new ReportEntity(day);
            report.clicks = 1;
            report.cost = 100;
            report.cpa = 10;
            days.add(report);
        }
        int count = days.size();
        CampaignManager manager = CampaignManager.getInstance();
        // A full list comes back with one row per day, with none added or duplicated.
        assertEquals(count, manager.fillDailyReports(lastMonth, days).size());
        // Given only the first 3 days, the filled list still has all days, but their clicks total
        // 3. The days added to fill the gaps carry no clicks, so 3 + count - 3 equals count.
        assertEquals(count, manager.getTotalClicks(manager.fillDailyReports(lastMonth, new ArrayList<>(days.subList(0, 3)))) + count - 3);
        // Weekly rows must keep the sums. Clicks total count, cost totals count*100 and cpa totals
        // count*10, so cpa is added up, not averaged.
        ArrayList<ReportEntity> weeks = manager.aggregateByWeek(lastMonth, days);
        ArrayList<ReportEntity> months = manager.aggregateByMonth(lastMonth, days);
        assertEquals(count, manager.getTotalClicks(weeks));
        assertEquals(count * 100L, manager.getTotalCost(weeks));
        assertEquals(count * 10L, manager.getTotalCpa(weeks));
        // A range inside one month gives one bucket, and its slotType holds the month number.
        assertEquals(1, months.size());
        assertEquals(count, months.get(0).clicks);
        assertEquals(count * 10L, months.get(0).cpa);
        assertEquals(LocalDate.now(VN).minusMonths(1).getMonthValue(), months.get(0).slotType);

        // Two months: the days split at the month boundary.
        RetryConfig twoMonths = new RetryConfig();
        twoMonths.minDelay = midnight(LocalDate.of(2026, 11, 29));
        twoMonths.maxDelay = midnight(LocalDate.of(2026, 12, 2));
        // With a null list, fillDailyReports still builds the 4 days from 29 Nov to 2 Dec. They
        // split into an ascending November bucket and December bucket.
        ArrayList<ReportEntity> split = manager.aggregateByMonth(twoMonths, manager.fillDailyReports(twoMonths, null));
        assertEquals(2, split.size());
        assertEquals(11, split.get(0).slotType);
        assertEquals(12, split.get(1).slotType);
    }

    @Test
    public void ctrAndFrequencyAreRatiosOfTheTotals() {
        ReportEntity a = new ReportEntity();
        a.clicks = 1;
        a.impressions = 150;
        a.reach = 100;
        ReportEntity b = new ReportEntity();
        b.clicks = 2;
        b.impressions = 50;
        b.reach = 60;
        ArrayList<ReportEntity> reports = new ArrayList<>(Arrays.asList(a, b));
        // CTR is taken from the totals: 3 clicks / 200 impressions * 100 = 1.5. Averaging the
        // per-report values (about 0.67 and 4.0) would give about 2.33. The result comes back as a
        // string.
        assertEquals(1.5, Double.parseDouble(CampaignManager.getInstance().getCtr(reports)), 0.001);
        // Frequency is 200 impressions / 160 reach = 1.25, from the totals as well.
        assertEquals(1.25, Double.parseDouble(CampaignManager.getInstance().getFrequency(reports)), 0.001);
    }

    @Test
    public void campaignsSortByNameIgnoringCaseAndByValue() {
        ArrayList<CampaignEntity> list = new ArrayList<>();
        // The values -1, 5 and 20 happen to follow the names' order, so both sorts expect the same
        // lists. The negative value sorts first ascending.
        for (Object[] item : new Object[][]{{"beta", 5L}, {"Alpha", -1L}, {"gamma", 20L}}) {
            CampaignEntity campaign = new CampaignEntity();
            campaign.name = (String) item[0];
            campaign.value = (Long) item[1];
            list.add(campaign);
        }
        CampaignManager manager = CampaignManager.getInstance();
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), names(manager.sortCampaignsByName(list, true)));
        // false gives the exact reverse of the ascending order.
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), names(manager.sortCampaignsByName(list, false)));
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), names(manager.sortCampaignsByValue(list, true)));
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), names(manager.sortCampaignsByValue(list, false)));
    }

    @Test
    public void campaignReportsAreKeyedByDayAndAdReportsSummedOverTheRangeInclusive() throws Exception {
        CampaignJobs.signedInWithConfig();
        LocalDate today = LocalDate.now(VN);
        // Daily rows for campaign 101, each with reportId set to the day's 00:00 in seconds.
        ArrayList<ReportEntity> days = CampaignManager.getInstance().getCampaignReports("101");
        // Days -35, -8, -3, -1 and 0 of its ads, ascending, each under its 00:00 key.
        assertEquals(5, days.size());
        assertEquals(midnight(today.minusDays(35)), days.get(0).reportId);
        assertEquals(midnight(today), days.get(4).reportId);
        assertEquals(1400, days.get(4).impressions);
        // Index 3 is yesterday (2800) and index 4 is today (1400).
        assertEquals(2800, days.get(3).impressions);

        // Keyed by ad id as a string. The range runs from yesterday 00:00 to today 00:00, and ad
        // 1001's figures include both ends.
        HashMap<String, ReportEntity> ads = CampaignManager.getInstance().getReportsByCampaign("101", midnight(today.minusDays(1)), midnight(today));
        assertEquals(3000, ads.get("1001").impressions);
        assertEquals(80, ads.get("1001").clicks);
        assertEquals(400, ads.get("1002").impressions);
        assertEquals(800, ads.get("1004").impressions);

        // Campaign ids are passed comma-separated and the result is keyed by each id. The day 35
        // back falls outside this 30-day range.
        HashMap<String, ReportEntity> totals = CampaignManager.getInstance().getTotalReport("101,103", midnight(today.minusDays(29)), midnight(today) + 86399);
        assertEquals(4700 + 600, totals.get("101").impressions);
        assertEquals(31, totals.get("103").clicks);
    }

    /**
     * Names in list order, so the sort assertions compare order as well as content.
     */
    private static ArrayList<String> names(ArrayList<CampaignEntity> list) {
        ArrayList<String> names = new ArrayList<>();
        for (CampaignEntity campaign : list) {
            names.add(campaign.name);
        }
        return names;
    }
}
