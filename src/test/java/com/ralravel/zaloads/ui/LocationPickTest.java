/*
 * Exercises PickLocationScreen under Robolectric. A test types into the location field, waits for
 * suggestion rows answered by AppHarness's server, taps one, and reads the map's drawn circles by
 * reflection to check their center and radius. Radius changes go through a list dialog and, for
 * custom values, a second dialog with a text field. The Done menu item returns an AddressEntity in
 * the result intent, which CreateNewAudienceScreen receives in the first test. The row helpers
 * come from ProvincePickTest.
 */
package com.ralravel.zaloads.ui;

import static com.ralravel.zaloads.AppHarness.app;
import static com.ralravel.zaloads.AppHarness.idleUntil;
import static com.ralravel.zaloads.ui.ProvincePickTest.row;
import static com.ralravel.zaloads.ui.ProvincePickTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AddressEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationPickTest {

    /**
     * Fetches the shared server before each test so place searches have data to answer with; the
     * handle itself is not kept.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.server();
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * field must be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The circles the map stand-in shows. */
    @SuppressWarnings("unchecked")
    private static List<Circle> circles(AppCompatActivity screen) throws Exception {
        // The fragment under R.id.map keeps its map object in a field named map, and that object
        // keeps drawn circles in a list named circles; both names must match those classes.
        Object map = field(screen.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        return (List<Circle>) field(map, "circles");
    }

    private static PickLocationScreen open() throws Exception {
        PickLocationScreen screen = AppHarness.launch(PickLocationScreen.class, new Intent(app(), PickLocationScreen.class));
        // Gives the new screen 100 ms of looper time to finish its startup work before the test
        // acts.
        AppHarness.idleFor(100);
        return screen;
    }

    /** Types the text, waits for the suggestions and taps the one shown under that name. */
    private static void pick(final PickLocationScreen screen, String typed, String name) throws Exception {
        ((EditText) screen.findViewById(R.id.zad__pla_et_location_name)).setText(typed);
        final RecyclerView list = screen.findViewById(R.id.zad__pla_rv_location_list);
        // Waits for a row whose text equals name exactly, then clicks it, so a short typed query
        // such as ben thanh can select a full address.
        idleUntil(() -> rowTexts(list, R.id.zad__sli_tv_location_name).contains(name));
        row(list, R.id.zad__sli_tv_location_name, name).performClick();
        // A pick counts as complete once exactly one circle is drawn, and later steps read circle
        // 0.
        idleUntil(() -> circles(screen).size() == 1);
    }

    private static MaterialDialog chooseRadius(PickLocationScreen screen, String label) {
        // Tapping the radius label opens the list of radii, which is taken as the latest dialog.
        screen.findViewById(R.id.zad__pla_tv_radius_info).performClick();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView radii = list.getCustomView().findViewById(R.id.zad__csv_rv_round_list);
        row(radii, R.id.zad__oi_title, label).performClick();
        // Returns the newest dialog after the tap; for Custom radius this is the input dialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static AddressEntity done(PickLocationScreen screen) {
        // A null result intent means Done did not finish the screen, and the helper then returns
        // null instead of throwing.
        shadowOf(screen).clickMenuItem(R.id.zad__mn_done);
        Intent result = shadowOf(screen).getResultIntent();
        return result == null ? null : (AddressEntity) result.getParcelableExtra("LOCATION_DATA");
    }

    @Test
    public void locationPickedFromTheNewAudienceScreenIsAddedToItsList() throws Exception {
        Intent start = new Intent(app(), CreateNewAudienceScreen.class);
        start.putExtra("AD_TAG", "zads_video");
        // With targeting type 80001, the add-location tap asks for PickLocationScreen with request
        // code 1010.
        start.putExtra("TARGETING_TYPE", 80001);
        Activity audience = AppHarness.launch(CreateNewAudienceScreen.class, start);
        audience.findViewById(R.id.zad__etf_v_add_location).performClick();
        ShadowActivity.IntentForResult request = shadowOf(audience).getNextStartedActivityForResult();
        assertEquals(1010, request.requestCode);

        PickLocationScreen screen = (PickLocationScreen) AppHarness.follow(request.intent);
        AppHarness.idleFor(100);
        pick(screen, "ben thanh", "Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh, Việt Nam");
        // Before any radius is chosen, the circle has 25000 m, that is 25 km, at the picked
        // place's coordinates.
        assertEquals(25000, circles(screen).get(0).getRadius(), 0);
        LatLng center = (LatLng) field(circles(screen).get(0), "center");
        assertEquals(10.7725, center.latitude, 1e-9);
        assertEquals(106.6980, center.longitude, 1e-9);

        chooseRadius(screen, "5 km");
        assertEquals("5 km", ((TextView) screen.findViewById(R.id.zad__pla_tv_radius_info)).getText().toString());
        // Choosing 5 km replaces the circle rather than adding one, and its radius becomes 5000 m.
        assertEquals(1, circles(screen).size());
        assertEquals(5000, circles(screen).get(0).getRadius(), 0);

        AddressEntity picked = done(screen);
        assertTrue(screen.isFinishing());
        assertEquals("Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh, Việt Nam", picked.name);
        assertEquals(10.7725, picked.latitude, 1e-9);
        assertEquals(106.6980, picked.longitude, 1e-9);
        // The entity holds the radius in kilometres, 5, while the circle holds metres, 5000.
        assertEquals(5, picked.radius, 0);

        // Passes the picker's result back to the audience screen, which then lists one location.
        shadowOf(audience).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        RecyclerView chosen = audience.findViewById(R.id.zad__etf_rv_location_list);
        assertEquals(1, chosen.getAdapter().getItemCount());
    }

    @Test
    public void customRadiusTakesWholeKilometresAndKeepsItsDialogOpenOtherwise() throws Exception {
        PickLocationScreen screen = open();
        pick(screen, "HUE", "Đại Nội Huế, Thừa Thiên Huế, Việt Nam");
        MaterialDialog custom = chooseRadius(screen, "Custom radius");
        EditText input = custom.getCustomView().findViewById(R.id.zad__cpri_et_radius);

        // A blank entry is refused with a toast, and the dialog stays open.
        input.setText(" ");
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(custom.isShowing());
        assertEquals(app().getString(R.string.zad__mess_input_radius_invalid), ShadowToast.getTextOfLatestToast());
        // 1.5 is refused too and the circle keeps 25000 m, so only whole kilometres are taken.
        input.setText("1.5");
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(custom.isShowing());
        assertEquals(25000, circles(screen).get(0).getRadius(), 0);

        // 12 closes the dialog, labels the radius +12km, and sets 12000 m on the circle and 12 on
        // the result.
        input.setText("12");
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(custom.isShowing());
        assertEquals("+12km", ((TextView) screen.findViewById(R.id.zad__pla_tv_radius_info)).getText().toString());
        assertEquals(12000, circles(screen).get(0).getRadius(), 0);
        assertEquals(12, done(screen).radius, 0);
    }

    @Test
    public void doneAndRadiusNeedAPickedPlace() throws Exception {
        PickLocationScreen screen = open();
        // With no place picked, the radius tap opens no dialog and toasts a request to pick a
        // location; the null dialog check relies on no dialog having been shown earlier in this
        // test.
        screen.findViewById(R.id.zad__pla_tv_radius_info).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app().getString(R.string.zad__mess_select_location), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.zad__pla_et_location_name)).setText("no such place");
        // A query that matches nothing, given 500 ms, still leaves no pick: Done returns nothing,
        // the screen stays open and no circle is drawn.
        AppHarness.idleFor(500);
        assertNull(done(screen));
        assertFalse(screen.isFinishing());
        assertTrue(circles(screen).isEmpty());
    }

    @Test
    public void withTheLocationPermissionTheScreenStillPicksBySearch() throws Exception {
        // Granting fine location before opening checks that picking by search still works when the
        // screen may also use the device's position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PickLocationScreen screen = open();
        pick(screen, "da lat", "Hồ Xuân Hương, Đà Lạt, Lâm Đồng, Việt Nam");
        assertEquals(11.9416, done(screen).latitude, 1e-9);
    }

    @Test
    public void aDeviceFixAfterAPickKeepsThePickedPlace() throws Exception {
        PickLocationScreen screen = open();
        pick(screen, "ben thanh", "Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh, Việt Nam");
        // A device fix at other coordinates that arrives after a pick must not move the chosen
        // place.
        Location device = new Location("fused");
        device.setLatitude(21.0285);
        device.setLongitude(105.8542);
        screen.onLocationChanged(device);

        AddressEntity picked = done(screen);
        assertEquals("Chợ Bến Thành, Lê Lợi, Quận 1, Hồ Chí Minh, Việt Nam", picked.name);
        assertEquals(10.7725, picked.latitude, 1e-9);
        assertEquals(106.6980, picked.longitude, 1e-9);
    }
}
