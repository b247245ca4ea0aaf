/*
 * Holds one ad: ids, dates and status read from a JSON object, optional nested price, targeting
 * and bid extras, display text and images from its Settings block, and report figures set outside
 * the parser. fromJson and fromJsonWithExtras parse the same top-level and Settings fields; the
 * second also takes a separate extend object, rewrites content for status 3 and attaches bid
 * extras, while fromJsonArray applies fromJson to each element. The whole object travels between
 * components as a Parcelable, written and read field by field in one fixed order.
 */
package com.ralravel.zaloads.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEntity implements Parcelable {

    /**
     * Tag passed to Logger when parsing fails.
     */
    private static final String TAG = "AdEntity";

    /**
     * Information of an Ad
     */
    public long adId;
    public String adName;
    /**
     * The ids and dates from here down to zaloPromoteId are copied from top-level keys of the same
     * capitalized name and are 0 when a key is absent.
     */
    public long adtimaBookingId;
    public long adtimaCampaignId;
    public long campaignId;
    public long created;
    public long crmBookingCode;
    public long crmBookingId;
    public long crmCampaignId;
    public long endDate;
    public long memberId;
    public long modified;
    public int readOnly;
    public long startDate;
    /**
     * A status of 3 makes fromJsonWithExtras rewrite and keep content.
     */
    public int status;
    public int type;
    public long zaloPageId;
    public long zaloFeedId;
    public long zaloProductId;
    public long zaloPromoteId;
    public boolean isBoostAd;
    /**
     * isBidAd decides whether fromJsonWithExtras attaches extras; both flags are false when their
     * keys are absent.
     */
    public boolean isBidAd;
    /**
     * Null unless the ad is a bid ad parsed with a data object.
     */
    public AdExtrasEntity extras;

    /**
     * Neither JSON factory sets sortOrder through totalLimit; they stay 0 unless assigned after
     * parsing, and are carried through the parcel.
     */
    public long sortOrder;
    public long clickCount;
    public double ratio;
    public long impressionCount;
    public long reachCount;
    public long dailyLimit;
    public long totalLimit;

    /**
     * Extended info of an Ad
     */
    public int extendStatus;
    /**
     * Only fromJsonWithExtras reads Type from the extend object; fromJson leaves this 0.
     */
    public int extendType;

    /**
     * Pricing information of an Ad
     */
    public AdPriceEntity price;

    /**
     * Targeting settings of an Ad
     */
    public TargetingEntity targeting;

    /**
     * Read from the extend object with an empty fallback; in fromJson the initial empty text stays
     * when extend is absent.
     */
    public String username = "";
    public String viewType = "";

    /**
     * Filled only by fromJsonWithExtras for status 3, after the text replacements; otherwise null.
     */
    public String content;

    /**
     * secondaryText, footerText and hint are not set by either factory and start as null.
     */
    public String secondaryText;
    public String footerText;
    public String hint;
    /**
     * The text and image fields below start as empty text, so an ad without Settings, Image or
     * AdInfo keeps empty text here, never null.
     */
    public String logoUrl = "";

    public String title = "";
    public String landscapeCoverUrl = "";
    public String caption = "";
    public String description = "";
    public String shortDescription = "";
    public String targetDisplayText = "";
    public String targetUrl = "";
    public String extraText = "";

    /**
     * -1 marks an ad whose AdInfo is absent or has no Action.
     */
    public int action = -1;
    /**
     * version through slot are not set by either factory; they default to 0 and are carried
     * through the parcel.
     */
    public long version;
    public long weight;
    public double score;
    public long priority;
    public long rank;
    public long cost;
    public long quota;
    public long slot;

    /**
     * Display fields of the ad's type and status, set from the config when ads are filtered.
     */
    public String typeName = "";
    public String statusText = "";
    public String statusColor = "";
    public String typeDescription = "";

    /**
     * Report figures, set from the ad report; not read from the ad JSON.
     */
    public long results;
    public long spent;
    public long viewTimes;
    public long view25;
    public long view50;
    public long view75;
    public long view100;
    public long view30s;
    public long uniqueViews;
    public double frequency;
    public double viewFrequency;
    public long conversions;

    /**
     * The video of a video ad, from Settings.Image.VideoUrl; "" for other ads.
     */
    public String videoUrl = "";

    /**
     * Leaves every field at its declared default; the factories fill it afterwards.
     */
    public AdEntity() {

    }

    /**
     * Returns null only for null input. Absent keys give 0, false or empty text through the opt
     * calls, and a failure part way is logged while the partly filled item is still returned.
     */
    public static AdEntity fromJson(JSONObject json) {

        AdEntity item = null;

        if (json != null) {
            try {
                item = new AdEntity();

                // optLong and optInt give 0 for absent or non-numeric values, so none of these
                // keys can make parsing fail.
                item.adId = json.optLong("AdId");
                item.adName = json.optString("AdName");
                item.adtimaBookingId = json.optLong("AdtimaBookingId");
                item.adtimaCampaignId = json.optLong("AdtimaCampaignId");
                item.campaignId = json.optLong("CampaignId");
                item.created = json.optLong("Created");
                item.crmBookingCode = json.optLong("CrmBookingCode");
                item.crmBookingId = json.optLong("CrmBookingId");
                item.crmCampaignId = json.optLong("CrmCampaignId");
                item.endDate = json.optLong("EndDate");
                item.memberId = json.optLong("MemberId");
                item.modified = json.optLong("Modified");
                item.readOnly = json.optInt("ReadOnly");
                item.startDate = json.optLong("StartDate");
                item.status = json.optInt("Status");
                item.type = json.optInt("Type");
                item.zaloFeedId = json.optLong("ZaloFeedId");
                item.zaloPageId = json.optLong("ZaloPageId");
                item.zaloProductId = json.optLong("ZaloProductId");
                item.zaloPromoteId = json.optLong("ZaloPromoteId");

                // optBoolean gives false when the key is absent.
                item.isBoostAd = json.optBoolean("IsBoostAd");
                item.isBidAd = json.optBoolean("IsBidAd");

                // Settings and each block inside it are optional; a missing one leaves the
                // matching fields at their defaults.
                JSONObject jSettings = json.optJSONObject("Settings");
                if (jSettings != null) {

                    AdPriceEntity adPriceEntity = AdPriceEntity.fromJson(jSettings.optJSONObject("Price"));
                    if (adPriceEntity != null) {
                        item.price = adPriceEntity;
                    }

                    TargetingEntity targetingEntity = TargetingEntity.fromJson(jSettings.optJSONObject("Targeting"));
                    if (targetingEntity != null) {
                        item.targeting = targetingEntity;
                    }

                    // The Image block supplies the logo, landscape cover and video URLs.
                    JSONObject jLogo = jSettings.optJSONObject("Image");

                    if (jLogo != null) {
                        item.logoUrl = jLogo.optString("LogoUrl");
                        item.landscapeCoverUrl = jLogo.optString("LandscapeCoverUrl");
                        item.videoUrl = jLogo.optString("VideoUrl", "");
                    }

                    JSONObject jInterInfo = jSettings.optJSONObject("AdInfo");
                    if (jInterInfo != null) {
                        item.action = jInterInfo.optInt("Action", -1);
                        item.title = jInterInfo.optString("Title");
                        item.caption = jInterInfo.optString("Caption");
                        item.description = jInterInfo.optString("Description");
                        item.shortDescription = jInterInfo.optString("ShortDescription");

                        // TargetUrl is a nested object; without it targetUrl and targetDisplayText
                        // keep their empty defaults.
                        JSONObject jTargetUrl = jInterInfo.optJSONObject("TargetUrl");
                        if (jTargetUrl != null) {
                            item.targetUrl = jTargetUrl.optString("Url", "");
                            item.targetDisplayText = jTargetUrl.optString("DisplayText");
                        }
                    }
                }

                // This method reads the ad's own lowercase extend key, whereas fromJsonWithExtras
                // takes the extend object as a separate argument.
                JSONObject jExtend = json.optJSONObject("extend");
                if (jExtend != null) {
                    item.extendStatus = jExtend.optInt("Status");
                    item.username = jExtend.optString("Username", "");
                    item.viewType = jExtend.optString("ViewType", "");
                }

            } catch (Exception e) {
                Logger.exception(TAG, e);
            }
        }

        return item;
    }

    /**
     * Parses the fields fromJson reads, but takes extend info from a separate argument and also
     * sets content and bid extras. Returns null only for null json. extend must be non-null, since
     * reading it throws otherwise; like any failure here, the exception is logged and the item is
     * returned with only the fields set before it.
     */
    public static AdEntity fromJsonWithExtras(JSONObject json, JSONObject extend, JSONObject data, String content) {

        AdEntity item = null;

        if (json != null) {
            try {
                item = new AdEntity();

                item.adId = json.optLong("AdId");
                item.adName = json.optString("AdName");
                item.adtimaBookingId = json.optLong("AdtimaBookingId");
                item.adtimaCampaignId = json.optLong("AdtimaCampaignId");
                item.campaignId = json.optLong("CampaignId");
                item.created = json.optLong("Created");
                item.crmBookingCode = json.optLong("CrmBookingCode");
                item.crmBookingId = json.optLong("CrmBookingId");
                item.crmCampaignId = json.optLong("CrmCampaignId");
                item.endDate = json.optLong("EndDate");
                item.memberId = json.optLong("MemberId");
                item.modified = json.optLong("Modified");
                item.readOnly = json.optInt("ReadOnly");
                item.startDate = json.optLong("StartDate");
                item.status = json.optInt("Status");
                item.type = json.optInt("Type");
                item.zaloFeedId = json.optLong("ZaloFeedId");
                item.zaloPageId = json.optLong("ZaloPageId");
                item.zaloProductId = json.optLong("ZaloProductId");
                item.zaloPromoteId = json.optLong("ZaloPromoteId");

                /**
                 * Extended info of the ad
                 */
                item.extendStatus = extend.optInt("Status", 0);
                item.extendType = extend.optInt("Type", 0);
                item.username = extend.optString("Username", "");
                item.viewType = extend.optString("ViewType", "");

                item.isBoostAd = json.optBoolean("IsBoostAd");
                item.isBidAd = json.optBoolean("IsBidAd");

                // Replacements apply in list order, each to every occurrence, so later ones see
                // earlier results: the pairs a to b, then b to c, turn "ab" into "cc". A null
                // content throws here.
                if (item.status == 3) {
                    ArrayList<TextReplacement> metas = ConfigManager.getInstance().getTextReplacements();

                    for (int i = 0; i < metas.size(); i++) {
                        content = content.replace(metas.get(i).original, metas.get(i).replaceBy);
                    }

                    item.content = content;
                }

                JSONObject jSettings = json.optJSONObject("Settings");
                if (jSettings != null) {

                    // Price, targeting, image and ad info are parsed just as in fromJson.
                    AdPriceEntity adPriceEntity = AdPriceEntity.fromJson(jSettings.optJSONObject("Price"));
                    if (adPriceEntity != null) {
                        item.price = adPriceEntity;
                    }

                    TargetingEntity targetingEntity = TargetingEntity.fromJson(jSettings.optJSONObject("Targeting"));
                    if (targetingEntity != null) {
                        item.targeting = targetingEntity;
                    }

                    JSONObject jLogo = jSettings.optJSONObject("Image");

                    if (jLogo != null) {
                        item.logoUrl = jLogo.optString("LogoUrl");
                        item.landscapeCoverUrl = jLogo.optString("LandscapeCoverUrl");
                        item.videoUrl = jLogo.optString("VideoUrl", "");
                    }

                    JSONObject jInterInfo = jSettings.optJSONObject("AdInfo");
                    if (jInterInfo != null) {
                        item.action = jInterInfo.optInt("Action", -1);
                        item.title = jInterInfo.optString("Title");
                        item.caption = jInterInfo.optString("Caption");
                        item.description = jInterInfo.optString("Description");
                        item.shortDescription = jInterInfo.optString("ShortDescription");

                        JSONObject jTargetUrl = jInterInfo.optJSONObject("TargetUrl");
                        if (jTargetUrl != null) {
                            item.targetUrl = jTargetUrl.optString("Url", "");
                            // getString throws when DisplayText is absent, unlike optString in
                            // fromJson; the catch then returns the item before the bid extras are
                            // attached.
                            item.targetDisplayText = jTargetUrl.getString("DisplayText");
                        }
                    }
                }

                // Extras are attached only to bid ads that came with a data object.
                if (item.isBidAd && data != null) {
                    AdExtrasEntity adExtrasEntity = AdExtrasEntity.fromJson(data);
                    if (adExtrasEntity != null) {
                        item.extras = adExtrasEntity;
                    }
                }

            } catch (Exception e) {
                Logger.exception(TAG, e);
            }
        }

        return item;

    }

    /**
     * Returns null, not an empty list, for a null or empty array; elements that are not JSON
     * objects give null from optJSONObject and are skipped.
     */
    public static ArrayList<AdEntity> fromJsonArray(JSONArray jArray) {

        ArrayList<AdEntity> list = null;

        try {
            if (jArray != null && jArray.length() != 0) {
                // The list can still end up empty when every element is skipped.
                list = new ArrayList<>();

                for (int i = 0; i < jArray.length(); i++) {
                    AdEntity item = AdEntity.fromJson(jArray.optJSONObject(i));
                    if (item != null) {
                        list.add(item);
                    }
                }
            }

        } catch (Exception e) {
            Logger.exception(TAG, e);
        }

        return list;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which differs from the
     * declaration order (the Zalo ids, for one); a new field must go at the same position on both
     * sides, or every later read shifts.
     */
    protected AdEntity(Parcel in) {
        adId = in.readLong();
        adName = in.readString();
        adtimaBookingId = in.readLong();
        adtimaCampaignId = in.readLong();
        campaignId = in.readLong();
        created = in.readLong();
        crmBookingCode = in.readLong();
        crmBookingId = in.readLong();
        crmCampaignId = in.readLong();
        endDate = in.readLong();
        memberId = in.readLong();
        modified = in.readLong();
        readOnly = in.readInt();
        startDate = in.readLong();
        status = in.readInt();
        type = in.readInt();
        zaloFeedId = in.readLong();
        zaloProductId = in.readLong();
        zaloPromoteId = in.readLong();
        zaloPageId = in.readLong();
        sortOrder = in.readLong();
        clickCount = in.readLong();
        ratio = in.readDouble();
        impressionCount = in.readLong();
        reachCount = in.readLong();
        dailyLimit = in.readLong();
        totalLimit = in.readLong();
        extendStatus = in.readInt();
        extendType = in.readInt();
        username = in.readString();
        viewType = in.readString();
        // Nested parcelables are read with their own class loaders; price, targeting and extras
        // may be null, as they are when never parsed.
        price = in.readParcelable(AdPriceEntity.class.getClassLoader());
        targeting = in.readParcelable(TargetingEntity.class.getClassLoader());
        content = in.readString();
        secondaryText = in.readString();
        footerText = in.readString();
        hint = in.readString();
        logoUrl = in.readString();
        title = in.readString();
        landscapeCoverUrl = in.readString();
        caption = in.readString();
        description = in.readString();
        shortDescription = in.readString();
        targetDisplayText = in.readString();
        targetUrl = in.readString();
        extraText = in.readString();
        action = in.readInt();
        version = in.readLong();
        weight = in.readLong();
        score = in.readDouble();
        priority = in.readLong();
        rank = in.readLong();
        cost = in.readLong();
        quota = in.readLong();
        slot = in.readLong();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        isBoostAd = in.readByte() != 0;
        isBidAd = in.readByte() != 0;
        extras = in.readParcelable(AdExtrasEntity.class.getClassLoader());
        typeName = in.readString();
        statusText = in.readString();
        statusColor = in.readString();
        typeDescription = in.readString();
        videoUrl = in.readString();
        results = in.readLong();
        spent = in.readLong();
        viewTimes = in.readLong();
        view25 = in.readLong();
        view50 = in.readLong();
        view75 = in.readLong();
        view100 = in.readLong();
        view30s = in.readLong();
        uniqueViews = in.readLong();
        frequency = in.readDouble();
        viewFrequency = in.readDouble();
        conversions = in.readLong();
    }

    /**
     * Lets Parcel rebuild AdEntity objects, and arrays of them, through the Parcel constructor.
     */
    public static final Creator<AdEntity> CREATOR = new Creator<AdEntity>() {
        @Override
        public AdEntity createFromParcel(Parcel in) {
            return new AdEntity(in);
        }

        @Override
        public AdEntity[] newArray(int size) {
            return new AdEntity[size];
        }
    };

    /**
     * No file descriptors are written, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including report figures and display fields not read from JSON, so a
     * parcelled ad arrives complete; the order here is what the Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(adId);
        dest.writeString(adName);
        dest.writeLong(adtimaBookingId);
        dest.writeLong(adtimaCampaignId);
        dest.writeLong(campaignId);
        dest.writeLong(created);
        dest.writeLong(crmBookingCode);
        dest.writeLong(crmBookingId);
        dest.writeLong(crmCampaignId);
        dest.writeLong(endDate);
        dest.writeLong(memberId);
        dest.writeLong(modified);
        dest.writeInt(readOnly);
        dest.writeLong(startDate);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeLong(zaloFeedId);
        dest.writeLong(zaloProductId);
        dest.writeLong(zaloPromoteId);
        dest.writeLong(zaloPageId);
        dest.writeLong(sortOrder);
        dest.writeLong(clickCount);
        dest.writeDouble(ratio);
        dest.writeLong(impressionCount);
        dest.writeLong(reachCount);
        dest.writeLong(dailyLimit);
        dest.writeLong(totalLimit);
        dest.writeInt(extendStatus);
        dest.writeInt(extendType);
        dest.writeString(username);
        dest.writeString(viewType);
        // Nested price and targeting are written with the same flags, as their own parcelables.
        dest.writeParcelable(price, flags);
        dest.writeParcelable(targeting, flags);
        dest.writeString(content);
        dest.writeString(secondaryText);
        dest.writeString(footerText);
        dest.writeString(hint);
        dest.writeString(logoUrl);
        dest.writeString(title);
        dest.writeString(landscapeCoverUrl);
        dest.writeString(caption);
        dest.writeString(description);
        dest.writeString(shortDescription);
        dest.writeString(targetDisplayText);
        dest.writeString(targetUrl);
        dest.writeString(extraText);
        dest.writeInt(action);
        dest.writeLong(version);
        dest.writeLong(weight);
        dest.writeDouble(score);
        dest.writeLong(priority);
        dest.writeLong(rank);
        dest.writeLong(cost);
        dest.writeLong(quota);
        dest.writeLong(slot);
        dest.writeByte((byte) (isBoostAd ? 1 : 0));
        dest.writeByte((byte) (isBidAd ? 1 : 0));
        dest.writeParcelable(extras, flags);
        dest.writeString(typeName);
        dest.writeString(statusText);
        dest.writeString(statusColor);
        dest.writeString(typeDescription);
        dest.writeString(videoUrl);
        // Report figures are written last, so the Parcel constructor must read them last too.
        dest.writeLong(results);
        dest.writeLong(spent);
        dest.writeLong(viewTimes);
        dest.writeLong(view25);
        dest.writeLong(view50);
        dest.writeLong(view75);
        dest.writeLong(view100);
        dest.writeLong(view30s);
        dest.writeLong(uniqueViews);
        dest.writeDouble(frequency);
        dest.writeDouble(viewFrequency);
        dest.writeLong(conversions);
    }
}
