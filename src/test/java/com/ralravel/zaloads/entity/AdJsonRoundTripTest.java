/*
 * Checks that the ad, targeting and builder-config entities read the server's JSON keys into their
 * fields, and that writing an entity out and reading it back gives the same JSON. The round-trip
 * tests compare a second toJson with the first, so they show that toJson and fromJson agree with
 * each other, not with the input text. The config and template tests cover defaults for absent
 * sections and the inputs for which a template bundle parses to null.
 */
package com.ralravel.zaloads.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad, its targeting and the builder config as the wizards read them and send them back: an
 * ad is copied for editing through toJson and fromJson, targeting goes to the server as toJson.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJsonRoundTripTest {

    /**
     * Every targeting list holds one distinct value, so each can be told apart after a round trip;
     * AD embeds this text as the ad's Targeting.
     */
    private static final String TARGETING = "{\"Location\":{},\"AgeRanges\":[{\"From\":18,\"To\":24}],\"Os\":[1,2],"
            + "\"Manufactures\":[3],\"Networks\":[4],\"Devices\":[5],\"Providers\":[6],\"ZaloAudiences\":[7],"
            + "\"Gender\":1,\"TagList\":[\"shoes\"],\"CustomAudienceId\":55}";

    /**
     * The nested objects cover each settings section; AppInfo holds a free-form key, read back
     * through a map.
     */
    private static final String AD = "{\"AdId\":70,\"CampaignId\":12,\"MemberId\":1,\"AdName\":\"Sale\",\"Type\":2,"
            + "\"AdtimaBookingId\":81,\"ReadOnly\":0,\"ZaloPageId\":901,\"StartDate\":1700000000,\"EndDate\":1700600000,"
            + "\"Status\":1,\"ZaloProductId\":33,\"ZaloPageName\":\"Shop\",\"ZaloProductName\":\"Shoes\","
            + "\"Settings\":{\"Image\":{\"LogoUrl\":\"http://h/l.png\",\"LandscapeCoverUrl\":\"http://h/c.png\","
            + "\"VideoUrl\":\"http://h/v.mp4\",\"VideoDuration\":15},"
            + "\"Price\":{\"Bid\":1200,\"Type\":3,\"Limit\":5000,\"LimitType\":1},"
            + "\"AdInfo\":{\"Title\":\"Big sale\",\"Description\":\"Half price\",\"Caption\":\"Now\",\"Action\":2,"
            + "\"TargetUrl\":{\"Url\":\"http://shop/x\",\"DisplayText\":\"shop\"},\"FileId\":\"f1\","
            + "\"SupportPhone\":\"0901\",\"ZaloAdCategories\":[4,5]},"
            + "\"AppInfo\":{\"Store\":\"play\"},"
            + "\"Targeting\":" + TARGETING + "}}";

    @Test
    public void adCopiedForEditingKeepsItsSettingsAndNames() throws Exception {
        AdDetailEntity ad = AdDetailEntity.fromJson(new JSONObject(AD));
        assertEquals("Shop", ad.pageName);
        assertEquals("Shoes", ad.productName);
        assertEquals(1200L, ad.settings.price.bid);
        // TargetUrl is an object in the JSON but becomes two string fields, the URL here and the
        // display text checked below.
        assertEquals("http://shop/x", ad.settings.adInfo.targetUrl);
        assertEquals("http://h/v.mp4", ad.settings.image.videoUrl);
        assertEquals(55L, ad.settings.targeting.customAudienceId);

        JSONObject sent = ad.toJson();
        AdDetailEntity copy = AdDetailEntity.fromJson(sent);

        // Comparing the second toJson with the first shows that fromJson keeps everything toJson
        // writes, whatever key order or defaults toJson uses.
        assertEquals(sent.toString(), copy.toJson().toString());
        assertEquals("Shop", copy.pageName);
        assertEquals("Shoes", copy.productName);
        assertEquals(901L, copy.zaloPageId);
        assertEquals(5000L, copy.settings.price.limit);
        assertEquals("shop", copy.settings.adInfo.targetDisplayText);
        assertEquals("http://h/c.png", copy.settings.image.landscapeCoverUrl);
        assertEquals(2, copy.settings.adInfo.zaloAdCategories.size());
        assertEquals(55L, copy.settings.targeting.customAudienceId);
        assertEquals("play", copy.settings.appInfo.values.get("Store"));
    }

    @Test
    public void targetingSentToTheServerReadsBackTheSame() throws Exception {
        AdTargetingEntity targeting = AdTargetingEntity.fromJson(new JSONObject(TARGETING));
        JSONObject sent = targeting.toJson();

        AdTargetingEntity back = AdTargetingEntity.fromJson(sent);

        // The same check for targeting alone: the text sent to the server reads back into an
        // entity that writes the same text.
        assertEquals(sent.toString(), back.toJson().toString());
        assertEquals(1, back.gender);
        assertEquals(2, back.os.size());
        assertEquals("shoes", back.tags.get(0));
        assertEquals(55L, back.customAudienceId);
    }

    @Test
    public void builderSectionsGiveTheChoicesTheWizardsRead() throws Exception {
        // end_time is an empty object and icon is absent; cta carries a per-limit-kind list of
        // choices keyed by kind id.
        AdCampaign config = AdCampaign.fromJson(new JSONObject("{"
                + "\"start_time\":{\"visible\":true},\"end_time\":{},"
                + "\"limit_kind\":{\"edit\":true,\"data\":[{\"id\":7,\"name\":\"click\",\"display\":\"Clicks\",\"unit\":\"VND\","
                + "\"warn_min\":100,\"warn_max\":9000}]},"
                + "\"limit_type\":{\"data\":[{\"id\":1,\"display\":\"Daily\",\"index\":0,\"info\":\"per day\"}]},"
                + "\"cta\":{\"visible\":true,\"data\":[{\"id\":1,\"name\":\"Buy\",\"visible\":true}],"
                + "\"limit_kind\":[{\"id\":7,\"data\":[{\"id\":1,\"name\":\"Buy\",\"visible\":true}]}]},"
                + "\"cover\":{\"visible\":true},"
                + "\"video\":{\"min\":10,\"max\":2048,\"limit\":30}}"));

        assertTrue(config.startTime.enabled);
        // A section with no visible flag defaults to disabled.
        assertFalse(config.endTime.enabled);
        assertTrue(config.limitKind.editable);
        assertEquals(7, config.limitKind.items.get(0).metricId);
        assertEquals("Clicks", config.limitKind.items.get(0).displayName);
        assertEquals(9000L, config.limitKind.items.get(0).warnMax);
        assertEquals("Daily", config.limitType.items.get(0).display);
        assertTrue(config.cta.enabled);
        assertEquals("Buy", config.cta.items.get(0).name);
        // limitKinds is a list of maps from limit-kind id to its choices; id 7 matches the click
        // kind above.
        assertEquals("Buy", config.cta.kindItems.limitKinds.get(0).get(7).get(0).name);
        assertTrue(config.cover.enabled);
        // A section missing from the JSON still yields an object, disabled, so callers need no
        // null check.
        assertFalse(config.icon.enabled);
    }

    @Test
    public void templateBundleIsAllOrNothing() throws Exception {
        // config holds one real entry and one blank entry; the blank one is dropped, giving size
        // 1.
        String valid = "{\"version\":2,\"config\":[\"app.json\",\" \"],\"html\":[\"a.html\"],\"css\":[\"a.css\"],\"img\":[\"i.png\"]}";
        TemplateBundle bundle = TemplateBundle.fromJson(new JSONObject(valid));
        assertNotNull(bundle);
        assertEquals(1, bundle.config.size());
        assertEquals(bundle.toJson().toString(), TemplateBundle.fromJson(bundle.toJson()).toJson().toString());

        // Each case below breaks one part of a valid bundle and must give null rather than a
        // partial bundle: images that are all blank, no css list, or version 0.
        JSONObject blankImages = new JSONObject(valid).put("img", new org.json.JSONArray("[\"  \"]"));
        assertNull(TemplateBundle.fromJson(blankImages));
        JSONObject noCss = new JSONObject(valid);
        noCss.remove("css");
        assertNull(TemplateBundle.fromJson(noCss));
        assertNull(TemplateBundle.fromJson(new JSONObject(valid).put("version", 0)));
    }
}
