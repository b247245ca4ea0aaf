/*
 * Opens each ad type from the selector and checks the wizard's checks. refused() taps Next, waits
 * for a toast and asserts that the step did not change. The website test checks the link, the name
 * length and angle brackets, quantity and bid ranges, and the estimated cost. Next, it shows that
 * no campaign is created until step 0 passes. The product test edits builder.json and reloads it
 * so only one budget kind remains. The cover test downloads and crops two images that share a file
 * name. The last test checks the default ad names and the page list for page and offer ads.
 */
package com.ralravel.zaloads.create;

import static com.ralravel.zaloads.create.Wizard.text;
import static com.ralravel.zaloads.create.Wizard.texts;
import static com.ralravel.zaloads.create.Wizard.toast;
import static com.ralravel.zaloads.create.Wizard.type;
import static com.ralravel.zaloads.AppHarness.nextStep;
import static com.ralravel.zaloads.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.AdTemplate;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.util.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The checks the wizard's steps make, each met with a harmless mistake it rejects. */
@RunWith(RobolectricTestRunner.class)
public class CreateAdRulesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Wizard.signedIn();
    }

    /** Taps Next on a step that must refuse, and returns the toast it shows. */
    private String refused(Activity create, int step) throws Exception {
        // Resetting first means toast() can only return the toast from this tap.
        ShadowToast.reset();
        Wizard.menu(create, R.id.zad__mn_next_step);
        waitFor(() -> toast() != null);
        // The step index must be unchanged, showing that Next was refused.
        assertEquals(step, Wizard.step(create));
        return toast();
    }

    @Test
    public void websiteAdStepsRejectBadLinkNameQuantityAndBidAndPriceTheBudget() throws Exception {
        final Activity create = Wizard.openFromSelector("Website ads");
        // Waits for the owned pages to load before any field is typed.
        waitFor(() -> texts(create.findViewById(R.id.zad__ccf_ddv_owned_pages)).contains("[Green Leaf Shop]"));
        // A baseline count, so the test can show that refused steps create no campaign on the
        // server.
        int campaigns = server.list("campaigns").length();

        type(create, R.id.zad__ccf_et_ad_name, "Green Leaf tea shop");
        assertEquals("Enter a link", refused(create, 0));
        type(create, R.id.zad__ccf_et_website_link, "ftp://shop.example/tea");
        // A link with the ftp scheme is refused as invalid.
        assertEquals("The link is not valid", refused(create, 0));
        type(create, R.id.zad__ccf_et_website_link, "https://shop.example/tea");
        type(create, R.id.zad__ccf_et_ad_name, "Tea");
        assertEquals("Name must be at least 5 characters", refused(create, 0));
        type(create, R.id.zad__ccf_et_ad_name, "<b>Tea</b> sale");
        // The toast quotes the pattern: any name containing < or > is rejected.
        assertEquals("Name does not match the required format: .*[<>].*", refused(create, 0));
        assertEquals(campaigns, server.list("campaigns").length());

        type(create, R.id.zad__ccf_et_ad_name, "Green Leaf tea shop");
        nextStep(create, 1);
        // Passing step 0 creates exactly one campaign on the server.
        assertEquals(campaigns + 1, server.list("campaigns").length());
        waitFor(() -> text(create, R.id.zad__tuf_tv_info).startsWith("Estimated audience: "));
        nextStep(create, 2);
        waitFor(() -> text(create, R.id.zad__etf_tv_min_price).equals("Suggested minimum bid: 2,800 VND"));

        type(create, R.id.zad__etf_et_number, "50");
        // The quantity range is 100 to 100000000 inclusive of the message's bounds.
        assertEquals("Quantity must be between 100 and 100000000", refused(create, 2));
        type(create, R.id.zad__etf_et_number, "2000");
        type(create, R.id.zad__etf_et_price_per_click, "1000");
        assertEquals("Bid must be between 2,800 and 1,000,000 VND", refused(create, 2));
        // The estimate is still shown for a refused bid: 2000 × 1000 = 2,000,000 VND.
        assertEquals("Estimated cost: 2,000,000 VND", text(create, R.id.zad__etf_tv_estimate_price));
        assertEquals(View.GONE, create.findViewById(R.id.zad__etf_tv_estimate_price_info).getVisibility());

        type(create, R.id.zad__etf_et_price_per_click, "2800");
        type(create, R.id.zad__etf_et_number, "5000");
        // 5000 × 2800 = 14,000,000 VND while the default budget kind is selected.
        assertEquals("Estimated cost: 14,000,000 VND", text(create, R.id.zad__etf_tv_estimate_price));
        assertEquals(View.GONE, create.findViewById(R.id.zad__etf_tv_estimate_price_info).getVisibility());
        RecyclerView kinds = create.findViewById(R.id.zad__etf_rv_data_list);
        // Lays out the kind list so its rows exist as children before they are searched and
        // clicked.
        Wizard.layout(kinds);
        for (int i = 0; i < kinds.getChildCount(); i++) {
            if (texts(kinds.getChildAt(i)).contains("[Daily budget]")) {
                kinds.getChildAt(i).performClick();
            }
        }
        // Choosing "Daily budget" triples the estimate, 3 × 14,000,000 = 42,000,000, and shows the
        // extra info line.
        assertEquals("Estimated cost: 42,000,000 VND", text(create, R.id.zad__etf_tv_estimate_price));
        assertEquals(View.VISIBLE, create.findViewById(R.id.zad__etf_tv_estimate_price_info).getVisibility());
        nextStep(create, 3);
    }

    @Test
    public void productWithASingleBudgetKindOffersItAndPricesWithIt() throws Exception {
        File builder = new File(StorageManager.getInstance().getRootPath(), "builder.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(builder.toPath()), StandardCharsets.UTF_8));
        // Drops the second budget kind of the product config from the copy in the storage root.
        // loadBuilderConfig then reads the edited file, so the wizard sees one kind.
        config.getJSONObject("ad_builder_config").getJSONObject("zads_product").getJSONObject("limit_type").getJSONArray("data").remove(1);
        Files.write(builder.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        AdDataManager.getInstance().loadBuilderConfig();

        final Activity create = Wizard.openFromSelector("Product ads");
        waitFor(() -> texts(create.findViewById(R.id.zad__ca_view_pager)).contains("[Jasmine tea 500 g]"));
        nextStep(create, 1);
        waitFor(() -> text(create, R.id.zad__tuf_tv_info).startsWith("Estimated audience: "));
        nextStep(create, 2);
        // Only requires a positive formatted bid, since the product's minimum is not fixed here.
        waitFor(() -> text(create, R.id.zad__etf_tv_min_price).matches("Suggested minimum bid: [1-9][0-9,]* VND"));
        type(create, R.id.zad__etf_et_price_per_click, "1000");
        type(create, R.id.zad__etf_et_number, "2000");
        RecyclerView kinds = create.findViewById(R.id.zad__etf_rv_data_list);
        Wizard.layout(kinds);
        // The rows' texts in view order: an empty text, then the one remaining kind and its
        // description.
        assertEquals("[][Total budget][Spent over the whole run]", texts(kinds));
        // 2000 × 1000 = 2,000,000 VND priced with the single kind, with no bid refusal checked
        // here.
        assertEquals("Estimated cost: 2,000,000 VND", text(create, R.id.zad__etf_tv_estimate_price));
    }

    @Test
    public void coversWithTheSameFileNameAreDownloadedAndCroppedApart() throws Exception {
        AdTemplate template = AdRepository.getInstance().getAdViewTemplate(1);
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < colours.length; i++) {
            // Each picture is 1300×700 and filled with one colour, so any pixel tells the two
            // files apart.
            Bitmap picture = Bitmap.createBitmap(1300, 700, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            // Both routes end in cover.png and differ only by folder.
            server.openRoute("/media/image/shop" + i + "/cover.png", request -> png.toByteArray());
            String local = AdDataManager.getInstance().downloadImage("https://ads.example/media/image/shop" + i + "/cover.png");
            // Each download must hold its own colour, so the second file cannot be the first one
            // reused.
            assertEquals(colours[i], BitmapFactory.decodeFile(local).getPixel(0, 0));
            File source = new File(StorageManager.getInstance().getRootPath(), "shop" + i + "/cover.png");
            source.getParentFile().mkdirs();
            Files.write(source.toPath(), png.toByteArray());
            // Cropping with template 1 must also keep each source's colour, showing the two crops
            // stay separate.
            String crop = AdDataManager.getInstance().cropCenterCover(source.getPath(), template, false);
            assertEquals(colours[i], BitmapFactory.decodeFile(crop).getPixel(0, 0));
        }
    }

    @Test
    public void pageAndOfferAdsOfferTheirPagesAndNameTheAdAfterThem() throws Exception {
        final Activity page = Wizard.openFromSelector("Page ads");
        // The page ad's name defaults to "Page ad - " plus the owned page's name.
        waitFor(() -> "Page ad - Green Leaf Shop".equals(text(page, R.id.zad__ccf_et_ad_name)));
        // Closed before the next selector run, so the later dialog lookup finds the offer screen's
        // dialog.
        page.finish();

        final Activity offer = Wizard.openFromSelector("Offer ads");
        waitFor(() -> "Offer ad - Jasmine tea 500 g".equals(text(offer, R.id.zad__ccf_et_ad_name)));
        offer.findViewById(R.id.zad__ccf_ddv_owned_pages).performClick();
        // The latest dialog is the one the dropdown tap just opened; its list is laid out before
        // it is read.
        RecyclerView pages = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.zad__csv_rv_round_list);
        Wizard.layout(pages);
        assertEquals("[Green Leaf Shop]", texts(pages));
    }
}
