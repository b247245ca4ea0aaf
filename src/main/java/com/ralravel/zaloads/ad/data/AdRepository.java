/*
 * Fetches, caches, filters, merges and sorts ad data for the ads screens, and serves the ads'
 * column headers and cost figures. Lookups check AdCache first. On a miss they post to the ads API
 * through ApiManager, parse the JSON reply when its "code" is 0, store the parsed entities back in
 * AdCache and copy any "tk" value into the shared AppController.appLabel. Callers then pass the
 * lists to filterAdsByStatus or the mix methods, which set display and report fields on the same
 * entity objects, and to the sort methods, which use the inner comparator classes. Each public
 * method catches every exception, logs it and returns its default (null, empty, false or -1), so
 * callers must handle those values instead of exceptions.
 */
package com.ralravel.zaloads.ad.data;

import android.content.Context;
import android.os.Bundle;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.api.ApiManager;
import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.constants.AdConstants.AdType;
import com.ralravel.zaloads.constants.AdMetric;
import com.ralravel.zaloads.entity.AdEntity;
import com.ralravel.zaloads.entity.AdSlot;
import com.ralravel.zaloads.entity.AdStats;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.entity.AdsStatus;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.ContentEntity;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.ReportEntity;
import com.ralravel.zaloads.entity.TopAdEntity;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance fields; all cached data lives in AdCache and the label in AppController,
 * so clearing or replacing this object loses nothing.
 */
public class AdRepository {
    private static final String TAG = "b";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AdRepository sInstance;

    /**
     * Builds the instance on the first call and returns that same object on every later call; the
     * check is not synchronized.
     */
    public static AdRepository getInstance() {
        if (sInstance == null) {
            sInstance = new AdRepository();
        }
        return sInstance;
    }

    /**
     * Joins the names of the selected ads into one text block, one "- name" line per match, in the
     * order of selectedAds. For example, selectedAds [5, 9] with cached items {id "9", name "B"}
     * and {id "5", name "A"} gives "- A\n- B". Returns null when either list is null or empty.
     */
    public StringBuilder getReportLabels(ArrayList<Long> selectedAds, ArrayList<ContentEntity> cacheReportContent) {
        StringBuilder result = null;
        try {
            // Each of the three checks below can only clear the flag, so any null or empty input
            // leaves result null instead of an empty builder.
            boolean valid = true;

            if (selectedAds == null || cacheReportContent == null) {
                valid = false;
            }

            if (selectedAds != null && selectedAds.size() == 0) {
                valid = false;
            }

            if (cacheReportContent != null && cacheReportContent.size() == 0) {
                valid = false;
            }

            if (valid) {
                result = new StringBuilder();
                // The outer loop runs over selectedAds, so a duplicated id in it produces a
                // duplicated line, and ids with no cached match add nothing.
                for (Long value : selectedAds) {
                    for (ContentEntity item : cacheReportContent) {
                        // Ids are compared as strings because ContentEntity stores them as text
                        // while the selection holds longs; the Long is converted with
                        // String.valueOf before the equals call.
                        if (item.id.equals(String.valueOf(value))) {
                            // The newline goes in before every line except the first, so the text
                            // has no leading or trailing line break.
                            if (result.length() != 0) {
                                result.append("\n");
                            }
                            result.append("- ").append(item.name);
                            // Stops at the first content item with a matching id, so later items
                            // with the same id are never used.
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // An exception in the middle of the loop leaves result holding the lines built so far,
            // and that partial text is returned.
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Returns the localized report column headers for an ad type: 14 entries for VIDEO and 9 for
     * every other type. The list order is the header order, so any code that lines report values
     * up with these labels must follow the same order.
     */
    public ArrayList<String> getReportLabels(Context context, AdType adType) {
        ArrayList<String> result = null;
        try {
            result = new ArrayList<>();
            // Only VIDEO gets the view-progress headers (25, 50, 75, full and 30-second views) and
            // drops the conversion header; every other value of AdType falls to default.
            switch (adType) {
                case VIDEO:
                    result.add(context.getString(R.string.zad__rp_ad_name));
                    result.add(context.getString(R.string.zad__sh_result));
                    result.add(context.getString(R.string.zad__rp_impression));
                    result.add(context.getString(R.string.zad__rp_ctr));
                    result.add(context.getString(R.string.zad__rp_view_times));
                    result.add(context.getString(R.string.zad__rp_view_25_times));
                    result.add(context.getString(R.string.zad__rp_view_50_times));
                    result.add(context.getString(R.string.zad__rp_view_75_times));
                    result.add(context.getString(R.string.zad__rp_view_all_times));
                    result.add(context.getString(R.string.zad__rp_view_30s_times));
                    result.add(context.getString(R.string.zad__rp_view_times_1));
                    result.add(context.getString(R.string.zad__rp_frequency));
                    result.add(context.getString(R.string.zad__rp_average_price));
                    result.add(context.getString(R.string.zad__rp_price));
                    break;
                default:
                    result.add(context.getString(R.string.zad__rp_ad_name));
                    result.add(context.getString(R.string.zad__sh_result));
                    result.add(context.getString(R.string.zad__rp_impression));
                    result.add(context.getString(R.string.zad__rp_ctr));
                    result.add(context.getString(R.string.zad__rp_conversion));
                    result.add(context.getString(R.string.zad__rp_view_times_1));
                    result.add(context.getString(R.string.zad__rp_frequency));
                    result.add(context.getString(R.string.zad__rp_average_price));
                    result.add(context.getString(R.string.zad__rp_price));
                    break;

            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Get top cat ad
     *
     *
     * @param adId id of the ad
     * @return null if nothing found
     */
    public TopAdEntity getTopCatAdById(long adId) {
        TopAdEntity result = null;
        try {
            // An id of 0 is treated as "no ad": nothing is looked up and null is returned.
            if (adId != 0) {

                // check if the cache ad element is existed
                result = AdCache.getInstance().getTopAd(String.valueOf(adId));

                // if no element cached, make new request to server
                if (result == null) {
                    Bundle args = new Bundle();
                    args.putString("adId", String.valueOf(adId));

                    // make request
                    String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/getTopCatAd", args, 2);

                    // if have response from server
                    if (response != null && response.trim().length() != 0) {
                        // A reply that is not valid JSON throws here; the catch below logs it and
                        // the method returns null.
                        JSONObject jsonObject = new JSONObject(response);
                        // status = 0 mean server response successfull
                        int code = jsonObject.optInt("code");
                        // optInt returns 0 when "code" is missing, so a reply with no code is also
                        // handled as a success.
                        if (code == 0) {

                            // check appLabel
                            if (!jsonObject.isNull("tk")) {
                                // Every successful reply that carries "tk" overwrites the
                                // process-wide AppController.appLabel, whatever ad was asked for.
                                AppController.appLabel = jsonObject.optString("tk");
                            }

                            // get extend
                            String extend = jsonObject.optString("extend");
                            String msg = jsonObject.optString("msg");

                            // parse ad from server data
                            result = TopAdEntity.fromJson(jsonObject.optJSONObject("data"));

                            // check if ad parsed from server is valid or not
                            if (result != null) {
                                // The top-level "extend" and "msg" strings are copied onto the
                                // parsed entity before caching, so a later cache hit returns them
                                // without another request.
                                result.extend = extend;
                                result.message = msg;

                                // valid -> cached it
                                AdCache.getInstance().saveTopAd(result);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Returns the ad with the given id, first from AdCache and otherwise from the server. A
     * fetched ad is cached only when it parses to a non-null entity, so a failed fetch is retried
     * on the next call. An id of 0, an empty reply, a non-zero code or a missing "extend" object
     * all give null.
     */
    public AdEntity getAdById(long adId) {
        AdEntity result = null;
        try {
            if (adId != 0) {

                // check if the cache ad element is existed
                result = AdCache.getInstance().getAd(String.valueOf(adId));

                // if no element cached, make new request to server
                if (result == null) {
                    Bundle args = new Bundle();
                    args.putString("adId", String.valueOf(adId));

                    // make request
                    String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/getAdFromAdId", args, 2);

                    // if have response from server
                    if (response != null && response.trim().length() != 0) {
                        // A malformed reply throws here and ends in the catch below with result
                        // still null.
                        JSONObject jsonObject = new JSONObject(response);
                        // status = 0 mean server response successfull
                        int code = jsonObject.optInt("code");
                        if (code == 0) {

                            // check appLabel
                            if (!jsonObject.isNull("tk")) {
                                AppController.appLabel = jsonObject.optString("tk");
                            }

                            // get extend
                            JSONObject extend = jsonObject.optJSONObject("extend");
                            // "extend" must be a JSON object here, while getTopCatAdById reads the
                            // same key as a string. Without it nothing is parsed or cached, even
                            // when "data" is present.
                            if (extend != null) {
                                // "extra" is optional: optJSONObject gives null when it is absent,
                                // and that null is passed on to fromJsonWithExtras.
                                JSONObject extra = jsonObject.optJSONObject("extra");

                                // parse ad from server data
                                result = AdEntity.fromJsonWithExtras(jsonObject.optJSONObject("data"), extend, extra, jsonObject.optString("msg"));

                                // check if ad parsed from server is valid or not
                                if (result != null) {
                                    // valid -> cached it
                                    AdCache.getInstance().saveAd(result);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Loads the full campaign detail for an ad straight from the server, with no cache read or
     * write, so each call makes a request. A null or blank id skips the request and returns null.
     */
    public CampaignDetail getAdBuilder(String adId) {
        CampaignDetail result = null;
        Logger.debug(TAG, "Do get ad builder " + adId);
        try {
            if (adId != null && adId.trim().length() != 0) {
                Bundle args = new Bundle();
                args.putString("adId", adId);

                // make request
                String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/getAdFromAdId", args, 2);

                // if have response from server
                if (response != null && response.trim().length() != 0) {
                    JSONObject jsonObject = new JSONObject(response);
                    // status = 0 mean server response successfull
                    int code = jsonObject.optInt("code");
                    if (code == 0) {

                        // check appLabel
                        if (!jsonObject.isNull("tk")) {
                            AppController.appLabel = jsonObject.optString("tk");
                        }

                        // The whole reply object is parsed, not only its "data" member, so
                        // CampaignDetail.fromJson decides which keys it reads.
                        result = CampaignDetail.fromJson(jsonObject);
                    }
                }

            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Computes bid times limit, times a day count for limit type 2, and formats the product with
     * thousands grouping. Returns "" when the detail, its settings or its price is null, or when
     * any step throws.
     */
    public String calculateTotalCost(CampaignDetail campaignDetail) {
        String result = "";
        try {
            if (campaignDetail != null) {
                if (campaignDetail.ad.settings != null) {
                    if (campaignDetail.ad.settings.price != null) {
                        // Every limitType other than 2 keeps a multiplier of 1, so the total is
                        // just bid times limit.
                        long ratio = 1;
                        switch (campaignDetail.ad.settings.price.limitType) {
                            case 2:
                                // budget spread over the number of days between start and end (seconds)
                                if (campaignDetail.ad != null) {
                                    // startDate and endDate are in seconds, so the difference is
                                    // multiplied by 1000 before the millisecond-to-day conversion.
                                    // toDays truncates, and the 1 added counts both end days. For
                                    // example, 172800 seconds is 2 days, which gives a ratio of 3,
                                    // and 100000 seconds truncates to 1 day, which gives a ratio
                                    // of 2.
                                    long duration = (campaignDetail.ad.endDate - campaignDetail.ad.startDate);
                                    ratio = 1 + TimeUnit.MILLISECONDS.toDays(duration * 1000);
                                }
                                break;
                            default:
                                break;
                        }
                        // For example, a bid of 500 and a limit of 10 with a ratio of 3 give
                        // 15000, which formatThousands then formats. The multiplication runs in
                        // the fields' own types before it is turned into text.
                        result = String.valueOf(campaignDetail.ad.settings.price.bid * campaignDetail.ad.settings.price.limit * ratio);
                        result = NumberFormatUtils.formatThousands(result);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }
    
    /**
     * Returns the ad view template for a view id. The map is built once from the "ad_view" array
     * of template.json under the storage root and then kept in AdCache. An unknown id gives null,
     * both when the map is cached and right after it is parsed.
     */
    public AdTemplate getAdViewTemplate(int viewId) {
        AdTemplate result = null;
        try {
            // Check if has the view temple in cache
            HashMap<Integer, AdTemplate> map = AdCache.getInstance().getAdTemplate();
            // if not existed, do read from file
            if (map != null) {
                // Once a map is cached the file is never read again until the cache is cleared,
                // even when the id is not in the map.
                result = map.get(viewId);
            } else {
                // The file is read on each call until a map has been parsed and cached, so a
                // missing or empty file makes every call try again.
                String content = FileUtils.readFile(StorageManager.getInstance().getRootPath() + "/template.json");
                // validate template.json content
                if (content != null && content.trim().length() != 0) {
                    // convert content to json object
                    JSONObject jsonObject = new JSONObject(content);

                    // getJSONArray throws when "ad_view" is missing or not an array; the catch
                    // logs it and returns null without caching, so the null check after it only
                    // matters for the length test.
                    JSONArray jsonArray = jsonObject.getJSONArray("ad_view");

                    // validate ad_view data in json
                    if (jsonArray != null && jsonArray.length() != 0) {
                        map = AdTemplate.parseMap(jsonArray);
                        if (map != null) {
                            result = map.get(viewId);
                            // The whole map is cached, not just the entry asked for, so later
                            // calls for other view ids take the branch above.
                            AdCache.getInstance().saveAdTemplate(map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Works like getAdViewTemplate but reads the "ad_view_topcate" array of the same template.json
     * into AdSlot entries, and keeps them in a separate AdCache map. Loading one template map does
     * not load the other.
     */
    public AdSlot getTopCatViewTemplate(int viewId) {
        AdSlot result = null;
        try {
            // Check if has the view temple in cache
            HashMap<Integer, AdSlot> map = AdCache.getInstance().getTopCateTemplate();
            // if not existed, do read from file
            if (map != null) {
                result = map.get(viewId);
            } else {
                String content = FileUtils.readFile(StorageManager.getInstance().getRootPath() + "/template.json");
                // validate template.json content
                if (content != null && content.trim().length() != 0) {
                    // convert content to json object
                    JSONObject jsonObject = new JSONObject(content);

                    JSONArray jsonArray = jsonObject.getJSONArray("ad_view_topcate");

                    // validate ad_view_topcate data in json
                    if (jsonArray != null && jsonArray.length() != 0) {
                        map = AdSlot.parseMap(jsonArray);
                        if (map != null) {
                            result = map.get(viewId);
                            AdCache.getInstance().saveTopCateTemplate(map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Returns the top ads of a campaign from AdCache or the server. A null or blank id gives null.
     * A cache miss that then fails gives an empty list, and an empty cached list counts as a miss
     * and triggers a new request.
     */
    public ArrayList<TopAdEntity> getTopAdsByCampaign(String campaignId) {
        ArrayList<TopAdEntity> result = null;
        try {
            if (campaignId != null && campaignId.trim().length() != 0) {

                // check if the cache list is existed
                result = AdCache.getInstance().getTopAdsListing(campaignId);

                // if no list cache, make new request to server
                if (result == null || result.size() == 0) {
                    // The empty list set here is what the caller gets when the request fails, the
                    // code is non-zero or "data" is missing or empty.
                    result = new ArrayList<>();
                    Bundle args = new Bundle();
                    args.putString("campaignId", campaignId);

                    // make request
                    String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/getAdsFromCampaignId", args, 2);

                    // if have response from server
                    if (response != null && response.trim().length() != 0) {
                        JSONObject jsonObject = new JSONObject(response);
                        // status = 0 mean server response successfull
                        int code = jsonObject.optInt("code");
                        if (code == 0) {

                            // check appLabel
                            if (!jsonObject.isNull("tk")) {
                                AppController.appLabel = jsonObject.optString("tk");
                            }

                            // make list json from server
                            JSONArray jsonArray = jsonObject.optJSONArray("data");

                            // check jsonArray returned from server is valid or not
                            if (jsonArray != null && jsonArray.length() != 0) {

                                // A null parse result replaces the empty list, so this path can
                                // return null; only a non-empty list is written to the cache.
                                result = TopAdEntity.listFromJson(jsonArray);
                                // check if parsed list returned from server is valid or not
                                if (result != null && result.size() != 0) {

                                    // valid -> cached it
                                    AdCache.getInstance().saveTopAdsList(campaignId, result);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Returns the campaign's ads whose type and status have display filters, using the same cache
     * and request flow as getTopAdsByCampaign. Every path with a non-blank id ends in
     * filterAdsByStatus, so the result has already been mapped for status and type and its items
     * carry the display fields that filter sets.
     */
    public ArrayList<AdEntity> getAdsByCampaign(String campaignId, int status) {
        ArrayList<AdEntity> result = null;
        try {
            if (campaignId != null && campaignId.trim().length() != 0) {

                // check if the cache list is existed
                result = AdCache.getInstance().getAdsListing(campaignId);

                // if no list cache, make new request to server
                if (result == null || result.size() == 0) {
                    // This empty list stands in when the fetch fails, and filterAdsByStatus then
                    // returns it as an empty result.
                    result = new ArrayList<>();
                    Bundle args = new Bundle();
                    args.putString("campaignId", campaignId);

                    // make request
                    String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/getAdsFromCampaignId", args, 2);

                    // if have response from server
                    if (response != null && response.trim().length() != 0) {
                        JSONObject jsonObject = new JSONObject(response);
                        // status = 0 mean server response successfull
                        int code = jsonObject.optInt("code");
                        if (code == 0) {

                            // check appLabel
                            if (!jsonObject.isNull("tk")) {
                                AppController.appLabel = jsonObject.optString("tk");
                            }

                            // make list json from server
                            JSONArray jsonArray = jsonObject.optJSONArray("data");

                            // check jsonArray returned from server is valid or not
                            if (jsonArray != null && jsonArray.length() != 0) {

                                result = AdEntity.fromJsonArray(jsonArray);
                                // The unfiltered list is cached by campaignId, and is filtered by
                                // the requested status each time it is returned.
                                // check if parsed list returned from server is valid or not
                                if (result != null && result.size() != 0) {

                                    // valid -> cached it
                                    AdCache.getInstance().saveAdsList(campaignId, result);
                                }
                            }
                        }
                    }
                }
                // The filter runs on the cached objects themselves, so the display fields it
                // writes also change the entries held in AdCache.
                result = filterAdsByStatus(result, status);
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Keeps each ad whose type is in the ads-type map and marked visible, and whose effective
     * status is in the "ADS_DEFINE_STATUS" filter map. It writes each kept ad's type name, type
     * description, status text and status color onto that same ad object. When the input or any of
     * the three config maps is null, it returns an empty list.
     */
    public ArrayList<AdEntity> filterAdsByStatus(ArrayList<AdEntity> input, int status) {
        ArrayList<AdEntity> result = null;
        try {
            result = new ArrayList<>();
            HashMap<Integer, FilterEntity> types = ConfigManager.getInstance().getAdsTypeMap();
            HashMap<Integer, FilterEntity> filters = ConfigManager.getInstance().getFilterMapByName("ADS_DEFINE_STATUS");
            // The depend map is raw and is looked up by a string key of the form requested status,
            // underscore, ad status, so a requested status of 1 and an ad status of 3 look up
            // "1_3".
            HashMap depends = ConfigManager.getInstance().getAdsDependMap("ADS_DEFINE_DEPEND");
            if (input != null && filters != null && types != null && depends != null) {
                FilterEntity filter1;
                FilterEntity filter2;
                AdsStatus depend;
                int s;

                for (AdEntity item : input) {
                    // check type
                    filter1 = types.get(item.type);

                    // check status
                    if (depends != null && depends.size() != 0) {
                        // check depend
                        depend = (AdsStatus) depends.get(status + "_" + item.status);
                        // A matching rule replaces the ad's status with its forced status before
                        // the status filter lookup.
                        if (depend != null) {
                            s = depend.adsStatusForce;
                        } else {
                            // -2 marks "no rule applied"; the check below turns it into the ad's
                            // own status, so an ad with no rule is filtered by its real status.
                            s = -2;
                        }
                    } else {
                        s = -2;
                    }

                    // no depend -> use the ad's own status
                    if (s == -2) {
                        s = item.status;
                    }
                    // The effective status is the key into the status filters, so a forced status
                    // that has no filter entry drops the ad.
                    filter2 = filters.get(s);

                    // The ad is kept only when both lookups succeed and the type filter is
                    // visible; ads that are skipped keep whatever display fields they had before.
                    if (filter1 != null && filter1.visible && filter2 != null) {
                        item.typeName = filter1.name;
                        // The status text comes from DateFormatter.format with the filter's name
                        // and desc, not from the name alone.
                        item.statusText = DateFormatter.format(filter2.name, filter2.desc);
                        // The config color is stored without a leading "#", and one is added here
                        // so the value reads as a hex color string.
                        item.statusColor = "#" + filter2.color;
                        item.typeDescription = filter1.desc;
                        result.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Returns the filter's action flag, or false for a null filter.
     */
    public boolean isFilterEnabled(FilterEntity filter) {
        boolean result = false;
        try {
            if (filter != null) {
                result = filter.action;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Copies report figures onto the ads whose adId, as a string, is a key in reports. A null or
     * empty ad list gives null. Null or empty reports give back the same list object untouched.
     * Otherwise the result is a new list holding the same ad objects in the same order, with each
     * matched ad changed in place.
     */
    public ArrayList<AdEntity> mixAdWithReport(ArrayList<AdEntity> originalEntities, HashMap<String, ReportEntity> reports) {
        ArrayList<AdEntity> result = null;
        try {
            if (originalEntities == null || originalEntities.size() == 0) {
                result = null;
            } else {
                if (reports == null || reports.isEmpty()) {
                    // No copy is made here, so later changes to the returned list also change the
                    // caller's list.
                    result = originalEntities;
                } else {
                    // The new list only holds references, so the field writes below are also seen
                    // through originalEntities.
                    result = new ArrayList<>();

                    for (AdEntity item : originalEntities) {

                        // input report
                        ReportEntity report = reports.get(String.valueOf(item.adId));
                        // Ads with no report keep their earlier metric values instead of being
                        // reset to zero.
                        if (report != null) {
                            item.results = report.results;
                            item.reachCount = report.reach;
                            // Zero impressions give a CTR of 0.0 instead of dividing by zero;
                            // otherwise it is clicks times 100 over impressions, so 3 clicks over
                            // 200 impressions give 1.5.
                            item.ratio = report.impressions == 0L ? 0.0 : report.clicks * 100.0 / report.impressions;
                            item.spent = report.spent;
                            item.impressionCount = report.impressions;
                            item.frequency = report.frequency;
                            item.clickCount = report.clicks;
                            item.conversions = report.conversions;
                            item.viewTimes = report.viewTimes;
                            item.view25 = report.view25;
                            item.view50 = report.view50;
                            item.view75 = report.view75;
                            item.view100 = report.view100;
                            item.view30s = report.view30s;
                            item.uniqueViews = report.uniqueViews;
                            item.viewFrequency = report.viewFrequency;
                        }

                        // Every ad is added, matched or not, so the output always has the same
                        // length as the input.
                        result.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "mixAdWithReport", e);
        }
        return result;
    }

    /**
     * Works like mixAdWithReport for TopAdEntity, with fewer fields. Here results is set from the
     * click count, and the CTR is clicks times 100 over impressions, or 0.0 when there are no
     * impressions: 3 clicks over 200 impressions give 1.5.
     */
    public ArrayList<TopAdEntity> mixTopAdWithReport(ArrayList<TopAdEntity> originalEntities, HashMap<String, ReportEntity> reports) {
        ArrayList<TopAdEntity> result = null;
        try {
            if (originalEntities == null || originalEntities.size() == 0) {
                result = null;
            } else {
                if (reports == null || reports.isEmpty()) {
                    result = originalEntities;
                } else {
                    result = new ArrayList<>();

                    for (TopAdEntity item : originalEntities) {

                        // input report
                        ReportEntity report = reports.get(String.valueOf(item.adId));
                        if (report != null) {
                            item.results = report.clicks;
                            item.reach = report.reach;
                            item.ctr = report.impressions == 0L ? 0.0 : report.clicks * 100.0 / report.impressions;
                            item.spent = report.spent;
                            item.impressions = report.impressions;
                            item.frequency = report.frequency;
                            item.clicks = report.clicks;
                        }

                        result.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "mixAdWithReport", e);
        }
        return result;
    }

    /**
     * Clear cache
     */
    public void clearCache() {
        try {
            // After this, the getters above fall back to the server or to template.json on their
            // next call.
            AdCache.getInstance().clear();
        } catch (Exception e) {
            Logger.log(TAG, "clear", e);
        }
    }

    /**
     * Sorts a copy of the audiences by customAudienceId, ascending, and reverses the copy when asc
     * is false. Lists with fewer than two items, and null, come back as the same object with no
     * copy made.
     */
    public ArrayList<CustomAudienceEntity> sortCustomAudiences(ArrayList<CustomAudienceEntity> adArrayList, boolean asc) {
        ArrayList<CustomAudienceEntity> sortList = null;
        try {
            if (adArrayList != null && adArrayList.size() >= 2) {
                sortList = new ArrayList<>();
                sortList.addAll(adArrayList);
                // Collections.sort is stable, so reversing the sorted list also reverses the order
                // of entries with equal ids.
                Collections.sort(sortList, new CustomAudienceIdComparator());
                if (!asc) {
                    Collections.reverse(sortList);
                }
            } else {
                // Unlike sortAdReports, a short list comes back as the input itself rather than
                // null.
                sortList = adArrayList;
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return sortList;
    }

    /**
     * Sorts a copy of the report rows with the comparator chosen for the metric, ascending, then
     * reverses the copy when asc is false. A null list or one with fewer than two rows gives null.
     */
    public ArrayList<AdStats> sortAdReports(ArrayList<AdStats> adArrayList, boolean asc, AdMetric sortIndex) {
        ArrayList<AdStats> sortList = null;
        try {
            if (adArrayList != null && adArrayList.size() >= 2) {
                sortList = new ArrayList<>();
                sortList.addAll(adArrayList);
                // The comparators are raw types, so the sort is unchecked; a list that holds
                // anything other than AdStats throws ClassCastException, which the catch logs.
                Comparator comparator;
                switch (sortIndex) {
                    case AD_NAME:
                        comparator = new AdNameComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case AD_CLICK:
                        comparator = new AdClickComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case AD_IMPRESSION:
                        comparator = new AdImpressionComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case AD_CTR:
                        comparator = new AdCtrComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case CONVERSATION:
                        comparator = new ConversationComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case AD_PRICE:
                        comparator = new AdPriceComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case AD_AVERAGE_PRICE:
                        comparator = new AdAveragePriceComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_TIMES:
                        comparator = new ViewTimesComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_25:
                        comparator = new View25Comparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_50:
                        comparator = new View50Comparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_75:
                        comparator = new View75Comparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_100:
                        comparator = new View100Comparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case VIEW_30S:
                        comparator = new View30sComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case REACH:
                        comparator = new ReachComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    case FREQUENCY:
                        comparator = new FrequencyComparator();
                        Collections.sort(sortList, comparator);
                        break;
                    // For a metric with no case, the copy stays in input order but is still
                    // reversed below when asc is false.
                    default:
                        Logger.log(TAG, "============= Don't sort ===========");
                        break;
                }
                if (!asc) {
                    Collections.reverse(sortList);
                }
            } else {
                // The caller gets null rather than the input, even for a list of exactly one row.
                sortList = null;
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return sortList;
    }

    /**
     * Sends the ad's serialized JSON together with the status and daily maximum to the update
     * endpoint, and returns true only when the reply's code is 0. It does not clear AdCache, so
     * cached copies of this ad keep their old values until the cache is cleared.
     */
    public boolean updateAd(CampaignDetail adEntity, int status, long dailyMax) {
        boolean result = false;
        try {
            if (adEntity != null) {
                Bundle args = new Bundle();
                args.putString("stt", String.valueOf(status));
                // Only the ad member of the detail is serialized; other parts of CampaignDetail
                // are not sent.
                args.putString("data", adEntity.ad.toJson().toString());
                args.putString("est", String.valueOf(dailyMax));

                // make request
                String response = ApiManager.getInstance().request("https://ads.adsplatform.example/zaapi/UpdateAd", args, 1);

                // if have response from server
                if (response != null && response.trim().length() != 0) {
                    JSONObject jsonObject = new JSONObject(response);
                    // status = 0 mean server response successfull
                    int code = jsonObject.optInt("code");
                    // A reply without "code" also reads as 0 here, through optInt, and counts as
                    // success.
                    if (code == 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Asks the server to set an ad's status, sending the id and status as one JSON string in the
     * "data" argument. Returns the server's code, which is 0 when the code is missing, or -1 for a
     * blank id, an empty reply or any exception.
     */
    public int changeAdStatus(String id, int status) {
        // -1 is what callers see when no usable reply arrived, which is distinct from any code the
        // server sent.
        int result = -1;
        try {
            if (id != null && id.trim().length() != 0) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("adId", id);
                jsonObject.put("status", status);

                Bundle args = new Bundle();
                args.putString("data", jsonObject.toString());

                // make request
                String response = ApiManager.getInstance().request("https://ads.adsplatform.example/Ad/ChangeStatus", args, 1);

                // if have response from server
                if (response != null && response.trim().length() != 0) {
                    jsonObject = new JSONObject(response);

                    // get result
                    result = jsonObject.optInt("code");

                    // check label
                    if (!jsonObject.isNull("tk")) {
                        // The label is updated whether or not the code reports success.
                        AppController.appLabel = jsonObject.optString("tk");
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Builds a placeholder audience entry of type 1 that wraps the ad's current targeting, with
     * the localized name for the current targeting. It does so only when that targeting uses no
     * saved audience, meaning a customAudienceId of 0; in every other case, including any null
     * link on the way, it returns null.
     */
    public CustomAudienceEntity buildCustomAudience(Context context, CampaignDetail currentAd) {
        CustomAudienceEntity result = null;
        try {
            if (currentAd != null) {
                if (currentAd.ad != null) {
                    if (currentAd.ad.settings != null) {
                        if (currentAd.ad.settings.targeting != null) {
                            if (currentAd.ad.settings.targeting.customAudienceId == 0) {
                                result = new CustomAudienceEntity();
                                result.type = 1;
                                result.name = context.getString(R.string.zad__tv_current_audience_targeting);
                                // The entity's targeting field is shared with the ad rather than
                                // copied, so changes made through the audience entry also change
                                // the ad's settings.
                                result.targeting.targeting = currentAd.ad.settings.targeting;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return result;
    }

    /**
     * Each comparator casts its raw arguments and compares one field in ascending order;
     * sortAdReports reverses the result for descending order. This one compares names
     * case-insensitively, so a null name throws during the sort.
     */
    class AdNameComparator implements Comparator {
        public int compareByName(AdStats ad1, AdStats ad2) {
            return ad1.name.compareToIgnoreCase(ad2.name);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((AdStats) o1, (AdStats) o2);
        }
    }

    class AdClickComparator implements Comparator {
        public int compareByClick(AdStats ad1, AdStats ad2) {
            // The long field is boxed so that Long.compareTo can be used, which avoids the
            // overflow that subtracting two longs could cause.
            return Long.valueOf(ad1.viewCount).compareTo(ad2.viewCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByClick((AdStats) o1, (AdStats) o2);
        }
    }

    class AdImpressionComparator implements Comparator {
        public int compareByImpression(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.clickCount).compareTo(ad2.clickCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByImpression((AdStats) o1, (AdStats) o2);
        }
    }

    class AdCtrComparator implements Comparator {
        public int compareByCtr(AdStats ad1, AdStats ad2) {
            // Double.compareTo orders NaN after every number and -0.0 before 0.0, so rows whose
            // ratio is NaN sort last when ascending.
            return Double.valueOf(ad1.ratio).compareTo(ad2.ratio);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByCtr((AdStats) o1, (AdStats) o2);
        }
    }

    class AdAveragePriceComparator implements Comparator {
        public int compareByAveragePrice(AdStats ad1, AdStats ad2) {
            return Double.valueOf(ad1.average).compareTo(ad2.average);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByAveragePrice((AdStats) o1, (AdStats) o2);
        }
    }

    class AdPriceComparator implements Comparator {
        public int compareByPrice(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.shareCount).compareTo(ad2.shareCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByPrice((AdStats) o1, (AdStats) o2);
        }
    }

    class ConversationComparator implements Comparator {
        public int compareByConversion(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.duration).compareTo(ad2.duration);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByConversion((AdStats) o1, (AdStats) o2);
        }
    }

    class ViewTimesComparator implements Comparator {
        public int compareByViewTimes(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.startTime).compareTo(ad2.startTime);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByViewTimes((AdStats) o1, (AdStats) o2);
        }
    }

    class View25Comparator implements Comparator {
        public int compareByView25(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.total).compareTo(ad2.total);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByView25((AdStats) o1, (AdStats) o2);
        }
    }

    class View50Comparator implements Comparator {
        public int compareByView50(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.playCount).compareTo(ad2.playCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByView50((AdStats) o1, (AdStats) o2);
        }
    }

    class View75Comparator implements Comparator {
        public int compareByView75(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.likeCount).compareTo(ad2.likeCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByView75((AdStats) o1, (AdStats) o2);
        }
    }

    class View100Comparator implements Comparator {
        public int compareByView100(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.commentCount).compareTo(ad2.commentCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByView100((AdStats) o1, (AdStats) o2);
        }
    }

    class View30sComparator implements Comparator {
        public int compareByView30s(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.downloadCount).compareTo(ad2.downloadCount);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByView30s((AdStats) o1, (AdStats) o2);
        }
    }

    class ReachComparator implements Comparator {
        public int compareByReach(AdStats ad1, AdStats ad2) {
            return Long.valueOf(ad1.endTime).compareTo(ad2.endTime);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByReach((AdStats) o1, (AdStats) o2);
        }
    }

    class FrequencyComparator implements Comparator {
        public int compareByFrequency(AdStats ad1, AdStats ad2) {
            // This comparison also uses Double.compareTo, so NaN rates come last in ascending
            // order.
            return Double.valueOf(ad1.rate).compareTo(ad2.rate);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByFrequency((AdStats) o1, (AdStats) o2);
        }
    }

    /**
     * Used only by sortCustomAudiences; it compares audience ids as boxed longs.
     */
    class CustomAudienceIdComparator implements Comparator {
        public int compareByAudienceId(CustomAudienceEntity ad1, CustomAudienceEntity ad2) {
            return Long.valueOf(ad1.customAudienceId).compareTo(ad2.customAudienceId);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByAudienceId((CustomAudienceEntity) o1, (CustomAudienceEntity) o2);
        }
    }
}
