/*
 * Holds campaign lists, campaign details and several report maps in a single shared MemoryCache
 * instance of capacity 1000, visible only within its package. Each put/get pair builds its key
 * from its arguments in the same way: through a private key builder, with a literal prefix, or
 * from the bare string argument. Callers must therefore repeat the exact arguments to read an
 * entry back. Every method catches and logs exceptions, so puts return false and gets return null
 * instead of throwing.
 */
package com.ralravel.zaloads.campaign;

import com.ralravel.zaloads.cache.memory.MemoryCache;
import com.ralravel.zaloads.entity.AgeGenderStats;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

class CampaignReportCache extends MemoryCache {
    private static final String logTag = "a";


    private static CampaignReportCache instance = null;

    private CampaignReportCache(int maxSize) {
        super(maxSize);
    }

    public static CampaignReportCache getInstance() {
        if (instance == null) {
            instance = new CampaignReportCache(1000);
        }
        return instance;
    }

    /**
     * Joins the five filters with underscores, so statusGroup 1, type 2, startDate 100, endDate
     * 200 and violation 0 give "1_2_100_200_0". putCampaigns and getCampaigns both use this
     * builder.
     */
    private String buildCampaignKey(int statusGroup, int type, long startDate, long endDate, int violation) {
        String key = null;
        try {
            key = String.format("%s_%s_%s_%s_%s", statusGroup, type, startDate, endDate, violation);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "buildCampaignKey", e);
        }
        return key;
    }

    /**
     * Gives "c7_100_200" for id c7 and the range 100 to 200. putTransactionHistory passes its date
     * argument as the first part and getCampaignReport passes its campaignId, so a stored map is
     * found only when those two strings are equal.
     */
    private String buildReportKey(String campaignId, long startDate, long endDate) {
        String key = null;
        try {
            key = String.format("%s_%s_%s", campaignId, startDate, endDate);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "buildCampaignReportKey", e);
        }
        return key;
    }

    public boolean putCampaigns(int statusGroup, int type, long startDate, long endDate, int violation, ArrayList<CampaignEntity> campaigns) {
        boolean result = false;
        try {
            String key = buildCampaignKey(statusGroup, type, startDate, endDate, violation);
            put(key, campaigns);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putCampaign", e);
        }
        return result;
    }

    public boolean putCampaignDetail(CampaignDetailEntity campaignDetailEntity) {
        boolean result = false;
        try {

            put("CAMPAIGN_DETAIL_" + campaignDetailEntity, campaignDetailEntity);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putCampaign", e);
        }
        return result;
    }

    public boolean putTransactionHistory(String date, long startDate, long endDate, HashMap<String, ReportEntity> transactionHistoryData) {
        boolean result = false;
        try {
            String key = buildReportKey(date, startDate, endDate);
            put(key, transactionHistoryData);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putTransactionHistoryData", e);
        }
        return result;
    }

    /**
     * The age group string is the whole key, with no prefix, and putReportList likewise uses the
     * bare campaign id. getDemographicReport and getReportList must get exactly the strings passed
     * here.
     */
    public boolean putDemographicReport(String ageGroup, AgeGenderStats demoGraphicReport) {
        boolean result = false;
        try {
            put(ageGroup, demoGraphicReport);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putDemoGraphicReport", e);
        }
        return result;
    }

    public boolean putReportList(String campaignId, ArrayList<ReportEntity> reportEntity) {
        boolean result = false;
        try {
            put(campaignId, reportEntity);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putTransactionHistoryData", e);
        }
        return result;
    }

    /**
     * The ADS_REPORT_ prefix keeps these keys apart from buildReportKey's keys: campaign c7 over
     * 100 to 200 is stored at "ADS_REPORT_c7_100_200", not at "c7_100_200".
     */
    public boolean putAdsReport(String campaignId, HashMap<String, ReportEntity> adsReport, long startDate, long endDate) {
        boolean result = false;
        try {
            String key = "ADS_REPORT_" + campaignId + "_" + startDate + "_" + endDate;
            put(key, adsReport);
            result = true;
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "putAdReport", e);
        }
        return result;
    }

    public AgeGenderStats getDemographicReport(String ageGroup) {
        AgeGenderStats demoGraphicReport = null;
        try {
            demoGraphicReport = (AgeGenderStats) get(ageGroup);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getDemoGraphicReport", e);
        }
        return demoGraphicReport;
    }

    public ArrayList<ReportEntity> getReportList(String campaignId) {
        ArrayList<ReportEntity> reportList = null;
        try {
            // If the entry under this string is not a list, for example an AgeGenderStats stored
            // under the same string, the cast throws and is logged, and null is returned.
            reportList = (ArrayList<ReportEntity>) get(campaignId);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getCampaignReport", e);
        }
        return reportList;
    }

    /**
     * t0 and t2 must equal the startDate and endDate given to putAdsReport, since both are
     * concatenated into the key in that order.
     */
    public HashMap<String, ReportEntity> getAdsReport(String campaignId, long t0, long t2) {
        HashMap<String, ReportEntity> adsReport = null;
        try {
            String key = "ADS_REPORT_" + campaignId + "_" + t0 + "_" + t2;
            adsReport = (HashMap<String, ReportEntity>) get(key);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getAdsReport", e);
        }
        return adsReport;
    }

    /**
     * Rebuilds the key from the same five values. The cast checks only that the entry is an
     * ArrayList, not the element type.
     */
    public ArrayList<CampaignEntity> getCampaigns(int statusGroup, int type, long startDate, long endDate, int violation) {
        ArrayList<CampaignEntity> campaigns = null;
        try {
            String key = buildCampaignKey(statusGroup, type, startDate, endDate, violation);
            campaigns = (ArrayList<CampaignEntity>) get(key);

        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getCampaign", e);
        }
        return campaigns;
    }

    public CampaignDetailEntity getCampaignDetail(String campaignId) {
        CampaignDetailEntity campaignDetailEntity = null;
        try {
            campaignDetailEntity = (CampaignDetailEntity) get("CAMPAIGN_DETAIL_" + campaignId);
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getCampaignDetail", e);
        }
        return campaignDetailEntity;
    }

    public HashMap<String, ReportEntity> getCampaignReport(String campaignId, long startDate, long endDate) {
        HashMap<String, ReportEntity> reportList = null;
        try {
            reportList = (HashMap<String, ReportEntity>) get(buildReportKey(campaignId, startDate, endDate));
        } catch (Exception e) {
            Logger.logErrorIn(logTag, "getCampaignReport", e);
        }
        return reportList;
    }
}
