/*
 * Exercises PickProvinceScreen under Robolectric against the provinces list held by the server.
 * The picker receives the already chosen province ids in PROVINCE_DATA as a comma-separated string
 * and filters its list through the search view's text field. A tap on a province not yet chosen
 * finishes the picker with RESULT_OK and a JSON object holding Id and Name. The static rowTexts
 * and row helpers, also used by LocationPickTest, lay the list out so its rows exist as child
 * views that can be read and clicked.
 */
package com.ralravel.zaloads.ui;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.server.StandInServer;
import com.ralravel.zaloads.uicomponent.ScreenStateView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvincePickTest {
    /**
     * Handle to the shared server; tests read its provinces list for counts and replace it through
     * state to change what the picker loads.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server();
    }

    static List<String> rowTexts(RecyclerView list, int textId) {
        // Measuring and laying out at 1080 by 20000 px makes the RecyclerView create child views
        // for its current contents. The height is large enough for every row of the test data,
        // which the full-list counts below depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        // Children are read in layout order, so an index here matches getChildAt in row.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int textId, String text) {
        List<String> texts = rowTexts(list, textId);
        // Returns null when no row shows that text, because indexOf gives -1 and getChildAt(-1) is
        // out of range; theListIsKeptAfterTheFirstLoad relies on a row being found.
        return list.getChildAt(texts.indexOf(text));
    }

    private Activity openPicker(String chosenIds) throws Exception {
        Intent intent = new Intent(app(), PickProvinceScreen.class);
        intent.putExtra("PROVINCE_DATA", chosenIds);
        final Activity picker = AppHarness.launch(PickProvinceScreen.class, intent);
        // Waits until the adapter holds at least one province, since the list is loaded from the
        // server after launch.
        idleUntil(() -> ((RecyclerView) picker.findViewById(R.id.zad__pva_rv_data_list)).getAdapter().getItemCount() > 0);
        return picker;
    }

    private static void search(Activity picker, String text) {
        // The search box is a compound view; the text goes into its inner EditText, and setting
        // that text filters the list.
        View searchView = picker.findViewById(R.id.zad__csv_search_view);
        ((EditText) searchView.findViewById(R.id.zad__ddv_et_input)).setText(text);
    }

    @Test
    public void provincePickedFromTheNewAudienceScreenIsAddedToItsList() throws Exception {
        Intent start = new Intent(app(), CreateNewAudienceScreen.class);
        start.putExtra("AD_TAG", "zads_video");
        start.putExtra("HAS_OA", true);
        // With targeting type 80002, add-location asks for PickProvinceScreen with request code
        // 1012 and passes the currently chosen ids.
        start.putExtra("TARGETING_TYPE", 80002);
        Activity audience = AppHarness.launch(CreateNewAudienceScreen.class, start);

        audience.findViewById(R.id.zad__etf_v_add_location).performClick();
        ShadowActivity.IntentForResult request = shadowOf(audience).getNextStartedActivityForResult();
        assertEquals(PickProvinceScreen.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1012, request.requestCode);
        // The picker is launched directly with the ids taken from the request instead of following
        // the request intent.
        Activity picker = openPicker(request.intent.getStringExtra("PROVINCE_DATA"));
        RecyclerView list = picker.findViewById(R.id.zad__pva_rv_data_list);
        assertEquals(server.list("provinces").length(), rowTexts(list, R.id.zad__ppi_tv_title).size());

        // đà matches only Đà Nẵng, which has Id 48 in the server data.
        search(picker, "đà");
        assertEquals(1, rowTexts(list, R.id.zad__ppi_tv_title).size());
        row(list, R.id.zad__ppi_tv_title, "Đà Nẵng").performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        JSONObject picked = new JSONObject(result.getStringExtra("PROVINCE_DATA"));
        assertEquals("48", picked.getString("Id"));
        assertEquals("Đà Nẵng", picked.getString("Name"));

        // Once the result is delivered, the audience list holds one province, and the next
        // add-location request passes 48 as the chosen ids.
        shadowOf(audience).receiveResult(request.intent, Activity.RESULT_OK, result);
        RecyclerView chosen = audience.findViewById(R.id.zad__etf_rv_location_list);
        assertEquals(1, chosen.getAdapter().getItemCount());

        audience.findViewById(R.id.zad__etf_v_add_location).performClick();
        assertEquals("48", shadowOf(audience).getNextStartedActivityForResult().intent.getStringExtra("PROVINCE_DATA"));
    }

    @Test
    public void chosenProvincesAreMarkedAndCannotBePickedAgain() throws Exception {
        Activity picker = openPicker("38,79");
        RecyclerView list = picker.findViewById(R.id.zad__pva_rv_data_list);
        // AN matches without regard to case: Thanh Hóa and Nghệ An, but not Hồ Chí Minh.
        search(picker, "AN");
        List<String> found = rowTexts(list, R.id.zad__ppi_tv_title);
        assertTrue(found.contains("Thanh Hóa") && found.contains("Nghệ An") && !found.contains("Hồ Chí Minh"));
        // A chosen province shows its check mark, and one not chosen has it GONE.
        assertEquals(View.VISIBLE, row(list, R.id.zad__ppi_tv_title, "Thanh Hóa").findViewById(R.id.zad__ppi_iv_check).getVisibility());
        assertEquals(View.GONE, row(list, R.id.zad__ppi_tv_title, "Nghệ An").findViewById(R.id.zad__ppi_iv_check).getVisibility());

        // A tap on a chosen province is ignored, and the picker stays open.
        row(list, R.id.zad__ppi_tv_title, "Thanh Hóa").performClick();
        assertFalse(picker.isFinishing());

        // A search of only spaces brings back the full list, as if the text were empty.
        search(picker, "  ");
        assertEquals(server.list("provinces").length(), rowTexts(list, R.id.zad__ppi_tv_title).size());
        // Hồ Chí Minh also counts as chosen and is ignored; Nghệ An, which is not chosen, finishes
        // the picker.
        row(list, R.id.zad__ppi_tv_title, "Hồ Chí Minh").performClick();
        assertFalse(picker.isFinishing());
        row(list, R.id.zad__ppi_tv_title, "Nghệ An").performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theListIsKeptAfterTheFirstLoad() throws Exception {
        openPicker("");
        // Emptying the server's list after a first load does not empty the second picker, so the
        // provinces from the first load are kept and reused.
        server.state.put("provinces", new JSONArray());
        Activity again = openPicker("");
        RecyclerView list = again.findViewById(R.id.zad__pva_rv_data_list);
        assertNotNull(row(list, R.id.zad__ppi_tv_title, "Cần Thơ"));
    }

    @Test
    public void anEmptyProvinceListShowsTheNoDataState() throws Exception {
        // Because the server answers with an empty list, the test waits for the state view's
        // no-data message.
        server.state.put("provinces", new JSONArray());
        Intent intent = new Intent(app(), PickProvinceScreen.class);
        final Activity picker = AppHarness.launch(PickProvinceScreen.class, intent);
        final ScreenStateView state = picker.findViewById(R.id.zad__pva_state_view);
        final TextView message = state.findViewById(R.id.zad__base_tv_message);
        idleUntil(() -> app().getString(R.string.zad__mess_no_data).equals(message.getText().toString()));

        // NO_DATA shows only the empty layout; the loading layout and the main view are both GONE.
        assertEquals(ScreenStateView.ScreenState.NO_DATA, state.getCurrentState());
        assertEquals(View.VISIBLE, state.findViewById(R.id.zad__base_empty_layout).getVisibility());
        assertEquals(View.GONE, state.findViewById(R.id.zad__base_loading_layout).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.zad__pva_main_view).getVisibility());
    }
}
