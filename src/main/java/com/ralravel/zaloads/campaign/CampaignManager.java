/*
 * Fetches campaign lists, campaign details, report totals and demographic stats through ApiManager
 * requests. Each fetch first asks CampaignReportCache and stores a non-empty answer back into it.
 * Several responses carry a "tk" field that is copied into AppController.appLabel. Report lists
 * are then reshaped for display: getDateRange turns a filter choice into a range in epoch seconds,
 * and fillDailyReports, aggregateByWeek and aggregateByMonth walk that range one day at a time.
 * The getTotal, getCpm, getCpc, getCtr and getFrequency helpers then sum or divide over the
 * result. Apart from getInstance and the comparators, the manager's methods catch exceptions, log
 * them through Logger and return whatever result they had reached instead of throwing.
 */
package com.ralravel.zaloads.campaign;

import android.os.Bundle;

import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.entity.AgeGenderStats;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.RetryConfig;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.PercentUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no data of its own beyond the lazily created instance; every result comes from the cache,
 * an API response or the arguments.
 */
public class CampaignManager {

    private static final String TAG = "b";
    /**
     * Set by getInstance on first use and never reset afterwards.
     */
    private static CampaignManager instance;

    /**
     * Private, so the single instance can only be obtained through getInstance.
     */
    private CampaignManager() {
    }
    
    /**
    * Checks if is campaign match.
    *
    * @param filter the filter
    * @param campaignEntity the campaign entity
    * @return true, if is campaign match
    */
    public boolean isCampaignMatched(FilterEntity filter, CampaignEntity campaignEntity) {
        // Stays false when either argument is null or reading the filter throws.
        boolean result = false;
        if (filter != null && campaignEntity != null) {
            try {
                // The answer comes from filter.action alone; campaignEntity only has to be
                // non-null and is not otherwise read.
                result = filter.action;
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }
    
    /**
    * Change status.
    *
    * @param id the id
    * @param status the status
    * @return the int
    */
    public int changeStatus(String id, int status) {
        // -1 stands for a blank id, an empty response or a thrown exception. Otherwise the value
        // is the server's "code" field, which optInt reads as 0 when the field is missing.
        int result = -1;
        if (id != null && id.trim().length() != 0) {
            try {
                Bundle params = new Bundle();
                params.putString("campaignId", id);
                // The status travels as a decimal string, e.g. 3 becomes "3".
                params.putString("status", String.valueOf(status));
                // Passes 1 as the last argument, as addCampaign does; the read calls in this class
                // pass 2.
                String responseData = ApiManager.getInstance().request("https://api.example/Campaign/ChangeStatus", params, 1);
                if (responseData != null && responseData.trim().length() != 0) {
                    JSONObject jsonObject = new JSONObject(responseData);

                    result = jsonObject.optInt("code");

                    // isNull is true both for a missing key and for a JSON null, so appLabel is
                    // only replaced when "tk" holds an actual value.
                    if (!jsonObject.isNull("tk")) {
                        AppController.appLabel = jsonObject.optString("tk");
                    }

                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }
    
    /**
    * Adds the campaign.
    *
    * @param data the data
    * @return the string
    */
    public String addCampaign(String data) {
        // Stays null unless a reply is received, parses and reports code 0.
        String result = null;
        try {
            Bundle params = new Bundle();
            params.putString("data", data);
            String responseData = ApiManager.getInstance().request("https://api.example/zaapi/addNewCamp", params, 1);
            if (responseData != null && responseData.trim().length() != 0) {
                JSONObject jsonObject = new JSONObject(responseData);
                // optInt yields 0 when "code" is absent, so a reply without that field is treated
                // the same as a success.
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    // optString gives an empty string when "msg" is missing, so a success can
                    // still return "" rather than null.
                    result = jsonObject.optString("msg");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return result;
    }
    
    /**
    * Gets the total report of each campaign.
    *
    * @param campaignCode the campaign ids
    * @param startdate the startdate
    * @param enddate the enddate
    * @return the hash map
    */
    public HashMap<String, ReportEntity> getTotalReport(String campaignCode, long startdate, long enddate) {
        // The cache is keyed by the ids string together with both dates, so the same ids over a
        // different range are fetched again.
        HashMap<String, ReportEntity> listToReturn = null;
        try {
            listToReturn = CampaignReportCache.getInstance().getCampaignReport(campaignCode, startdate, enddate);
            // An empty cached map counts as a miss, exactly like a null one.
            if (listToReturn == null || listToReturn.size() == 0) {
                Bundle params = new Bundle();
                params.putString("startDate", String.valueOf(startdate));
                params.putString("endDate", String.valueOf(enddate));
                // The report type is always sent as "1".
                params.putString("type", String.valueOf(1));
                // campaignCode is passed unchanged; getCampaignIds builds it as a comma-joined
                // list, e.g. "12,34".
                params.putString("ids", campaignCode);

                String responseData = ApiManager.getInstance().request("https://api.example/Report/GetTotal", params, 2);

                // When the reply is empty, the method returns whatever the cache gave, which is
                // null or an empty map.
                if (responseData != null && responseData.length() != 0) {
                    JSONObject mainObj = new JSONObject(responseData);
                    // Each top-level key is kept as the map key; mixCampaignWithReport later looks
                    // these keys up by campaign id.
                    Iterator<String> iterator = mainObj.keys();
                    if (iterator != null) {
                        String key = null;
                        listToReturn = new HashMap<String, ReportEntity>();
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            ReportEntity reportEntity = ReportEntity.fromJson(mainObj.optJSONObject(key));
                            // Entries that ReportEntity.fromJson turns into null are dropped
                            // without failing the others.
                            if (reportEntity != null) {
                                listToReturn.put(key, reportEntity);
                            }
                        }

                        // Only a non-empty result is cached, so an empty answer is requested again
                        // on the next call.
                        if (listToReturn.size() != 0) {
                            CampaignReportCache.getInstance().putTransactionHistory(campaignCode, startdate, enddate, listToReturn);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getTotalReport", e);
        }

        return listToReturn;
    }
    
    /**
    * Checks if is in range.
    *
    * @param time the time
    * @param startDateInSeconds the start date in seconds
    * @param endDateInSeconds the end date in seconds
    * @return true, if is in range
    */
    private boolean isInRange(String time, long startDateInSeconds, long endDateInSeconds) {
        // Both bounds count as inside the range, and a blank time or a non-positive bound gives
        // false.
        boolean result = false;
        if (time != null && time.trim().length() != 0 && startDateInSeconds > 0 && endDateInSeconds > 0) {
            try {
                // time holds epoch seconds as text; a non-numeric value throws
                // NumberFormatException, which is logged, and the method returns false.
                long t = Long.valueOf(time);
                Calendar calendarTime = DateUtils.newVietnamCalendar();
                calendarTime.setTimeInMillis(t * 1000);
                Calendar calendarStartDate = DateUtils.newVietnamCalendar();
                calendarStartDate.setTimeInMillis(startDateInSeconds * 1000);
                Calendar calendarEndDate = DateUtils.newVietnamCalendar();
                calendarEndDate.setTimeInMillis(endDateInSeconds * 1000);
                // Example: with start 100 and end 200, "200" is inside and "201" is outside.
                // Comparing the calendars compares their instants, so the calendar's zone does not
                // change the outcome.
                if (!(calendarTime.before(calendarStartDate) || calendarTime.after(calendarEndDate))) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
        return result;
    }

    /**
     * Zero-based month of the given epoch seconds in the calendar from
     * DateUtils.newVietnamCalendar: 0 for January through 11 for December, and -1 for zero or
     * negative input.
     */
    private int getMonthOfYear(long inSeconds) {
        int result = -1;
        if (inSeconds > 0) {
            try {
                Calendar calendar = DateUtils.newVietnamCalendar();
                calendar.setTimeInMillis(inSeconds * 1000);
                result = calendar.get(Calendar.MONTH);

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Calendar.WEEK_OF_YEAR minus one, so the first week gives 0. Week boundaries follow the
     * first-day-of-week settings of the calendar from DateUtils.newVietnamCalendar. Zero or
     * negative input gives -1.
     */
    private int getWeekOfYear(long inSeconds) {
        int result = -1;
        if (inSeconds > 0) {
            try {
                Calendar calendar = DateUtils.newVietnamCalendar();
                calendar.setTimeInMillis(inSeconds * 1000);
                result = calendar.get(Calendar.WEEK_OF_YEAR) - 1;

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }
    
    /**
    * Gets the report of each ads of a campaign, summed over the days in the range.
    *
    * @param campaignCode the campaign code
    * @param startdate the startdate
    * @param enddate the enddate
    * @return the hash map
    */
    public HashMap<String, ReportEntity> getReportsByCampaign(String campaignCode, long startdate, long enddate) {
        HashMap<String, ReportEntity> listToReturn = null;
        try {
            // The cache key covers the campaign and both dates. The request sends only the
            // campaign id, so the range filtering happens here through isInRange.
            listToReturn = CampaignReportCache.getInstance().getAdsReport(campaignCode, startdate, enddate);
            if (listToReturn == null || listToReturn.size() == 0) {
                // From this point the method returns an empty map rather than null, even if the
                // reply is empty or parsing throws partway through.
                listToReturn = new HashMap<String, ReportEntity>();
                Bundle params = new Bundle();

                params.putString("campaignId", campaignCode);

                String responseData = ApiManager.getInstance().request("https://api.example/Report/GetAllByCampaign", params, 2);

                // A body of exactly "{}" is treated as having no data and is only logged.
                if (responseData != null && responseData.trim().length() != 0 && !responseData.trim().equals("{}")) {
                    final JSONObject result = new JSONObject(responseData);
                    Iterator<String> mainIterator = result.keys();
                    if (mainIterator != null) {
                        String adsObjKey = null;
                        while (mainIterator.hasNext()) {
                            adsObjKey = mainIterator.next();
                            // Only keys beginning with "2" are read here; getCampaignReports reads
                            // the same endpoint's keys beginning with "1".
                            if (!adsObjKey.startsWith("2")) {
                                continue;
                            }

                            JSONObject adsObject = result.optJSONObject(adsObjKey);
                            if (adsObject != null) {
                                Iterator<String> dayIterator = adsObject.keys();
                                if (dayIterator != null) {

                                    // One total is built for each key: the day reports whose day
                                    // key passes isInRange are added into it through
                                    // ReportEntity.merge.
                                    ReportEntity report = new ReportEntity();
                                    String day = null;
                                    while (dayIterator.hasNext()) {
                                        day = dayIterator.next();
                                        // Day keys are epoch seconds as text. A key outside the
                                        // range is skipped, so a key whose days all fall outside
                                        // still gets an entry holding a fresh ReportEntity.
                                        if (isInRange(day, startdate, enddate)) {
                                            JSONObject dayObject = adsObject.optJSONObject(day);
                                            if (dayObject != null) {
                                                ReportEntity reportEntity = ReportEntity.fromJson(dayObject);
                                                if (reportEntity != null) {
                                                    ReportEntity.merge(report, reportEntity);
                                                }
                                            }
                                        }
                                    }

                                    // The one-character prefix is removed before storing, e.g.
                                    // "2123" is stored under "123".
                                    listToReturn.put(adsObjKey.substring(1, adsObjKey.length()), report);
                                } else {
                                    break;
                                }
                            }
                        }

                        // As with the other fetches, an empty map is not cached.
                        if (listToReturn.size() != 0) {
                            CampaignReportCache.getInstance().putAdsReport(campaignCode, listToReturn, startdate, enddate);
                        }
                    }
                } else {
                    Logger.debug(TAG, "***************************** Get all report by campaign id response data " + responseData + " *****************************");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return listToReturn;
    }

    /**
    * Gets the age gender stats.
    *
    * @param campaignCode the campaign code
    * @return the age gender stats
    */
    public AgeGenderStats getDemographicReport(String campaignCode) {
        // Starts null. If the cache misses, a blank AgeGenderStats is used, so a blank or "null"
        // reply returns that empty object rather than null.
        AgeGenderStats stats = null;
        try {
            stats = CampaignReportCache.getInstance().getDemographicReport(campaignCode);
            if (stats == null) {
                stats = new AgeGenderStats();
                Bundle params = new Bundle();

                params.putString("AdtimaCampaignId", campaignCode);

                String responseData = ApiManager.getInstance().request("https://api.example/Demographic/GetReport", params, 2);
                // The literal body "null" is handled like an empty reply.
                if (responseData != null && responseData.trim().length() != 0 && !responseData.trim().equals("null")) {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // parse may replace the blank object, and its result is returned even when it
                    // is null; only a non-null result is cached.
                    stats = AgeGenderStats.parse(jsonObject);
                    if (stats != null) {
                        CampaignReportCache.getInstance().putDemographicReport(campaignCode, stats);
                    }
                } else {
                    Logger.debug(TAG, "***************************** Get demo graphic response data " + responseData + " *****************************");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return stats;
    }

    /**
     * Divides total spent by total impressions through PercentUtils.formatPercent. An empty list
     * and zero impressions are handled first, so formatPercent never gets a zero denominator.
     * Every "0.00", whether from those guards or from the formatter, is shown as "-".
     */
    public String getCpm(ArrayList<ReportEntity> listData) {
        String cpm = "0.00";
        try {
            if (listData == null || listData.size() == 0) {
                cpm = "0.00";
            } else {
                // The numerator is the spent field, as in getCpc; getTotalCost sums a different
                // field.
                long totalCost = getTotalSpent(listData);
                long totalImpressions = getTotalImpressions(listData);
                if (totalImpressions == 0) {
                    cpm = "0.00";
                } else {

                    cpm = PercentUtils.formatPercent(totalCost, totalImpressions);

                }
            }
            if (cpm.equals("0.00")) {
                cpm = "-";
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return cpm;
    }

    /**
     * Returns "-" for a null or empty list, for zero clicks, and for any result that formats
     * as "0.00".
     */
    public String getCpc(ArrayList<ReportEntity> listData) {
        String cpc = "0.00";
        try {
            if (listData == null || listData.size() == 0) {
                cpc = "0.00";
            } else {
                long totalCost = getTotalSpent(listData);
                long totalClicks = getTotalClicks(listData);
                if (totalClicks == 0) {
                    cpc = "0.00";
                } else {
                    // Uses formatPercentFloat, whereas getCpm formats its ratio with
                    // formatPercent.
                    cpc = PercentUtils.formatPercentFloat(totalCost, totalClicks);
                }
            }
            if (cpc.equals("0.00")) {
                cpc = "-";
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return cpc;
    }

    /**
     * Keeps only campaigns whose filter group is visible and decorates them in place with the
     * group's avatar and tag and the status's colour and label. The returned list holds the same
     * objects that came in.
     */
    private ArrayList<CampaignEntity> applyFilters(ArrayList<CampaignEntity> data) {
        ArrayList<CampaignEntity> result = null;
        try {
            result = new ArrayList<CampaignEntity>();
            // The group is found by campaign.filterId; the status maps are keyed by
            // campaign.status.
            HashMap<Integer, FilterEntity> hmGroups = ConfigManager.getInstance().getDefineStatusMap();
            HashMap<Integer, FilterEntity> hmStatus = ConfigManager.getInstance().getFilterMap("CAMPAIGN_DEFINE_STATUS");
            HashMap<Integer, FilterEntity> hmTopCate = ConfigManager.getInstance().getFilterMap("CAMPAIGN_TOP_CATE_DEFINE_STATUS");
            // Missing input or a missing group or status map returns an empty list rather than
            // null. The top-category map is not part of this check.
            if (!(data == null || data.size() == 0 || hmGroups == null || hmStatus == null)) {
                FilterEntity group = null;
                FilterEntity status = null;
                for (CampaignEntity campaign : data) {
                    group = hmGroups.get(campaign.filterId);
                    if (group != null && group.visible) {
                        // Campaigns in the "zads_topcate" group take their status from the
                        // top-category map.
                        if (group.tag.equals("zads_topcate")) {
                            status = hmTopCate.get(campaign.status);
                            // The -1 marks these campaigns so that mixCampaignWithReport leaves
                            // their value alone.
                            campaign.value = -1;
                        } else {
                            status = hmStatus.get(campaign.status);
                        }
                        campaign.avatar = group.avatar;
                        // The stored colour gets a leading "#", e.g. "FF0000" becomes "#FF0000".
                        campaign.colorTag = "#" + status.color;
                        campaign.label = DateFormatter.format(status.name, status.desc);
                        campaign.tag = group.tag;
                        // If any step throws, the loop stops and only the campaigns added so far
                        // are returned.
                        result.add(campaign);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "filterResult", e);
        }
        return result;
    }
    
    /**
    * Owned campaign.
    *
    * @param startDate the start date
    * @param endDate the end date
    * @return the array list
    */
    public ArrayList<CampaignEntity> getOwnedCampaigns(int status, int campaignType, long startDate, long endDate, int page) {
        ArrayList<CampaignEntity> listToReturn = null;
        try {
            // The cache key is made of all five arguments, so each page and each range is cached
            // separately.
            listToReturn = CampaignReportCache.getInstance().getCampaigns(status, campaignType, startDate, endDate, page);
            if (listToReturn == null || listToReturn.size() == 0) {
                // The request fields travel as one JSON string under the "data" key of the Bundle.
                JSONObject params = new JSONObject();
                params.put("memberId", "0");
                params.put("status", String.valueOf(status));
                params.put("camptype", String.valueOf(campaignType));
                params.put("page", String.valueOf(page));
                // Asks for up to 1000 campaigns per page, ordered by StartDate descending
                // ("isdesc" "1").
                params.put("count", 1000);
                params.put("startdate", String.valueOf(startDate));
                params.put("enddate", String.valueOf(endDate));
                params.put("column", "StartDate");
                params.put("isdesc", "1");
                params.put("onlyMember", "1");
                params.put("query", "");
                Bundle argument = new Bundle();
                argument.putString("data", params.toString());

                String responseData = ApiManager.getInstance().request("https://api.example/zaapi/getOwnedCampaigns", argument, 2);
                if (responseData != null && responseData.length() != 0) {
                    JSONObject mainObj = new JSONObject(responseData);
                    int code = mainObj.optInt("code");
                    // Any non-zero code leaves the cached value, which is null or empty, as the
                    // result.
                    if (code == 0) {

                        if (!mainObj.isNull("tk")) {
                            AppController.appLabel = mainObj.optString("tk");
                        }
                        JSONArray arrayOfArrays = mainObj.optJSONArray("data");
                        if (arrayOfArrays != null && arrayOfArrays.length() != 0) {
                            listToReturn = CampaignEntity.fromJsonArray(arrayOfArrays);
                            // Filtering runs before caching, so the cache holds only visible,
                            // decorated campaigns.
                            listToReturn = applyFilters(listToReturn);
                            if (!(listToReturn == null || listToReturn.size() == 0)) {
                                CampaignReportCache.getInstance().putCampaigns(status, campaignType, startDate, endDate, page, listToReturn);
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getOwnedCampaign", ex);
        }
        return listToReturn;
    }

    /**
     * Copies report figures onto each campaign whose id has a report, changing the campaign
     * objects in place. Campaigns without a report are still returned, unchanged.
     */
    public ArrayList<CampaignEntity> mixCampaignWithReport(ArrayList<CampaignEntity> listCampaign, HashMap<String, ReportEntity> listReport) {
        ArrayList<CampaignEntity> listToReturn = null;
        try {
            if (listCampaign != null && listCampaign.size() != 0) {
                // With no reports, the same list object is handed back.
                if (listReport == null || listReport.isEmpty()) {
                    listToReturn = listCampaign;
                } else {
                    listToReturn = new ArrayList<CampaignEntity>();
                    for (CampaignEntity campaign : listCampaign) {
                        ReportEntity report = listReport.get(campaign.id);
                        if (report != null) {
                            // A value of -1, set by applyFilters for top-category campaigns, is
                            // kept instead of being overwritten.
                            if (campaign.value != -1) {
                                campaign.value = report.value;
                            }

                            // A "shared" view type always shows 0 downloads; every other type
                            // shows the report's clicks.
                            switch (campaign.viewType) {
                                case "shared": {
                                    campaign.downloads = 0;
                                    break;
                                }
                                default: {
                                    campaign.downloads = report.clicks;
                                }
                            }
                        }
                        listToReturn.add(campaign);
                    }
                }
            } else {
                // A null or empty campaign list always gives null.
                listToReturn = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "mixCampaignWithReport", e);
        }
        return listToReturn;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<CampaignEntity> sortCampaignsByValue(ArrayList<CampaignEntity> data, boolean isUp) {
        try {
            if (data != null && data.size() >= 2) {
                Collections.sort(data, new CampaignValueComparator());
                if (!isUp) {
                    // Descending order is made by reversing the ascending sort, e.g. values 5, -1,
                    // 3 become -1, 3, 5 and then 5, 3, -1. Items with equal values also swap their
                    // relative order.
                    Collections.reverse(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return data;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<CampaignEntity> sortCampaignsByName(ArrayList<CampaignEntity> data, boolean isUp) {
        try {
            if (data != null && data.size() >= 2) {
                Collections.sort(data, new CampaignNameComparator());
                if (!isUp) {
                    Collections.reverse(data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return data;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CampaignManager getInstance() {
        if (instance == null) {
            instance = new CampaignManager();
        }
        return instance;
    }

    /**
     * Returns the cached detail when present. Otherwise the reply must carry code 0, a non-empty
     * "data" array and an "extend" object before CampaignDetailEntity.fromJson is called. Anything
     * else gives null.
     */
    public CampaignDetailEntity getCampaignDetail(String campaignId) {
        // Null for a blank id, without touching the cache or the network.
        CampaignDetailEntity campaignDetail = null;
        if (campaignId != null && campaignId.trim().length() != 0) {
            try {
                campaignDetail = CampaignReportCache.getInstance().getCampaignDetail(campaignId);
                if (campaignDetail == null) {
                    Bundle params = new Bundle();
                    params.putString("campaignId", campaignId);
                    String responseData = ApiManager.getInstance().request("https://api.example/zaapi/getAdsFromCampaignId", params, 2);

                    if (responseData != null && responseData.trim().length() != 0) {
                        JSONObject jsonObject = new JSONObject(responseData);
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            if (!jsonObject.isNull("tk")) {
                                AppController.appLabel = jsonObject.optString("tk");
                            }
                            JSONArray data = jsonObject.optJSONArray("data");
                            if (!(data == null || data.length() == 0)) {
                                JSONObject extend = jsonObject.optJSONObject("extend");
                                if (extend != null) {
                                    campaignDetail = CampaignDetailEntity.fromJson(data, extend);
                                    if (campaignDetail != null) {
                                        // Only the entity is passed to the cache; it carries no
                                        // separate key argument.
                                        CampaignReportCache.getInstance().putCampaignDetail(campaignDetail);
                                    }
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        return campaignDetail;
    }

    /**
     * Turns a range filter into a RetryConfig whose minDelay and maxDelay hold the range start and
     * end in epoch seconds. The base calendar is set to today at 23:59:59.999 when isEndTime is
     * true, or to today at 00:00:00.000 otherwise.
     */
    public RetryConfig getDateRange(FilterEntity f, boolean isEndTime) {
        RetryConfig result = null;
        if (f != null) {
            try {
                long min = 0;
                long max = 0;
                Calendar calendar = DateUtils.newVietnamCalendar();
                if (isEndTime) {
                    calendar.set(Calendar.HOUR_OF_DAY, 23); // anything 0 - 23
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    calendar.set(Calendar.MILLISECOND, 999);
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0); // anything 0 - 23
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                Long today = calendar.getTimeInMillis();
                switch (f.id) {
                    case 1: { // today
                        min = today;
                        max = today;
                        // Subtracting one day and adding one millisecond moves the end-of-day time
                        // back to the start of the same day, e.g. 23:59:59.999 becomes
                        // 00:00:00.000.
                        min = max + 1 - TimeUnit.DAYS.toMillis(1);
                        break;
                    }
                    case 2: { // yesterday
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                        // Yesterday at the base time of day; with isEndTime that is yesterday
                        // 23:59:59.999, so min becomes yesterday 00:00:00.000.
                        max = calendar.getTimeInMillis();
                        min = max + 1 - TimeUnit.DAYS.toMillis(1);
                        break;
                    }
                    case 3: { // last 7 days
                        max = today;
                        calendar.add(Calendar.DAY_OF_YEAR, -6);
                        min = calendar.getTimeInMillis();
                        // Going back 6 days and then a further day plus one millisecond gives,
                        // with isEndTime, the start of the day six days ago. That is seven
                        // calendar days including today.
                        min = min + 1 - TimeUnit.DAYS.toMillis(1);
                        break;
                    }
                    case 4: { // last 30 days
                        max = today;
                        calendar.add(Calendar.DAY_OF_YEAR, -29);
                        min = calendar.getTimeInMillis();
                        // Same arithmetic over 29 days back, covering thirty calendar days
                        // including today.
                        min = min + 1 - TimeUnit.DAYS.toMillis(1);
                        break;
                    }
                    case 5: { // month to date
                        max = today;
                        calendar = DateUtils.newVietnamCalendar();
                        calendar.set(Calendar.HOUR_OF_DAY, 0); // anything 0 - 23
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // min is the first day of the current month at midnight; max stays at
                        // today's base time.
                        calendar.set(Calendar.DATE, 1);
                        min = calendar.getTimeInMillis();
                        break;
                    }
                    case 6: { // last month
                        calendar = DateUtils.newVietnamCalendar();
                        // The day is set to 1 before the month is changed, so a date such as the
                        // 31st cannot spill into the following month when the previous month is
                        // shorter.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        calendar.set(Calendar.HOUR_OF_DAY, 0); // anything 0 - 23
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // max is the last day of the previous month at 00:00:00.000, e.g. in March
                        // it is the 28th or 29th of February.
                        max = calendar.getTimeInMillis();
                        calendar.set(Calendar.DATE, 1);
                        min = calendar.getTimeInMillis();
                        break;
                    }
                    // desc must hold exactly two comma-separated values. Any other shape leaves
                    // both ends at 0, and a non-numeric part throws, so the method returns null.
                    case 7: { // custom range, "start,end" in milliseconds
                        if (f.desc != null && f.desc.trim().length() != 0) {
                            String[] arrDetail = f.desc.split(",");
                            if (arrDetail != null && arrDetail.length == 2) {
                                min = Long.valueOf(arrDetail[0]);
                                max = Long.valueOf(arrDetail[1]);
                            }
                        }
                        break;
                    }
                }

                // An id with no case also reaches here, giving a range of 0 to 0.
                result = new RetryConfig();
                // Integer division truncates the milliseconds, e.g. 1700000000999 becomes
                // 1700000000.
                result.minDelay = min / 1000;
                result.maxDelay = max / 1000;
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
        return result;
    }

    /**
     * Walks from minDelay to maxDelay in steps of 86400 seconds and returns one report per step.
     * Days with no matching input report get an empty ReportEntity carrying that day.
     */
    public ArrayList<ReportEntity> fillDailyReports(RetryConfig datePicker, ArrayList<ReportEntity> listData) {
        ArrayList<ReportEntity> result = null;
        if (datePicker != null) {
            try {
                result = new ArrayList<ReportEntity>();
                HashMap<Long, ReportEntity> mapData = new HashMap<Long, ReportEntity>();
                if (!(listData == null || listData.size() == 0)) {
                    for (ReportEntity report : listData) {
                        if (report != null) {
                            // Reports are matched by an exact reportId equal to each step, so they
                            // must share the time-of-day of minDelay. With duplicate ids, the
                            // later report wins.
                            mapData.put(report.reportId, report);
                        }
                    }
                }
                long dayToAdd = datePicker.minDelay;
                ReportEntity report = null;
                // The do-while always adds at least one day, even when maxDelay is below minDelay.
                // Example: min 1000 and max 1000 + 172800 give three entries.
                do {
                    if (mapData.size() != 0) {
                        report = mapData.get(dayToAdd);
                    } else {
                        report = null;
                    }

                    if (report == null) {
                        report = new ReportEntity(dayToAdd);
                    }

                    result.add(report);
                    dayToAdd = dayToAdd + TimeUnit.DAYS.toSeconds(1);

                } while (dayToAdd <= datePicker.maxDelay);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Same day-by-day walk as fillDailyReports, except that a null listData returns null instead
     * of a run of empty days.
     */
    public ArrayList<ReportEntity> fillDailyReportsFromMap(RetryConfig datePicker, ArrayList<ReportEntity> listData) {
        ArrayList<ReportEntity> result = null;
        if (datePicker != null && listData != null) {
            try {
                result = new ArrayList<ReportEntity>();
                HashMap<Long, ReportEntity> mapData = new HashMap<Long, ReportEntity>();
                if (!(listData == null || listData.size() == 0)) {
                    for (ReportEntity report : listData) {
                        if (report != null) {
                            mapData.put(report.reportId, report);
                        }
                    }
                }
                long dayToAdd = datePicker.minDelay;
                ReportEntity report = new ReportEntity();
                do {
                    if (mapData.size() != 0) {
                        report = mapData.get(dayToAdd);
                    } else {
                        report = null;
                    }

                    if (report == null) {
                        report = new ReportEntity(dayToAdd);
                    }

                    result.add(report);
                    dayToAdd = dayToAdd + TimeUnit.DAYS.toSeconds(1);

                } while (dayToAdd <= datePicker.maxDelay);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Walks the range one day at a time, as fillDailyReports does, and sums consecutive days that
     * share a week number into one report per week, in range order.
     */
    public ArrayList<ReportEntity> aggregateByWeek(RetryConfig datePicker, ArrayList<ReportEntity> listData) {
        ArrayList<ReportEntity> result = null;
        if (datePicker != null) {
            try {
                result = new ArrayList<ReportEntity>();
                HashMap<Long, ReportEntity> mapData = new HashMap<Long, ReportEntity>();
                if (!(listData == null || listData.size() == 0)) {
                    for (ReportEntity report : listData) {
                        if (report != null) {
                            mapData.put(report.reportId, report);
                        }
                    }
                }
                long dayToCheck = datePicker.minDelay;

                ReportEntity report = new ReportEntity();
                ReportEntity dayReport = null;
                // Starting at -1 makes the first day always open a new week for positive seconds,
                // so the placeholder from the line above is replaced before any sums.
                int lastWeek = -1;
                int currentWeek = -1;

                do {
                    if (mapData.size() != 0) {
                        dayReport = mapData.get(dayToCheck);
                    } else {
                        dayReport = null;
                    }

                    if (dayReport == null) {
                        dayReport = new ReportEntity(dayToCheck);
                    }

                    currentWeek = getWeekOfYear(dayToCheck);
                    // A change of week closes the running total, so a boundary is found by change
                    // rather than by order, including across a year end.
                    if (currentWeek != lastWeek) {
                        if (lastWeek != -1) {
                            result.add(report);
                        }

                        report = new ReportEntity();
                        lastWeek = currentWeek;
                    }

                    // Only the fields summed here carry into the weekly report; any other
                    // ReportEntity field keeps its default.
                    report.impressions += dayReport.impressions;
                    report.spent += dayReport.spent;
                    report.cost += dayReport.cost;
                    report.cpa += dayReport.cpa;
                    report.reach += dayReport.reach;
                    report.clicks += dayReport.clicks;
                    report.value += dayReport.value;
                    report.views += dayReport.views;
                    report.likes += dayReport.likes;
                    report.conversions += dayReport.conversions;
                    report.shares += dayReport.shares;
                    report.comments += dayReport.comments;
                    report.follows += dayReport.follows;
                    report.messages += dayReport.messages;
                    report.revenue += dayReport.revenue;

                    // pageType holds the one-based week number, e.g. getWeekOfYear 9 gives 10.
                    report.pageType = currentWeek + 1;
                    dayToCheck = dayToCheck + TimeUnit.DAYS.toSeconds(1);

                } while (dayToCheck <= datePicker.maxDelay);

                // The last week is never closed inside the loop, so it is added here.
                result.add(report);

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Same walk as aggregateByWeek, grouped by month. Example: a range from January 30 to February
     * 2 gives two reports of two days each, with slotType 1 and 2.
     */
    public ArrayList<ReportEntity> aggregateByMonth(RetryConfig datePicker, ArrayList<ReportEntity> listData) {
        ArrayList<ReportEntity> result = null;
        if (datePicker != null) {
            try {
                result = new ArrayList<ReportEntity>();
                HashMap<Long, ReportEntity> mapData = new HashMap<Long, ReportEntity>();
                if (!(listData == null || listData.size() == 0)) {
                    for (ReportEntity report : listData) {
                        if (report != null) {
                            mapData.put(report.reportId, report);
                        }
                    }
                }
                long dayToCheck = datePicker.minDelay;

                ReportEntity report = new ReportEntity();
                ReportEntity dayReport = null;
                int lastMonth = -1;
                int currentMonth = -1;

                do {
                    if (mapData.size() != 0) {
                        dayReport = mapData.get(dayToCheck);
                    } else {
                        dayReport = null;
                    }

                    if (dayReport == null) {
                        dayReport = new ReportEntity(dayToCheck);
                    }

                    currentMonth = getMonthOfYear(dayToCheck);
                    if (currentMonth != lastMonth) {
                        if (lastMonth != -1) {
                            result.add(report);
                        }

                        report = new ReportEntity();
                        lastMonth = currentMonth;
                    }

                    report.impressions += dayReport.impressions;
                    report.spent += dayReport.spent;
                    report.cost += dayReport.cost;
                    report.cpa += dayReport.cpa;
                    report.reach += dayReport.reach;
                    report.clicks += dayReport.clicks;
                    report.value += dayReport.value;
                    report.views += dayReport.views;
                    report.likes += dayReport.likes;
                    report.conversions += dayReport.conversions;
                    report.shares += dayReport.shares;
                    report.comments += dayReport.comments;
                    report.follows += dayReport.follows;
                    report.messages += dayReport.messages;
                    report.revenue += dayReport.revenue;

                    // slotType holds the one-based month, since getMonthOfYear counts from 0.
                    report.slotType = currentMonth + 1;
                    dayToCheck = dayToCheck + TimeUnit.DAYS.toSeconds(1);

                } while (dayToCheck <= datePicker.maxDelay);

                result.add(report);

            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public ArrayList<ReportEntity> getCampaignReports(String campaignId) {
        ArrayList<ReportEntity> listToReturn = null;
        try {
            // This cache key is separate from the ads report cache used by getReportsByCampaign,
            // though both read the same endpoint.
            listToReturn = CampaignReportCache.getInstance().getReportList("CAMPAIGN_REPORT_" + campaignId);
            if (listToReturn == null || listToReturn.size() == 0) {
                listToReturn = new ArrayList<ReportEntity>();

                Bundle params = new Bundle();
                params.putString("campaignId", campaignId);

                String responseData = ApiManager.getInstance().request("https://api.example/Report/GetAllByCampaign", params, 2);

                if (responseData != null && responseData.trim().length() != 0 && !responseData.trim().equals("{}")) {
                    final JSONObject result = new JSONObject(responseData);

                    Iterator<String> mainIterator = result.keys();

                    if (mainIterator != null) {
                        String adsObjKey = null;
                        while (mainIterator.hasNext()) {
                            adsObjKey = mainIterator.next();

                            // Only keys beginning with "1" are read here; the "2" keys belong to
                            // getReportsByCampaign.
                            if (!adsObjKey.startsWith("1")) {
                                continue;
                            }

                            JSONObject adsObj = result.optJSONObject(adsObjKey);

                            if (adsObj != null) {
                                Iterator<String> dayIterator = adsObj.keys();

                                if (dayIterator != null) {
                                    String day = null;
                                    while (dayIterator.hasNext()) {
                                        day = dayIterator.next();
                                        JSONObject dayObj = adsObj.optJSONObject(day);
                                        if (dayObj != null) {
                                            ReportEntity report = ReportEntity.fromJson(dayObj);
                                            if (report != null) {
                                                // The day key becomes reportId; a non-numeric key
                                                // throws, and the partly filled list is returned
                                                // without being cached.
                                                report.reportId = Long.valueOf(day);
                                                listToReturn.add(report);
                                            }

                                        }
                                    }
                                }
                            }
                            // The outer loop ends after the first key that begins with "1", so
                            // only that entry's days are collected.
                            break;
                        }

                        if (listToReturn.size() != 0) {
                            // Sorting by reportId puts the days in ascending order before caching
                            // and returning them.
                            Collections.sort(listToReturn, new ReportDateComparator());
                            CampaignReportCache.getInstance().putReportList("CAMPAIGN_REPORT_" + campaignId, listToReturn);
                        }
                    }
                } else {
                    Logger.debug(TAG, "***************************** Get all campaign report by campaign id response data " + responseData + " *****************************");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return listToReturn;
    }

    /**
     * Sums impressions. Null entries are skipped, and a null or empty list gives 0. The getTotal
     * methods below follow the same pattern, each for its own field.
     */
    public long getTotalImpressions(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.impressions;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalClicks(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.clicks;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalConversions(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.conversions;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalRevenue(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.revenue;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Sums the cost field, which is distinct from the spent field that getCpm and getCpc divide.
     */
    public long getTotalCost(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.cost;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalSpent(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.spent;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalCpa(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.cpa;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    public long getTotalReach(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.reach;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Sums the views field.
     */
    public long getTotalViewFinish(ArrayList<ReportEntity> listData) {
        long result = 0;
        if (listData != null && listData.size() != 0) {
            try {
                for (ReportEntity report : listData) {
                    if (report != null) {
                        result += report.views;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return result;
    }

    /**
     * Clicks over impressions as a percentage, the same ratio the chart draws for CTR. Gives "-"
     * when there are no impressions.
     */
    public String getCtr(ArrayList<ReportEntity> listData) {
        // The "-" is returned only if the call throws; otherwise the string comes straight from
        // formatPercent.
        String ctr = "-";
        try {
            ctr = PercentUtils.formatPercent(getTotalClicks(listData), getTotalImpressions(listData));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return ctr;
    }

    /**
     * Impressions over reach, the same ratio the chart draws for FREQUENCY. Gives "-" when there
     * is no reach.
     */
    public String getFrequency(ArrayList<ReportEntity> listData) {
        // As in getCtr, "-" is returned only if the call throws.
        String frequency = "-";
        try {
            frequency = PercentUtils.formatPercentFloat(getTotalImpressions(listData), getTotalReach(listData));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return frequency;
    }

    /**
     * The campaign ids joined with commas, in list order, e.g. "12,34". Used as the ids of the
     * total report request and as its cache key.
     */
    public String getCampaignIds(ArrayList<CampaignEntity> listCampaign) {
        StringBuilder ids = new StringBuilder();
        if (listCampaign != null && listCampaign.size() != 0) {
            try {
                for (CampaignEntity campaign : listCampaign) {
                    // Null entries are skipped without leaving an empty slot, e.g. 12, null, 34
                    // gives "12,34". An empty or null list gives "".
                    if (campaign != null) {
                        if (ids.length() != 0) {
                            ids.append(",");
                        }
                        ids.append(campaign.id);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return ids.toString();
    }

    public void clearCache() {
        try {
            // Delegates to CampaignReportCache.clear; a failure is logged rather than thrown.
            CampaignReportCache.getInstance().clear();
        } catch (Exception e) {
            Logger.error(TAG, "clear", e);
        }
    }

    /**
     * Orders reports by ascending reportId; getCampaignReports uses it. Being raw, compare casts
     * its arguments, so any other type throws ClassCastException.
     */
    @SuppressWarnings("rawtypes")
    class ReportDateComparator implements Comparator {

        public int compareByDate(ReportEntity left, ReportEntity right) {
            return Long.valueOf(left.reportId).compareTo(right.reportId);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDate((ReportEntity) o1, (ReportEntity) o2);
        }
    }

    /**
     * Orders campaigns by ascending value, so campaigns marked -1 come first.
     */
    @SuppressWarnings("rawtypes")
    class CampaignValueComparator implements Comparator {

        public int compareByValue(CampaignEntity left, CampaignEntity right) {
            return Long.valueOf(left.value).compareTo(right.value);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByValue((CampaignEntity) o1, (CampaignEntity) o2);
        }
    }

    /**
     * Orders campaigns by name without regard to case; a null name throws, and sortCampaignsByName
     * logs the failure.
     */
    @SuppressWarnings("rawtypes")
    class CampaignNameComparator implements Comparator {

        public int compareByName(CampaignEntity left, CampaignEntity right) {
            return left.name.compareToIgnoreCase(right.name);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((CampaignEntity) o1, (CampaignEntity) o2);
        }
    }
}
