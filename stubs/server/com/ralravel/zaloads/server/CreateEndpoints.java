/*
 * Part of the ad platform server stand-in: ad creation and editing (owned pages and products, new
 * campaign and ad, the ad builder, suggested price, image upload, ad update). Pages, products,
 * categories and price bases come from seed/pages.json, products.json, categories.json and
 * prices.json; created campaigns and ads go into the campaigns state (seed/campaigns.json, its
 * keys), where the campaign endpoints list and load them (getAdFromAdId is theirs).
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreateEndpoints {
    private static int uploads = 0;

    private CreateEndpoints() {
    }

    static void register(final StandInServer server) {
        server.route("/zaapi/getOwnedPages", request -> {
            JSONArray pages = new JSONArray();
            for (JSONObject page : owned(server.list("pages"), request.account)) {
                pages.put(page);
            }
            return StandInServer.envelope(0, pages);
        });

        server.route("/zaapi/getOwnedProducts", request -> {
            JSONObject page = page(server, request.account, request.param("pageId"));
            JSONArray products = new JSONArray();
            JSONArray all = server.list("products");
            for (int i = 0; page != null && i < all.length(); i++) {
                if (all.getJSONObject(i).optLong("pageId") == page.getLong("PageId")) {
                    products.put(all.getJSONObject(i));
                }
            }
            return StandInServer.envelope(0, products);
        });

        server.route("/zaapi/addNewCamp", request -> {
            JSONObject data = new JSONObject(request.param("data"));
            String name = data.optString("name").trim();
            JSONObject page = page(server, request.account, data.optString("pageId"));
            if (name.isEmpty() || (data.optLong("pageId") > 0 && page == null)) {
                return StandInServer.envelope(-1, null);
            }
            JSONObject product = null;
            if (data.optLong("productId", -1) > 0) {
                product = find(server.list("products"), "id", data.optString("productId"));
                if (product == null || page == null || product.optLong("pageId") != page.getLong("PageId")) {
                    return StandInServer.envelope(-2, null);
                }
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject campaign;
            if ("-1".equals(data.optString("campaignId", "-1"))) {
                campaign = new JSONObject().put("CampaignId", String.valueOf(nextId(server, "CampaignId")))
                        .put("MemberId", request.account.getString("id")).put("Name", name)
                        .put("AdtimaCampaignId", String.valueOf(nextId(server, "AdtimaCampaignId")))
                        .put("Type", data.optInt("campaignType")).put("Status", 2).put("ReadOnly", 0)
                        .put("startDay", 0).put("endDay", 30).put("SharedWith", new JSONArray()).put("ads", new JSONArray());
                server.list("campaigns").put(campaign);
            } else {
                campaign = campaign(server, request.account, data.optString("campaignId"));
                if (campaign == null) {
                    return StandInServer.envelope(-3, null);
                }
            }
            String url = product != null ? product.optString("viewUrl") : data.optString("targetUrl");
            JSONObject adInfo = new JSONObject().put("Title", name).put("Action", 1)
                    .put("TargetUrl", new JSONObject().put("Url", url).put("DisplayText", host(url)))
                    .put("FileId", "-1").put("ZaloAdCategories", new JSONArray());
            JSONObject image = new JSONObject().put("LogoUrl", page != null ? page.optString("Avatar") : "")
                    .put("LandscapeCoverUrl", product != null && product.optJSONArray("imgUrls") != null
                            ? product.getJSONArray("imgUrls").optString(0) : "");
            JSONObject ad = new JSONObject().put("AdId", nextId(server, "AdId"))
                    .put("AdName", name)
                    .put("Type", data.optInt("campaignType") == 3 ? 4 : 1).put("Status", 2).put("ReadOnly", 0)
                    .put("IsBoostAd", false).put("IsBidAd", false)
                    .put("ZaloPageId", page != null ? page.getLong("PageId") : 0)
                    .put("ZaloPageName", page != null ? page.optString("Name") : "")
                    .put("ZaloProductId", product != null ? product.getLong("id") : 0)
                    .put("ZaloProductName", product != null ? product.optString("name") : "")
                    .put("startDay", 1).put("endDay", 7).put("Created", now).put("Modified", now)
                    .put("Settings", new JSONObject().put("AdInfo", adInfo).put("Image", image)
                            .put("Price", new JSONObject().put("Bid", 0).put("Type", 1).put("Limit", 0).put("LimitType", 1)));
            campaign.getJSONArray("ads").put(ad);
            return StandInServer.envelope(0, null).put("msg", String.valueOf(ad.getLong("AdId")));
        });

        server.route("/zaapi/CalculatePrice", request -> {
            JSONObject base = server.state.getJSONObject("prices").optJSONObject(request.param("priceType"));
            if (base == null) {
                return new JSONObject().put("Code", -1);
            }
            long number = Math.max(0, Long.parseLong(request.param("number").isEmpty() ? "0" : request.param("number")));
            long step = base.getLong("step");
            long price = base.getLong("base") + step * Math.min(number / base.getLong("per"), base.getLong("steps"));
            if ("4".equals(request.param("adType"))) {
                price += price / 5;
            }
            return new JSONObject().put("Code", 0).put("SuggestPrice", price).put("Total", number)
                    .put("Message", String.valueOf(number));
        });

        server.route("/zaapi/UploadCrop", request -> {
            final byte[] image = request.files.get("file");
            if (image == null || image.length == 0 || image.length > 2048000) {
                return StandInServer.envelope(-1, null);
            }
            String path = "/media/image/" + request.account.optString("id") + "_" + (++uploads) + ".jpg";
            server.openRoute(path, file -> image);
            return StandInServer.envelope(0, null).put("msg", "https://ads.example" + path);
        });

        server.route("/zaapi/UpdateAd", request -> {
            JSONObject data = new JSONObject(request.param("data"));
            String stt = request.param("stt");
            JSONArray campaigns = server.list("campaigns");
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                JSONArray ads = campaign.optJSONArray("ads");
                for (int j = 0; ads != null && j < ads.length()
                        && campaign.optString("MemberId").equals(request.account.getString("id")); j++) {
                    JSONObject ad = ads.getJSONObject(j);
                    if (ad.optLong("AdId") == data.optLong("AdId") && ("0".equals(stt) || "1".equals(stt))) {
                        if (data.optString("AdName").trim().isEmpty() || data.optLong("EndDate") < data.optLong("StartDate")) {
                            return StandInServer.envelope(-2, null);
                        }
                        for (String key : new String[]{"AdName", "StartDate", "EndDate", "Settings"}) {
                            ad.put(key, data.get(key));
                        }
                        ad.put("startDay", days(data.getLong("StartDate"))).put("endDay", days(data.getLong("EndDate")));
                        ad.put("Status", "1".equals(stt) ? 3 : ad.getInt("Status")).put("Estimate", Long.parseLong(request.param("est")))
                                .put("Modified", System.currentTimeMillis() / 1000);
                        return StandInServer.envelope(0, null);
                    }
                }
            }
            return StandInServer.envelope(-1, null);
        });
    }

    /** The items of a state list that belong to the account (MemberId), all when none says. */
    private static java.util.List<JSONObject> owned(JSONArray list, JSONObject account) {
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && (!item.has("MemberId") || item.optString("MemberId").equals(account.optString("id")))) {
                result.add(item);
            }
        }
        return result;
    }

    private static JSONObject page(StandInServer server, JSONObject account, String pageId) {
        for (JSONObject page : owned(server.list("pages"), account)) {
            if (page.optString("PageId").equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    private static JSONObject campaign(StandInServer server, JSONObject account, String campaignId) {
        for (JSONObject campaign : owned(server.list("campaigns"), account)) {
            if (campaign.optString("CampaignId").equals(campaignId)) {
                return campaign;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** One more than the largest id of campaigns (CampaignId) or of their ads (AdId). */
    private static long nextId(StandInServer server, String key) throws Exception {
        long max = 0;
        JSONArray campaigns = server.list("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            max = Math.max(max, campaign.optLong(key));
            JSONArray ads = campaign.optJSONArray("ads");
            for (int j = 0; ads != null && j < ads.length(); j++) {
                max = Math.max(max, ads.getJSONObject(j).optLong(key));
            }
        }
        return max + 1;
    }

    /** The day offset from today of a time (epoch s), as the campaign state keeps dates. */
    private static int days(long time) {
        return (int) Math.floorDiv(time - CampaignEndpoints.day(0), 86400L);
    }

    private static String host(String url) {
        try {
            return new java.net.URL(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }
}
