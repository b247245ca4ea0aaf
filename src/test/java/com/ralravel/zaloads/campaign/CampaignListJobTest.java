/*
 * Robolectric test for the campaign list shown after the start. It checks the rows for the last 30
 * days, the count in the title, the total clicks and the drawer header. It then opens each drawer
 * screen, sorts by name and by price, refreshes after a change on the server and taps rows to see
 * which screen and extras each type opens. Row texts come from CampaignJobs.rowTexts, which lays
 * the list out at a fixed size so that every row has a view to read.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.CampaignEntity;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.SettingAppScreen;
import com.ralravel.zaloads.ui.UserProfileScreen;
import com.ralravel.zaloads.ui.TopAdListingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 1: the campaign list the app opens after the start. */
@RunWith(RobolectricTestRunner.class)
public class CampaignListJobTest {

    @Test
    public void listShowsTheAccountsCampaignsSortsRefreshesAndOpensThem() throws Exception {
        CampaignListingScreen screen = CampaignJobs.startSignedIn();
        RecyclerView shown = CampaignJobs.list(screen);

        // The last 30 days: the ended campaign 104 and account 2's own 202 are left out; newest start first.
        assertEquals(5, shown.getAdapter().getItemCount());
        // A row lists only its visible texts, so the shared campaign has one more entry ("Shared
        // by …") than the others; "-" stands where a row has no value.
        assertEquals(Arrays.asList("Autumn review", "Pending review", "-", "-"), CampaignJobs.rowTexts(shown, 0));
        assertEquals(Arrays.asList("Partner promo", "Running", "Shared by Second Account", "10", "-"), CampaignJobs.rowTexts(shown, 1));
        assertEquals(Arrays.asList("Top slot", "Running", "-", "31đ"), CampaignJobs.rowTexts(shown, 2));
        assertEquals(Arrays.asList("Offer week", "Paused", "9", "9đ"), CampaignJobs.rowTexts(shown, 3));
        // Spring sale: day 0, -1, -3 of its ads within the range; day -35 outside it.
        assertEquals(Arrays.asList("Spring sale", "Running", "121", "121đ"), CampaignJobs.rowTexts(shown, 4));
        assertEquals("5 campaigns", ((android.widget.TextView) screen.findViewById(R.id.zad__shv_tv_title)).getText().toString());
        // The header total is the sum of the rows' clicks, where "-" counts as none: 10 + 9 + 121
        // = 140.
        assertEquals("140", CampaignJobs.text(screen, R.id.zad__thf_tv_click));

        // The drawer header shows the profile.
        assertEquals("First Account", CampaignJobs.text(screen, R.id.zad__ma_user_name));
        assertEquals("25,000,000 VND", CampaignJobs.text(screen, R.id.zad__ma_balance));

        // Drawer items open their screens.
        android.view.Menu menu = ((android.support.design.widget.NavigationView) screen.findViewById(R.id.zad__nav_view)).getMenu();
        screen.onNavigationItemSelected(menu.findItem(R.id.zad__nav_auction));
        // The looper runs for 600 ms after each drawer choice before the started intent is read.
        AppHarness.idleFor(600);
        // The auction item opens a screen whose page is checked through the SOURCE_NAME extra.
        assertEquals("https://portal.example/WebClient/BidsPackage#inapp", AppHarness.nextStarted().getStringExtra("SOURCE_NAME"));
        screen.onNavigationItemSelected(menu.findItem(R.id.zad__nav_profile));
        AppHarness.idleFor(600);
        assertEquals(UserProfileScreen.class.getName(), AppHarness.nextStarted().getComponent().getClassName());
        screen.onNavigationItemSelected(menu.findItem(R.id.zad__nav_config));
        AppHarness.idleFor(600);
        assertEquals(SettingAppScreen.class.getName(), AppHarness.nextStarted().getComponent().getClassName());
        screen.onNavigationItemSelected(menu.findItem(R.id.zad__nav_campaign_list));
        AppHarness.idleFor(600);
        // Choosing the campaign list again reloads it, so the test waits for five rows and reads
        // the list view afresh.
        AppHarness.idleUntil(() -> CampaignJobs.list(screen).getAdapter() != null && CampaignJobs.list(screen).getAdapter().getItemCount() == 5);
        RecyclerView list = CampaignJobs.list(screen);

        // Sort by name, then by price (the top-category row has no value and comes first).
        screen.findViewById(R.id.zad__thf_shv_campaign_name).performClick();
        // Name sort is ascending from A to Z: Autumn review, Offer week, Partner promo, Spring
        // sale, Top slot.
        AppHarness.idleUntil(() -> name(list, 0).equals("Autumn review") && name(list, 4).equals("Top slot"));
        assertEquals("Offer week", name(list, 1));
        screen.findViewById(R.id.zad__thf_shv_campaign_price).performClick();
        // Price sort puts Top slot first and Spring sale last.
        AppHarness.idleUntil(() -> name(list, 0).equals("Top slot") && name(list, 4).equals("Spring sale"));

        // Pull to refresh shows what changed on the server.
        CampaignJobs.server.list("campaigns").getJSONObject(1).put("Name", "Offer month");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.zad__thf_swipe_refresh_layout);
        // The private mListener field is read by reflection so onRefresh can be called just as a
        // swipe would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The price order stays after the refresh, so the renamed campaign is still the fourth
        // row.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 5 && name(list, 3).equals("Offer month"));

        // A row opens the campaign's screen by its type.
        CampaignJobs.rowView(list, 4).performClick();
        Intent detail = AppHarness.nextStarted();
        assertEquals(CampaignDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("CAMPAIGN_ID"));
        assertEquals(AdConstants.AdType.STANDARD, detail.getSerializableExtra("AD_TYPE"));
        CampaignJobs.rowView(list, 3).performClick();
        assertEquals(AdConstants.AdType.OFFER, AppHarness.nextStarted().getSerializableExtra("AD_TYPE"));
        // The top-slot campaign opens TopAdListingScreen instead, and is passed as a whole
        // CampaignEntity rather than an ID.
        CampaignJobs.rowView(list, 2).performClick();
        Intent top = AppHarness.nextStarted();
        assertEquals(TopAdListingScreen.class.getName(), top.getComponent().getClassName());
        assertEquals("103", ((CampaignEntity) top.getParcelableExtra("CAMPAIGN_DATA")).id);
    }

    /**
     * The first visible text of a row, which is the campaign name.
     */
    private static String name(RecyclerView list, int position) {
        return CampaignJobs.rowTexts(list, position).get(0);
    }
}
