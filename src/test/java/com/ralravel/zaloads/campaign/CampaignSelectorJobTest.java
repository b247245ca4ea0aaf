/*
 * Walks the create-ad entry with Robolectric. A tap on add in the signed-in campaign listing
 * starts the selector. The started intent is followed into the selector, and the test waits for
 * its list to fill. It then checks the eight rows: campaign types first, then ad packages with a
 * countdown text. Tapping a package row must start WapActivity with the package's detail address.
 * Tapping a type row must start ComposeAdsScreen with that type and finish the selector.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.CampaignSelectorScreen;
import com.ralravel.zaloads.ui.ComposeAdsScreen;
import com.ralravel.zaloads.ui.WapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 3: the create-ad entry: campaign types from the builder config, then the ad packages on offer. */
@RunWith(RobolectricTestRunner.class)
public class CampaignSelectorJobTest {

    @Test
    public void selectorListsTypesAndPackagesAndOpensThem() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        screen.findViewById(R.id.zad__ic_add_ads).performClick();
        // The add tap only records a started intent; follow launches the screen it names.
        Intent open = AppHarness.nextStarted();
        CampaignSelectorScreen selector = (CampaignSelectorScreen) AppHarness.follow(open);
        RecyclerView list = (RecyclerView) selector.findViewById(R.id.zad__ca_rv_data_list);
        // The list fills asynchronously, so the test waits until the adapter exists and has rows.
        AppHarness.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        // Six types of builder.json, then the two highlighted packages that are open for bids.
        int count = list.getAdapter().getItemCount();
        assertEquals(8, count);
        assertTrue(CampaignJobs.rowTexts(list, 3).contains("Video ads"));
        // Row 6 is read once and the clock is moved on 1100 ms before the read that is checked.
        // The asserted texts are therefore those shown after that interval.
        CampaignJobs.rowTexts(list, 6);
        AppHarness.idleFor(1100);
        List<String> pkg = CampaignJobs.rowTexts(list, 6);
        assertEquals("Home banner week", pkg.get(0));
        assertEquals("5,000,000 VND", pkg.get(1));
        // The bid ends in 50 hours.
        assertTrue(pkg.get(2), pkg.get(2).startsWith("Ends in 2 days "));
        List<String> ending = CampaignJobs.rowTexts(list, 7);
        assertEquals("Search top month", ending.get(0));
        // Either wording passes, so the check holds whether or not a minute has gone by on the
        // clock during the run.
        assertTrue(ending.get(2), ending.get(2).matches("Ends in (2 hours|1 hours 59 minutes)"));

        CampaignJobs.rowView(list, 6).performClick();
        Intent web = AppHarness.nextStarted();
        assertEquals(WapActivity.class.getName(), web.getComponent().getClassName());
        // The package id P1 is in the path, and the address ends with "#inapp".
        assertEquals("https://portal.example/WebClient/AdsPackage/Detail/P1#inapp", web.getStringExtra("SOURCE_NAME"));

        CampaignJobs.rowView(list, 3).performClick();
        Intent create = AppHarness.nextStarted();
        assertEquals(ComposeAdsScreen.class.getName(), create.getComponent().getClassName());
        // The type arrives as the AdType constant under the Serializable extra "AD_TYPE".
        assertEquals(AdConstants.AdType.VIDEO, create.getSerializableExtra("AD_TYPE"));
        assertTrue(selector.isFinishing());
    }
}
