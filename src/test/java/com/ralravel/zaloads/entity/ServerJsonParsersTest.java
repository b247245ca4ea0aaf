/*
 * Tests the parsers that turn the server's list, report, account, notification, audience and
 * config answers into entity fields, and the Parcelable round trip of the row types. Reflection
 * helpers give each public plain field its own value and compare the fields after a parcel round
 * trip, so a field written or read out of order fails by name. Each parser test pairs a full
 * answer with edge inputs such as null, empty arrays, non-object rows or text that is not JSON.
 */
package com.ralravel.zaloads.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parsers of the server's list and report answers, and the parcels that carry their rows
 * between screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonParsersTest {

    /** Gives every plain field (number, flag, text) its own value, so a swapped or lost one shows. */
    static void fillPlainFields(Object target) throws Exception {
        // n advances for every public non-static non-final field, even one whose type is not
        // filled, so values follow field order: an int first gets 1, a long second gets 1002, and
        // booleans alternate by position.
        int n = 1;
        // getFields returns public fields only, inherited ones included.
        for (Field field : target.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == int.class) {
                field.setInt(target, n);
            } else if (type == long.class) {
                field.setLong(target, 1000L + n);
            } else if (type == double.class) {
                field.setDouble(target, n + 0.25);
            } else if (type == boolean.class) {
                field.setBoolean(target, n % 2 == 0);
            } else if (type == String.class) {
                field.set(target, "v" + n);
            }
            n++;
        }
    }

    static void assertPlainFieldsEqual(Object expected, Object actual) throws Exception {
        // Compares every public non-static primitive or String field, final ones included;
        // assertEquals boxes the values and names the field on failure.
        for (Field field : expected.getClass().getFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive() || type == String.class)) {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel even if reading throws.
     */
    static <T extends Parcelable> T reparcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void campaignListReadsServerKeysAndSkipsNonObjects() throws Exception {
        // Three rows: a full campaign, a bare number and an empty object; the ids arrive as
        // strings and AdtimaCampaignId as a number.
        JSONArray rows = new JSONArray("[{\"CampaignId\":\"12\",\"Name\":\"Spring\",\"AdtimaCampaignId\":345,"
                + "\"Type\":3,\"Status\":2,\"ShareType\":\"shared\",\"SharedBy\":\"ann\",\"StartDate\":1700000000,"
                + "\"EndDate\":1700600000,\"MemberId\":\"9\",\"Rank\":4,\"ReadOnly\":1}, 7, {}]");

        ArrayList<CampaignEntity> list = CampaignEntity.fromJsonArray(rows);

        // The number is skipped, while the empty object still becomes a row with defaults.
        assertEquals(2, list.size());
        CampaignEntity c = list.get(0);
        assertEquals("12", c.id);
        assertEquals("Spring", c.name);
        // The numeric AdtimaCampaignId is read as text into displayName.
        assertEquals("345", c.displayName);
        assertEquals(3, c.filterId);
        assertEquals(2, c.status);
        assertEquals("shared", c.viewType);
        assertEquals("ann", c.sharedBy);
        assertEquals(1700000000L, c.startDate);
        assertEquals(1700600000L, c.endDate);
        assertEquals("9", c.ownerId);
        assertEquals(4, c.rank);
        assertEquals(1, c.lockFlag);
        // A missing CampaignId reads as an empty string, not null.
        assertEquals("", list.get(1).id);
        // Null input gives an empty list, not null.
        assertTrue(CampaignEntity.fromJsonArray(null).isEmpty());
    }

    /**
     * Fields are filled before parceling so that defaults, equal on both sides, cannot hide a lost
     * field.
     */
    private static <T extends Parcelable> void assertParcelKeepsPlainFields(T value, Parcelable.Creator<T> creator) throws Exception {
        fillPlainFields(value);
        assertPlainFieldsEqual(value, reparcel(value, creator));
    }

    @Test
    public void rowsPassedBetweenScreensKeepEveryField() throws Exception {
        assertParcelKeepsPlainFields(new CampaignEntity(), CampaignEntity.CREATOR);
        assertParcelKeepsPlainFields(new UserFileEntity(), UserFileEntity.CREATOR);
        assertParcelKeepsPlainFields(new ReportEntity(), ReportEntity.CREATOR);
        assertParcelKeepsPlainFields(new AdEntity(), AdEntity.CREATOR);
        assertParcelKeepsPlainFields(new NotificationEntity(), NotificationEntity.CREATOR);
    }

    @Test
    public void reportReadsEachMetricIdAndMergeSumsCountersButKeepsRatios() throws Exception {
        // Maps each numeric metric key to the long field it fills; 25 and 34 are left out and set
        // as doubles below. Insertion order keeps values paired: key 10 gets 100, key 11 gets 101,
        // up to key 33 with 122.
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("10", "impressions");
        keys.put("11", "clicks");
        keys.put("12", "reach");
        keys.put("13", "spent");
        keys.put("14", "cost");
        keys.put("15", "value");
        keys.put("16", "views");
        keys.put("17", "results");
        keys.put("18", "likes");
        keys.put("19", "comments");
        keys.put("20", "follows");
        keys.put("21", "messages");
        keys.put("22", "revenue");
        keys.put("23", "cpa");
        keys.put("24", "price");
        keys.put("26", "conversions");
        keys.put("27", "viewTimes");
        keys.put("28", "view25");
        keys.put("29", "view50");
        keys.put("30", "view75");
        keys.put("31", "view100");
        keys.put("32", "view30s");
        keys.put("33", "uniqueViews");
        JSONObject json = new JSONObject();
        int value = 100;
        for (String key : keys.keySet()) {
            json.put(key, value++);
        }
        json.put("25", 1.5);
        json.put("34", 2.5);

        ReportEntity report = ReportEntity.fromJson(json);

        value = 100;
        for (Map.Entry<String, String> key : keys.entrySet()) {
            // Reads each field by reflection through its mapped name, so a key read into the wrong
            // field fails with that field's name.
            assertEquals(key.getValue(), (long) value++, ReportEntity.class.getField(key.getValue()).getLong(report));
        }
        assertEquals(1.5, report.frequency, 0);
        assertEquals(2.5, report.viewFrequency, 0);

        // A second report with the same counters but a different frequency, to show which ratio
        // merge keeps.
        ReportEntity day = ReportEntity.fromJson(json);
        day.frequency = 9;
        ReportEntity sum = ReportEntity.merge(report, day);
        value = 100;
        for (Map.Entry<String, String> key : keys.entrySet()) {
            // Counters add up: key 10 gives 100 + 100 = 200, so each field must hold twice its
            // value.
            assertEquals(key.getValue(), 2L * value++, ReportEntity.class.getField(key.getValue()).getLong(sum));
        }
        // frequency stays at 1.5 from the first report, not the second's 9 and not a sum.
        assertEquals(1.5, sum.frequency, 0);
        // A null first argument gives null.
        assertNull(ReportEntity.merge(null, day));
    }

    @Test
    public void accountReadsIsPrefixedFlagsAndNullGivesDefaults() throws Exception {
        // The flags come as isAgency and isRootAgency but fill agency and rootAgency; the plain
        // agency key set to false does not override isAgency.
        AccountInfo account = AccountInfo.fromJson(new JSONObject("{\"id\":\"1\",\"name\":\"Lan\","
                + "\"countUnreadNotification\":3,\"isAgency\":true,\"isRootAgency\":true,\"agency\":false,"
                + "\"showPollForm\":true,\"contractCode\":\"HD-1\",\"sid\":\"s1\",\"role\":2}"));

        assertEquals("1", account.getId());
        assertEquals(3, account.getCountUnreadNotification());
        assertTrue(account.agency);
        assertTrue(account.rootAgency);
        assertTrue(account.getShowPollForm());
        assertEquals("HD-1", account.contractCode);
        assertEquals(2, account.role);

        // Null input yields an account with defaults, the name being an empty string.
        AccountInfo empty = AccountInfo.fromJson(null);
        assertNotNull(empty);
        assertEquals("", empty.getName());
    }

    @Test
    public void notificationListIsNullWhenEmptyAndRowsKeepTheirLink() throws Exception {
        // Unlike the campaign list, a null or empty array gives null rather than an empty list.
        assertNull(NotificationEntity.fromJsonArray(null));
        assertNull(NotificationEntity.fromJsonArray(new JSONArray()));

        ArrayList<NotificationEntity> list = NotificationEntity.fromJsonArray(new JSONArray(
                "[{\"MessageId\":5,\"Date\":\"01/02/2024\",\"Received\":1,\"AdId\":7,\"Type\":2,"
                        + "\"CampaignId\":8,\"Link\":\"http://x/y\"}, \"no\"]"));

        // The text row "no" is skipped, leaving one row.
        assertEquals(1, list.size());
        NotificationEntity n = list.get(0);
        assertEquals(5L, n.messageId);
        assertEquals(7L, n.adId);
        assertEquals(8L, n.campaignId);
        assertEquals(2, n.type);
        assertEquals("http://x/y", n.link);
    }

    @Test
    public void audienceTargetingComesAsTextAndTakesItsShapeFromThePathKey() throws Exception {
        // Targeting arrives as a JSON string inside the row, not as a nested object, and is parsed
        // into the nested targeting entity.
        JSONObject targeting = new JSONObject("{\"Gender\":1,\"Os\":[2],\"CustomAudienceId\":44}");
        JSONObject row = new JSONObject();
        row.put("CustomAudienceId", 31);
        row.put("Name", "Buyers");
        row.put("Targeting", targeting.toString());

        CustomAudienceEntity audience = CustomAudienceEntity.fromJson(row);
        assertEquals(31L, audience.customAudienceId);
        assertEquals("Buyers", audience.name);
        assertEquals(1, audience.targeting.targeting.gender);
        assertEquals(Integer.valueOf(2), audience.targeting.targeting.os.get(0));
        assertEquals(44L, audience.targeting.targeting.customAudienceId);

        // With a Path key the same text is read as a file audience, filling path, name and total.
        row.put("Targeting", "{\"Path\":\"/f/phones.txt\",\"Name\":\"phones\",\"Total\":120}");
        AudienceTargetingEntity file = CustomAudienceEntity.fromJson(row).targeting;
        assertEquals("/f/phones.txt", file.path);
        assertEquals("phones", file.name);
        assertEquals(120, file.total);

        row.put("Targeting", "not json");
        // Text that is not JSON does not stop the row's other fields from being read.
        assertEquals(31L, CustomAudienceEntity.fromJson(row).customAudienceId);

        // fromFlatJson takes lowercase targeting keys at the top level of the row.
        CustomAudienceEntity preset = CustomAudienceEntity.fromFlatJson(new JSONObject(
                "{\"CustomAudienceId\":2,\"gender\":0,\"os\":[1,2]}"));
        assertEquals(0, preset.targeting.targeting.gender);
        assertEquals(2, preset.targeting.targeting.os.size());
    }

    @Test
    public void estimateAndSmallConfigSectionsFollowTheirDefaults() throws Exception {
        AudienceEstimateEntity estimate = AudienceEstimateEntity.fromJson(new JSONObject("{\"Total\":1500,\"SuggestPrice\":300}"));
        // Without a Message the Total is shown as text; when a Message is present, it wins.
        assertEquals("1500", estimate.message);
        assertEquals(300L, estimate.suggestPrice);
        assertEquals("about 2k", AudienceEstimateEntity.fromJson(new JSONObject("{\"Total\":1500,\"Message\":\"about 2k\"}")).message);

        // Flattens groups into one list: each group's name as a String, followed by its items.
        // "Ads" with two items plus "Money" with none gives four entries, the second item at index
        // 2.
        ArrayList<Object> settings = GroupedItemEntity.listFromJson(new JSONArray(
                "[{\"name\":\"Ads\",\"items\":[{\"type\":1,\"name\":\"Approved\"},{\"type\":2,\"name\":\"Rejected\"}]},"
                        + "{\"name\":\"Money\"}]"));
        assertEquals(4, settings.size());
        assertEquals("Ads", settings.get(0));
        assertEquals(2, ((GroupedItemEntity) settings.get(2)).type);
        assertEquals("Money", settings.get(3));
        assertNull(GroupedItemEntity.listFromJson(null));

        AppUpdateEntity update = AppUpdateEntity.fromJson(new JSONObject(
                "{\"message\":\"New\",\"force\":true,\"package_name\":\"p.q\",\"next_version\":\"2.0\"}"));
        assertTrue(update.force);
        assertEquals("p.q", update.packageName);
        assertEquals("2.0", update.nextVersion);
        // Null gives null here, while below TopAdEntity gives an empty list and PageEntity a
        // non-null one.
        assertNull(AppUpdateEntity.fromJson(null));

        TopAdEntity top = TopAdEntity.listFromJson(new JSONArray(
                "[{\"AdId\":9,\"AdName\":\"Top\",\"Position\":2,\"Price\":500,\"DateRange\":7}]")).get(0);
        assertEquals(9L, top.adId);
        assertEquals(2, top.position);
        assertEquals(7L, top.dateRange);
        assertTrue(TopAdEntity.listFromJson(null).isEmpty());
        assertFalse(PageEntity.listFromJson(null) == null);
    }
}
