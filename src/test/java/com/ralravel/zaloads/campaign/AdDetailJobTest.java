/*
 * The first test adds a video campaign copied from the seed's first campaign. From the campaign
 * list it then walks through each campaign's ads table to the standard, offer and video detail
 * screens. It checks label/value pairs, the edit action, the status toggle and video playback. The
 * second test starts two detail screens straight from intents, with no shown window, and waits for
 * their figures. open carries the shared navigation, and after reads a label's value as the next
 * non-empty text in layout order.
 */
package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.ui.AdDetailScreen;
import com.ralravel.zaloads.ui.CampaignDetailScreen;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.ui.OfferAdDetailScreen;
import com.ralravel.zaloads.ui.VideoAdDetailScreen;
import com.ralravel.zaloads.uicomponent.AdStatusView;
import com.ralravel.zaloads.uicomponent.scalablevideoview.TextureVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 6: the ad detail screens, opened from a campaign's ads table by the table's ad type. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailJobTest {

    @Test
    public void adsTableOpensEachKindOfAdsDetailScreen() throws Exception {
        CampaignJobs.fresh();
        // A video campaign (type 4) holding a copy of the seed's video ad.
        JSONObject videoCampaign = new JSONObject(CampaignJobs.server.list("campaigns").getJSONObject(0).toString())
                .put("CampaignId", "106").put("AdtimaCampaignId", "9106").put("Name", "Video launch").put("Type", 4);
        // The copy keeps only the ad at index 2 of the first campaign, with its id changed to
        // 1099, so it does not share an id with the seed's own ad.
        JSONObject videoAd = videoCampaign.getJSONArray("ads").getJSONObject(2).put("AdId", 1099);
        videoCampaign.put("ads", new JSONArray().put(videoAd));
        // The campaign goes to the server before sign-in, so the first list load includes it.
        CampaignJobs.server.list("campaigns").put(videoCampaign);
        CampaignListingScreen start = AppHarness.startSignedIn(1);
        AppHarness.idleUntil(() -> CampaignJobs.list(start).getAdapter() != null && CampaignJobs.list(start).getAdapter().getItemCount() > 0);

        Activity standard = open(start, "Spring sale", "Spring banner", AdDetailScreen.class);
        List<String> texts = texts(standard);
        assertTrue(texts.toString(), texts.contains("Spring banner") && texts.contains("Running"));
        assertEquals("5,000 Per click / Total budget", after(texts, "Limit:"));
        assertEquals("1,000 VND", after(texts, "Bid:"));
        assertEquals("5,000,000 VND", after(texts, "Estimated total:"));
        assertEquals("18 - 35", after(texts, "Age:"));
        assertEquals("Android, iOS", after(texts, "Platform:"));
        // The menu's edit action opens the wizard on this ad.
        standard.onOptionsItemSelected(new RoboMenuItem(10001));
        // The actions sheet is the latest dialog. Its list must hold exactly one entry, "Edit ad".
        android.app.Dialog actions = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) actions.findViewById(R.id.zad__csv_rv_action_list);
        AppHarness.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Edit ad", CampaignJobs.rowTexts(list, 0).get(0));
        CampaignJobs.rowView(list, 0).performClick();
        Intent edit = AppHarness.nextStarted();
        assertEquals(CreateAdsScreen.class.getName(), edit.getComponent().getClassName());
        // The wizard gets the ad id as a string extra, while the detail screens in the second test
        // take it as a long.
        assertEquals("1001", edit.getStringExtra("AD_ID"));
        assertTrue(edit.getBooleanExtra("IS_EDIT_MODE", false));

        // Off, after confirming: status 5 on the wire, the ad paused on the server and shown so.
        standard.findViewById(R.id.zad__ada_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleUntil(() -> CampaignJobs.text(standard, R.id.zad__ada_tv_status).equals("Paused"));
        // Reads the stored status of the first ad of the server's first campaign, which is 2 after
        // the pause.
        assertEquals(2, CampaignJobs.server.list("campaigns").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getInt("Status"));

        // Passing null takes the first ad row of "Offer week".
        Activity offer = open(start, "Offer week", null, OfferAdDetailScreen.class);
        assertEquals("1,000 VND", after(texts(offer), "Bid:"));
        assertEquals("18 - 35", after(texts(offer), "Age:"));

        // The video ad: its file downloaded from the server and handed to the player.
        Activity video = open(start, "Video launch", "Spring video", VideoAdDetailScreen.class);
        assertEquals("186,000 VND", after(texts(video), "Estimated total:"));
        assertEquals("Female", after(texts(video), "Gender:"));
        TextureVideoView player = (TextureVideoView) video.findViewById(R.id.zad__aov_vv_video);
        // videoPath is private, so it is read by reflection. It becomes non-null once the download
        // has produced a local file.
        Field path = TextureVideoView.class.getDeclaredField("videoPath");
        path.setAccessible(true);
        AppHarness.idleUntil(() -> path.get(player) != null);
        File file = new File((String) path.get(player));
        assertEquals("seed_1004.mp4", file.getName());
        // The file name and the 4096-byte length show that the whole file was saved.
        assertEquals(4096, file.length());
        // With a surface and the media known to the player, a tap on the frame plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric renders nothing, so the surface callback is called by hand with a 320×180
        // texture.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        AppHarness.idleFor(100);
        video.findViewById(R.id.zad__aov_iv_video_frame).performClick();
        AppHarness.idleFor(500);
        // With the media info registered, the player can prepare the file and start playing on the
        // tap.
        assertTrue(player.isPlaying());
    }

    @Test
    public void detailScreensShowTheirAdWhenTheAnswerComesBeforeTheMenu() throws Exception {
        CampaignJobs.signedInWithConfig();
        // AD_ID is a long here, with the ad type constant next to it.
        Intent standard = new Intent(AppHarness.app(), AdDetailScreen.class).putExtra("AD_ID", 1001L).putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
        Intent video = new Intent(AppHarness.app(), VideoAdDetailScreen.class).putExtra("AD_ID", 1004L).putExtra("AD_TYPE", AdConstants.AdType.VIDEO);
        // Created but not yet shown, so no options menu exists when the answers arrive.
        Activity[] screens = {Robolectric.buildActivity(AdDetailScreen.class, standard).create().start().resume().get(),
                Robolectric.buildActivity(VideoAdDetailScreen.class, video).create().start().resume().get()};
        // Each screen is waited on until "Bid:" is followed by a non-empty text.
        for (Activity screen : screens) {
            AppHarness.idleUntil(() -> texts(screen).contains("Bid:") && !after(texts(screen), "Bid:").isEmpty());
        }
    }

    /**
     * From the campaign list: the campaign's screen, its ads table, and the row of the ad (the
     * first row when null); the detail screen the row opens, with its figures loaded.
     */
    private static Activity open(CampaignListingScreen start, String campaign, String ad, Class<? extends Activity> type) throws Exception {
        RecyclerView campaigns = CampaignJobs.list(start);
        // Scans the campaign rows from the top until one contains the campaign's name.
        int row = 0;
        while (!CampaignJobs.rowTexts(campaigns, row).contains(campaign)) {
            row++;
        }
        CampaignDetailScreen detail = CampaignJobs.openDetail(start, row);
        detail.findViewById(R.id.zad__acd_ads_list).performClick();
        Activity ads = AppHarness.follow(CampaignJobs.nextStarted());
        AppHarness.idleUntil(() -> ads.findViewById(R.id.zad__asv_v_background) != null);
        List<AdStatusView> rows = new ArrayList<>();
        // Collects every AdStatusView in the table in layout order. rows.get(0) is the default
        // choice.
        AdListingJobTest.all(ads.findViewById(R.id.zad__als_stat_with_footer), AdStatusView.class, rows);
        AdStatusView adRow = rows.get(0);
        // The scan does not stop at a match, so with duplicate titles the last one wins.
        for (AdStatusView each : rows) {
            if (ad != null && ((TextView) each.findViewById(R.id.zad__asv_tv_title)).getText().toString().equals(ad)) {
                adRow = each;
            }
        }
        adRow.findViewById(R.id.zad__asv_v_background).performClick();
        Intent intent = CampaignJobs.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = CampaignJobs.launchAfterFirstFrame(type, intent);
        // Returns only once "Bid:" has a non-empty value after it.
        AppHarness.idleUntil(() -> texts(screen).contains("Bid:") && !after(texts(screen), "Bid:").isEmpty());
        return screen;
    }

    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        CampaignJobs.collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static String after(List<String> texts, String label) {
        // If the label is missing, indexOf gives -1 and this returns the first text. If the label
        // is the last text, get throws IndexOutOfBoundsException.
        return texts.get(texts.indexOf(label) + 1);
    }
}
