/*
 * Part of the ad platform server stand-in: campaigns, reports, ads, ad packages and transactions.
 * Seed files: campaigns.json (each campaign with its ads, each ad with its metrics per day),
 * demographics.json (by AdtimaCampaignId), adpackages.json, transactions.json. Days in the seed
 * are offsets from today ("startDay", "endDay", report keys, "day"); the answers turn them into
 * epoch seconds at 00:00 Asia/Ho_Chi_Minh (end dates at 23:59:59), as the app keys its reports.
 * Metric keys are ReportEntity's: "10" impressions, "11" clicks, "12" reach, "13" spent, ...
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CampaignEndpoints {
    private static final ZoneId ZONE = ZoneId.of("Asia/Ho_Chi_Minh");

    private CampaignEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("/zaapi/getOwnedCampaigns", r -> ownedCampaigns(server, r));
        server.route("/Report/GetTotal", r -> totalReport(server, r));
        server.route("/Report/GetAllByCampaign", r -> allByCampaign(server, r));
        server.route("/Campaign/ChangeStatus", r -> changeCampaignStatus(server, r));
        server.route("/zaapi/getAdsFromCampaignId", r -> adsOfCampaign(server, r));
        server.route("/Demographic/GetReport", r -> demographic(server, r));
        server.route("/zaapi/getAdFromAdId", r -> adById(server, r));
        server.route("/zaapi/getTopCatAd", r -> topAdById(server, r));
        server.route("/Ad/ChangeStatus", r -> changeAdStatus(server, r));
        server.route("/zaapi/getAdsPackages", r -> adPackages(server, r));
        server.route("/zaapi/payment/transactionHistory", r -> transactions(server, r));
        server.openRoute("/media/video/seed_1004.mp4", r -> seedVideo());
    }

    /** Epoch seconds of 00:00 in Vietnam, the given number of days from today. */
    static long day(int offset) {
        return LocalDate.now(ZONE).plusDays(offset).atStartOfDay(ZONE).toEpochSecond();
    }

    /** Start of a seed item in epoch seconds: the "StartDate" a write left, else its "startDay" offset. */
    static long start(JSONObject item) throws Exception {
        return item.has("StartDate") || !item.has("startDay") ? item.optLong("StartDate") : day(item.getInt("startDay"));
    }

    /** End of a seed item in epoch seconds: the "EndDate" a write left, else 23:59:59 of its "endDay". */
    static long end(JSONObject item) throws Exception {
        return item.has("EndDate") || !item.has("endDay") ? item.optLong("EndDate") : day(item.getInt("endDay") + 1) - 1;
    }

    private static String accountId(StandInServer.Request r) {
        return r.account.optString("id");
    }

    /** The campaigns the account owns or that are shared with it. */
    private static List<JSONObject> visibleCampaigns(StandInServer server, StandInServer.Request r) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        JSONArray campaigns = server.list("campaigns");
        for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (accountId(r).equals(campaign.optString("MemberId")) || isSharedWith(campaign, accountId(r))) {
                result.add(campaign);
            }
        }
        return result;
    }

    private static boolean isSharedWith(JSONObject campaign, String account) {
        JSONArray shared = campaign.optJSONArray("SharedWith");
        for (int i = 0; shared != null && i < shared.length(); i++) {
            if (account.equals(shared.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject findCampaign(StandInServer server, StandInServer.Request r, String id) throws Exception {
        for (JSONObject campaign : visibleCampaigns(server, r)) {
            if (campaign.optString("CampaignId").equals(id)) {
                return campaign;
            }
        }
        return null;
    }

    /** The ad with the id among the visible campaigns' ads, with its campaign, or null. */
    private static JSONObject[] findAd(StandInServer server, StandInServer.Request r, long adId) throws Exception {
        for (JSONObject campaign : visibleCampaigns(server, r)) {
            JSONArray ads = campaign.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                if (ads.getJSONObject(i).optLong("AdId") == adId) {
                    return new JSONObject[]{campaign, ads.getJSONObject(i)};
                }
            }
        }
        return null;
    }

    private static String ownerName(StandInServer server, String memberId) throws Exception {
        JSONArray accounts = server.list("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            if (memberId.equals(accounts.getJSONObject(i).optString("id"))) {
                return accounts.getJSONObject(i).optString("name");
            }
        }
        return memberId;
    }

    /** The campaign as the app reads it, for the signed-in account. */
    private static JSONObject campaignJson(StandInServer server, StandInServer.Request r, JSONObject campaign) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"CampaignId", "MemberId", "Name", "AdtimaCampaignId", "Type", "Status", "ReadOnly"}) {
            out.put(key, campaign.opt(key));
        }
        out.put("StartDate", start(campaign));
        out.put("EndDate", end(campaign));
        boolean shared = !accountId(r).equals(campaign.optString("MemberId"));
        out.put("ShareType", shared ? "shared" : "owner");
        out.put("SharedBy", shared ? ownerName(server, campaign.optString("MemberId")) : "");
        out.put("Username", ownerName(server, campaign.optString("MemberId")));
        out.put("ViewType", shared ? "shared" : "owner");
        return out;
    }

    /** The ad as the app reads it: seed keys without the day offsets and the report. */
    private static JSONObject adJson(JSONObject campaign, JSONObject ad) throws Exception {
        JSONObject out = new JSONObject(ad.toString());
        out.remove("report");
        out.remove("startDay");
        out.remove("endDay");
        out.put("CampaignId", Long.parseLong(campaign.getString("CampaignId")));
        out.put("MemberId", Long.parseLong(campaign.getString("MemberId")));
        out.put("AdtimaCampaignId", campaign.optLong("AdtimaCampaignId"));
        out.put("StartDate", start(ad));
        out.put("EndDate", end(ad));
        out.put("DateRange", (end(ad) + 1 - start(ad)) / 86400);
        return out;
    }

    private static Object ownedCampaigns(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject query = new JSONObject(r.param("data").isEmpty() ? "{}" : r.param("data"));
        int status = Integer.parseInt(query.optString("status", "-1"));
        int type = Integer.parseInt(query.optString("camptype", "-1"));
        long start = Long.parseLong(query.optString("startdate", "0"));
        long end = Long.parseLong(query.optString("enddate", String.valueOf(Long.MAX_VALUE)));
        int page = Math.max(1, Integer.parseInt(query.optString("page", "1")));
        int count = query.optInt("count", 1000);
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject campaign : visibleCampaigns(server, r)) {
            JSONObject item = campaignJson(server, r, campaign);
            if ((status == -1 || item.getInt("Status") == status) && (type == -1 || item.getInt("Type") == type)
                    && item.getLong("StartDate") <= end && item.getLong("EndDate") >= start) {
                matched.add(item);
            }
        }
        boolean desc = "1".equals(query.optString("isdesc", "1"));
        matched.sort((a, b) -> desc ? Long.compare(b.optLong("StartDate"), a.optLong("StartDate"))
                : Long.compare(a.optLong("StartDate"), b.optLong("StartDate")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * count; i < matched.size() && i < page * count; i++) {
            data.put(matched.get(i));
        }
        return StandInServer.envelope(0, data);
    }

    /** Adds each metric of one day into the sums ("25" frequency is left out: not additive). */
    private static void addMetrics(JSONObject sum, JSONObject metrics) throws Exception {
        for (Iterator<String> it = metrics.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("25") && !key.equals("34")) {
                sum.put(key, sum.optLong(key) + metrics.getLong(key));
            }
        }
    }

    /** The campaign's metrics per day (epoch seconds), summed over its ads. */
    private static JSONObject campaignDays(JSONObject campaign) throws Exception {
        JSONObject days = new JSONObject();
        JSONArray ads = campaign.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject adDays = adDays(ads.getJSONObject(i));
            for (Iterator<String> it = adDays.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!days.has(key)) {
                    days.put(key, new JSONObject());
                }
                addMetrics(days.getJSONObject(key), adDays.getJSONObject(key));
            }
        }
        return days;
    }

    private static JSONObject adDays(JSONObject ad) throws Exception {
        JSONObject days = new JSONObject();
        JSONObject report = ad.optJSONObject("report");
        for (Iterator<String> it = report == null ? new JSONObject().keys() : report.keys(); it.hasNext(); ) {
            String offset = it.next();
            JSONObject metrics = new JSONObject(report.getJSONObject(offset).toString());
            days.put(String.valueOf(day(Integer.parseInt(offset))), metrics);
        }
        return days;
    }

    private static Object totalReport(StandInServer server, StandInServer.Request r) throws Exception {
        long start = Long.parseLong(r.param("startDate"));
        long end = Long.parseLong(r.param("endDate"));
        JSONObject out = new JSONObject();
        for (String id : r.param("ids").split(",")) {
            JSONObject campaign = findCampaign(server, r, id.trim());
            if (campaign == null) {
                continue;
            }
            JSONObject sum = new JSONObject();
            JSONObject days = campaignDays(campaign);
            for (Iterator<String> it = days.keys(); it.hasNext(); ) {
                String key = it.next();
                long time = Long.parseLong(key);
                if (time >= start && time <= end) {
                    addMetrics(sum, days.getJSONObject(key));
                }
            }
            out.put(id.trim(), sum);
        }
        return out;
    }

    private static Object allByCampaign(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject campaign = findCampaign(server, r, r.param("campaignId"));
        if (campaign == null) {
            return "{}";
        }
        JSONObject out = new JSONObject();
        out.put("1" + campaign.getString("CampaignId"), campaignDays(campaign));
        JSONArray ads = campaign.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            out.put("2" + ads.getJSONObject(i).getLong("AdId"), adDays(ads.getJSONObject(i)));
        }
        return out;
    }

    /** Status 1 turns a running or paused campaign on (1), 0 pauses it (2); the answer's code is the new status. */
    private static Object changeCampaignStatus(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject campaign = findCampaign(server, r, r.param("campaignId"));
        if (campaign == null || !accountId(r).equals(campaign.optString("MemberId"))
                || (campaign.getInt("Status") != 1 && campaign.getInt("Status") != 2)) {
            return StandInServer.envelope(-1, null);
        }
        campaign.put("Status", "1".equals(r.param("status")) ? 1 : 2);
        return StandInServer.envelope(campaign.getInt("Status"), null);
    }

    private static Object adsOfCampaign(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject campaign = findCampaign(server, r, r.param("campaignId"));
        if (campaign == null) {
            return StandInServer.envelope(-1, null);
        }
        JSONArray data = new JSONArray();
        JSONArray ads = campaign.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            data.put(adJson(campaign, ads.getJSONObject(i)));
        }
        JSONObject body = StandInServer.envelope(0, data);
        body.put("extend", campaignJson(server, r, campaign));
        return body;
    }

    private static Object demographic(StandInServer server, StandInServer.Request r) throws Exception {
        for (JSONObject campaign : visibleCampaigns(server, r)) {
            if (campaign.optString("AdtimaCampaignId").equals(r.param("AdtimaCampaignId"))) {
                JSONObject report = server.state.getJSONObject("demographics").optJSONObject(r.param("AdtimaCampaignId"));
                return report == null ? "null" : report;
            }
        }
        return "null";
    }

    /** The account's items of a state list (all items that name no MemberId), as a JSON array. */
    private static JSONArray owned(StandInServer server, StandInServer.Request r, String name) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = server.list(name);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (!item.has("MemberId") || item.optString("MemberId").equals(accountId(r))) {
                out.put(item);
            }
        }
        return out;
    }

    /** One ad with its campaign (extend), the builder's view data (categories, files, audiences) and a message. */
    private static Object adById(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject[] found = findAd(server, r, Long.parseLong(r.param("adId")));
        if (found == null) {
            return StandInServer.envelope(-1, null);
        }
        JSONObject body = StandInServer.envelope(0, adJson(found[0], found[1]));
        body.put("extend", campaignJson(server, r, found[0]));
        JSONArray categories = server.list("categories");
        body.put("viewdata", new JSONArray().put(categories == null ? new JSONArray() : categories)
                .put(owned(server, r, "files")).put(owned(server, r, "audiences")));
        JSONObject sums = new JSONObject();
        JSONObject days = found[1].optJSONObject("report");
        for (Iterator<String> it = days == null ? new JSONObject().keys() : days.keys(); it.hasNext(); ) {
            addMetrics(sums, days.getJSONObject(it.next()));
        }
        body.put("report", new JSONArray().put(sums.optLong("13")).put(sums.optLong("17")));
        body.put("msg", found[1].getInt("Status") == 3 ? "Waiting for review.[br]It takes up to a day." : "");
        return body;
    }

    private static Object topAdById(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject[] found = findAd(server, r, Long.parseLong(r.param("adId")));
        if (found == null) {
            return StandInServer.envelope(-1, null);
        }
        JSONObject body = StandInServer.envelope(0, adJson(found[0], found[1]));
        body.put("extend", found[0].getString("Name"));
        body.put("msg", "TRK-" + found[1].getLong("AdId"));
        return body;
    }

    /** Status 4 turns an ad on (1), 5 turns it off (2); the answer's code is the ad's new status. */
    private static Object changeAdStatus(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject data = new JSONObject(r.param("data"));
        JSONObject[] found = findAd(server, r, data.optLong("adId"));
        int status = data.optInt("status");
        if (found == null || !accountId(r).equals(found[0].optString("MemberId")) || (status != 4 && status != 5)
                || (found[1].getInt("Status") != 1 && found[1].getInt("Status") != 2)) {
            return StandInServer.envelope(-1, null);
        }
        found[1].put("Status", status == 4 ? 1 : 2);
        return StandInServer.envelope(found[1].getInt("Status"), null);
    }

    private static Object adPackages(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject query = new JSONObject(r.param("data").isEmpty() ? "{}" : r.param("data"));
        JSONArray data = new JSONArray();
        JSONArray packages = server.list("adpackages");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; packages != null && i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            if ((!query.has("Status") || query.getInt("Status") == item.getInt("Status"))
                    && (!query.has("Highlight") || query.getInt("Highlight") == item.getInt("Highlight"))) {
                JSONObject out = new JSONObject(item.toString());
                out.remove("startDay");
                out.remove("endDay");
                out.put("StartDate", start(item));
                out.put("EndDate", end(item));
                JSONObject auction = out.getJSONObject("Settings").getJSONObject("Auction");
                auction.put("BidEndDate", now + auction.getLong("bidEndHours") * 3600);
                auction.remove("bidEndHours");
                data.put(out);
            }
        }
        return StandInServer.envelope(0, data);
    }

    /** The seed video ad's file: an MP4 file-type box and empty media data. */
    private static byte[] seedVideo() {
        byte[] video = new byte[4096];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, video, 0, head.length);
        return video;
    }

    private static Object transactions(StandInServer server, StandInServer.Request r) throws Exception {
        long from = Long.parseLong(r.param("from"));
        long to = Long.parseLong(r.param("to"));
        int page = Math.max(1, Integer.parseInt(r.param("page").isEmpty() ? "1" : r.param("page")));
        int perPage = Integer.parseInt(r.param("numPerPage").isEmpty() ? "20" : r.param("numPerPage"));
        List<JSONObject> matched = new ArrayList<>();
        JSONArray all = server.list("transactions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            long date = day(item.getInt("day")) + 3600 * 9 + i * 60;
            if (accountId(r).equals(item.optString("MemberId")) && date >= from && date <= to) {
                JSONObject out = new JSONObject(item.toString());
                out.remove("day");
                out.put("Date", date);
                matched.add(out);
            }
        }
        matched.sort((a, b) -> Long.compare(b.optLong("Date"), a.optLong("Date")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < matched.size() && i < page * perPage; i++) {
            data.put(matched.get(i));
        }
        return StandInServer.envelope(0, data);
    }
}
