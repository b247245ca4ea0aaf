package com.ralravel.zaloads.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.ui.AdDetailScreen;
import com.ralravel.zaloads.ui.CreateAdsScreen;
import com.ralravel.zaloads.ui.OfferAdDetailScreen;
import com.ralravel.zaloads.ui.VideoAdDetailScreen;
import com.ralravel.zaloads.uicomponent.scalablevideoview.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 6: the ad detail screens, which nothing in the app opens: started with the extras they read. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailJobTest {

    @Test
    public void adDetailScreensShowTheAdAndSwitchItOff() throws Exception {
        CampaignJobs.signedInWithConfig();

        Activity standard = open(AdDetailScreen.class, 1001, AdConstants.AdType.STANDARD);
        List<String> texts = texts(standard);
        assertTrue(texts.toString(), texts.contains("Spring banner") && texts.contains("Running"));
        assertEquals("5,000 Per click / Total budget", after(texts, "Limit:"));
        assertEquals("1,000 VND", after(texts, "Bid:"));
        assertEquals("5,000,000 VND", after(texts, "Estimated total:"));
        assertEquals("18 - 35", after(texts, "Age:"));
        assertEquals("Android, iOS", after(texts, "Platform:"));
        // The menu's edit action opens the wizard on this ad.
        standard.onOptionsItemSelected(new RoboMenuItem(10001));
        android.app.Dialog actions = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) actions.findViewById(R.id.zad__csv_rv_action_list);
        AppHarness.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Edit ad", CampaignJobs.rowTexts(list, 0).get(0));
        CampaignJobs.rowView(list, 0).performClick();
        Intent edit = AppHarness.nextStarted();
        assertEquals(CreateAdsScreen.class.getName(), edit.getComponent().getClassName());
        assertEquals("1001", edit.getStringExtra("AD_ID"));
        assertTrue(edit.getBooleanExtra("IS_EDIT_MODE", false));

        // Off, after confirming: status 5 on the wire, the ad paused on the server and shown so.
        standard.findViewById(R.id.zad__ada_sc_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleUntil(() -> CampaignJobs.text(standard, R.id.zad__ada_tv_status).equals("Paused"));
        assertEquals(2, CampaignJobs.server.list("campaigns").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getInt("Status"));

        Activity offer = open(OfferAdDetailScreen.class, 1003, AdConstants.AdType.OFFER);
        assertEquals("1,000 VND", after(texts(offer), "Bid:"));
        assertEquals("18 - 35", after(texts(offer), "Age:"));

        // The video ad: its file downloaded from the server and handed to the player.
        Activity video = open(VideoAdDetailScreen.class, 1004, AdConstants.AdType.VIDEO);
        assertEquals("186,000 VND", after(texts(video), "Estimated total:"));
        assertEquals("Female", after(texts(video), "Gender:"));
        TextureVideoView player = (TextureVideoView) video.findViewById(R.id.zad__aov_vv_video);
        Field path = TextureVideoView.class.getDeclaredField("videoPath");
        path.setAccessible(true);
        AppHarness.idleUntil(() -> path.get(player) != null);
        File file = new File((String) path.get(player));
        assertEquals("seed_1004.mp4", file.getName());
        assertEquals(4096, file.length());
        // With a surface and the media known to the player, a tap on the frame plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        AppHarness.idleFor(100);
        video.findViewById(R.id.zad__aov_iv_video_frame).performClick();
        AppHarness.idleFor(500);
        assertTrue(player.isPlaying());
    }

    private static Activity open(Class<? extends Activity> type, long adId, AdConstants.AdType adType) throws Exception {
        Intent intent = new Intent(AppHarness.app(), type).putExtra("AD_ID", adId).putExtra("AD_TYPE", adType);
        Activity screen = CampaignJobs.launchAfterFirstFrame(type, intent);
        AppHarness.idleUntil(() -> texts(screen).contains("Bid:") && !after(texts(screen), "Bid:").isEmpty());
        return screen;
    }

    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        CampaignJobs.collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static String after(List<String> texts, String label) {
        return texts.get(texts.indexOf(label) + 1);
    }
}
