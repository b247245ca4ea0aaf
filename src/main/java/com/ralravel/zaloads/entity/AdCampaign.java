/*
 * Builds an ad-campaign form description from a JSON object. The constructor gives every field a
 * freshly built default instance. fromJson then overwrites a field only when its key holds a JSON
 * object, passing that sub-object to the parser of the field's type. Keys that are missing or hold
 * something other than an object leave the default in place. The audience settings are the one
 * nested case: "default" and "gender" are read from inside "audience_target", not from the top
 * level.
 */
package com.ralravel.zaloads.entity;

import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

public class AdCampaign {

    private static final String logTag = "b";

    /**
     * Each field is public and is replaced by fromJson only when its key is present as an object.
     */
    public VisibilityEntity startDate;
    public VisibilityEntity startTime;
    public VisibilityEntity endDate;
    public VisibilityEntity endTime;
    public InputTextBuildEntity quality;
    public ComponentGroupEntity limitKind;
    public ComponentListEntity limitType;
    public InputTextBuildEntity bidPrice;
    public InputTextBuildEntity title;
    public DependentFieldEntity cta;
    public PhoneConfig phone;
    public InputTextBuildEntity note;
    public InputTextBuildEntity desc;
    public InputTextBuildEntity info;
    public InputTextBuildEntity link;
    public InputTextBuildEntity display;
    public VisibilityEntity cover;
    public VisibilityEntity icon;
    public CustomAudienceEntity audienceTarget;
    public ViewDataConfig gender;
    public FieldSettings video;

    /**
     * Fills every field with a new default object, so a campaign built here has no null field, and
     * any key fromJson skips keeps its default.
     */
    public AdCampaign() {
        startDate = new VisibilityEntity();
        startTime = new VisibilityEntity();
        endDate = new VisibilityEntity();
        endTime = new VisibilityEntity();
        quality = new InputTextBuildEntity();
        limitKind = new ComponentGroupEntity();
        limitType = new ComponentListEntity();
        bidPrice = new InputTextBuildEntity();
        title = new InputTextBuildEntity();
        cta = new DependentFieldEntity();
        phone = new PhoneConfig();
        note = new InputTextBuildEntity();
        desc = new InputTextBuildEntity();
        info = new InputTextBuildEntity();
        link = new InputTextBuildEntity();
        display = new InputTextBuildEntity();
        cover = new VisibilityEntity();
        icon = new VisibilityEntity();
        audienceTarget = new CustomAudienceEntity();
        gender = new ViewDataConfig();
        video = new FieldSettings();
    }

    /**
     * Returns null for a null input. Otherwise each known key is checked in turn. If any parser
     * throws, the exception is logged and the campaign is returned with the fields assigned before
     * the throw, the rest still at their defaults.
     */
    public static AdCampaign fromJson(JSONObject json) {
        AdCampaign res = null;
        try {
            if (json != null) {
                res = new AdCampaign();

                // audience_target is optional; when it is absent or not an object, both
                // audienceTarget and gender keep their defaults.
                JSONObject jsonAudiencetarget = json.optJSONObject("audience_target");
                if (jsonAudiencetarget != null) {
                    JSONObject jsonDefault = jsonAudiencetarget.optJSONObject("default");
                    if (jsonDefault != null) {
                        // The "default" object is parsed flat, through fromFlatJson rather than
                        // fromJson.
                        res.audienceTarget = CustomAudienceEntity.fromFlatJson(jsonDefault);
                    }
                    JSONObject jsonGender = jsonAudiencetarget.optJSONObject("gender");
                    if (jsonGender != null) {
                        res.gender = ViewDataConfig.fromJson(jsonGender);
                    }
                }
                // start_date, start_time, end_date and end_time are four separate keys, each
                // parsed into the same type independently, so one can be present while the others
                // keep their defaults.
                JSONObject jsonStartDate = json.optJSONObject("start_date");
                if (jsonStartDate != null) {
                    res.startDate = VisibilityEntity.fromJson(jsonStartDate);
                }
                JSONObject jsonStartTime = json.optJSONObject("start_time");
                if (jsonStartTime != null) {
                    res.startTime = VisibilityEntity.fromJson(jsonStartTime);
                }
                JSONObject jsonEndDate = json.optJSONObject("end_date");
                if (jsonEndDate != null) {
                    res.endDate = VisibilityEntity.fromJson(jsonEndDate);
                }
                JSONObject jsonEndTime = json.optJSONObject("end_time");
                if (jsonEndTime != null) {
                    res.endTime = VisibilityEntity.fromJson(jsonEndTime);
                }
                JSONObject jsonQuality = json.optJSONObject("quality");
                if (jsonQuality != null) {
                    res.quality = InputTextBuildEntity.fromJson(jsonQuality);
                }
                // limit_kind and limit_type go to different types, a group entity and a list
                // entity, even though their keys differ by one word.
                JSONObject jsonLimitKind = json.optJSONObject("limit_kind");
                if (jsonLimitKind != null) {
                    res.limitKind = ComponentGroupEntity.fromJson(jsonLimitKind);
                }
                JSONObject jsonLimitType = json.optJSONObject("limit_type");
                if (jsonLimitType != null) {
                    res.limitType = ComponentListEntity.fromJson(jsonLimitType);
                }
                JSONObject jsonBidPrice = json.optJSONObject("bid_price");
                if (jsonBidPrice != null) {
                    res.bidPrice = InputTextBuildEntity.fromJson(jsonBidPrice);
                }
                JSONObject jsonTitle = json.optJSONObject("title");
                if (jsonTitle != null) {
                    res.title = InputTextBuildEntity.fromJson(jsonTitle);
                }
                JSONObject jsonCta = json.optJSONObject("cta");
                if (jsonCta != null) {
                    res.cta = DependentFieldEntity.fromJson(jsonCta);
                }
                // The value under "phone" becomes a PhoneConfig, whose parser treats a missing
                // "visible" as false even though a default PhoneConfig is visible.
                JSONObject jsonPhoneConfig = json.optJSONObject("phone");
                if (jsonPhoneConfig != null) {
                    res.phone = PhoneConfig.fromJson(jsonPhoneConfig);
                }
                JSONObject jsonNote = json.optJSONObject("note");
                if (jsonNote != null) {
                    res.note = InputTextBuildEntity.fromJson(jsonNote);
                }
                // The key is "desc", not a longer spelling.
                JSONObject jsonDescription = json.optJSONObject("desc");
                if (jsonDescription != null) {
                    res.desc = InputTextBuildEntity.fromJson(jsonDescription);
                }
                JSONObject jsonInfo = json.optJSONObject("info");
                if (jsonInfo != null) {
                    res.info = InputTextBuildEntity.fromJson(jsonInfo);
                }
                JSONObject jsonLink = json.optJSONObject("link");
                if (jsonLink != null) {
                    res.link = InputTextBuildEntity.fromJson(jsonLink);
                }
                JSONObject jsonDisplay = json.optJSONObject("display");
                if (jsonDisplay != null) {
                    res.display = InputTextBuildEntity.fromJson(jsonDisplay);
                }
                // "cover" and "icon" both parse as VisibilityEntity.
                JSONObject jsonCover = json.optJSONObject("cover");
                if (jsonCover != null) {
                    res.cover = VisibilityEntity.fromJson(jsonCover);
                }
                JSONObject jsonIcon = json.optJSONObject("icon");
                if (jsonIcon != null) {
                    res.icon = VisibilityEntity.fromJson(jsonIcon);
                }
                // video is the last key read and the only one parsed as FieldSettings.
                JSONObject jsonVideo = json.optJSONObject("video");
                if (jsonVideo != null) {
                    res.video = FieldSettings.fromJson(jsonVideo);
                }
            }
        } catch (Exception e) {
            // Because of this catch, callers get either null (for null input) or a possibly partly
            // filled campaign, never an exception.
            Logger.error(logTag, e);
        }
        return res;
    }
}
