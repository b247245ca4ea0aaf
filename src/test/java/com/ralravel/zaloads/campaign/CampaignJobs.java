package com.ralravel.zaloads.campaign;

import static com.ralravel.zaloads.AppHarness.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.constants.FeatureFlags;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.ui.CampaignListingScreen;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the campaign job tests: the signed-in start and reading what screens show. */
final class CampaignJobs {
    /** The server of the running test (AppHarness.server() would reset its state). */
    static StandInServer server;

    private CampaignJobs() {
    }

    /** Server state and the app's static caches back to the start. */
    static StandInServer fresh() throws Exception {
        server = AppHarness.server();
        CampaignManager.getInstance().clearCache();
        AdRepository.getInstance().clearCache();
        FeatureFlags.ReloadFlags.campaignsChanged = false;
        FeatureFlags.ReloadFlags.adsChanged = false;
        app().getContentResolver().acquireContentProviderClient("com.ralravel.zaloads.com.squareup.picasso");
        return server;
    }

    /** Signed in with the local config bundle loaded, as the start leaves the app, without opening a screen. */
    static StandInServer signedInWithConfig() throws Exception {
        fresh();
        AppHarness.signIn(1);
        com.ralravel.zaloads.feature.FeatureCheck.isFeatureEnabled();
        com.ralravel.zaloads.cache3.ConfigManager.getInstance().downloadConfig();
        com.ralravel.zaloads.ads.cache.AdDataManager.getInstance().loadBuilderConfig();
        return server;
    }

    /** Signs account 1 in and runs the real start up to the campaign list with its rows loaded. */
    static CampaignListingScreen startSignedIn() throws Exception {
        fresh();
        CampaignListingScreen screen = AppHarness.startSignedIn(1);
        AppHarness.idleUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Taps the list row and waits for the campaign's screen to load its ads. */
    static com.ralravel.zaloads.ui.CampaignDetailScreen openDetail(CampaignListingScreen screen, int row) throws Exception {
        rowView(list(screen), row).performClick();
        com.ralravel.zaloads.ui.CampaignDetailScreen detail = (com.ralravel.zaloads.ui.CampaignDetailScreen) AppHarness.follow(nextStarted());
        AppHarness.idleUntil(() -> text(detail, com.ralravel.zaloads.R.id.zad__acd_tv_ad_info).length() > 0);
        return detail;
    }

    /**
     * Starts a screen while the server holds its answers until the screen's first frame has run
     * (its options menu made), as on a device where the network is slower than a frame.
     */
    static <T extends Activity> T launchAfterFirstFrame(Class<T> type, Intent intent) throws Exception {
        T screen;
        synchronized (server) {
            screen = AppHarness.launch(type, intent);
            AppHarness.idleFor(100);
        }
        return screen;
    }

    /** Waits for the next screen the app opens. */
    static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        AppHarness.idleUntil(() -> (next[0] = AppHarness.nextStarted()) != null);
        return next[0];
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(com.ralravel.zaloads.R.id.zad__thf_rv_campaign_list);
    }

    /** The texts of the row's text views, laid out as the list shows it. */
    static List<String> rowTexts(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        List<String> texts = new ArrayList<>();
        collect(holder.itemView, texts);
        return texts;
    }

    static View rowView(RecyclerView list, int position) {
        rowTexts(list, position);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The text of the screen's view, "" while the view is not there yet. */
    static String text(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
