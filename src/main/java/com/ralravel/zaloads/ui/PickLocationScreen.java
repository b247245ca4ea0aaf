/*
 * Lets the user pick a place and a search radius on a map, then returns the chosen AddressEntity
 * to the calling screen. Typing in the name field runs place searches in the background. Tapping a
 * result fills the field, fetches that place's coordinates, and redraws the marker and radius
 * circle. The first fix from the fused location API seeds selectedAddress when nothing is chosen
 * yet, and centers the map using the chosen radius or a 25 km default. The radius comes from a
 * preset list dialog or, through the list's last row, from a dialog for a typed number of
 * kilometres.
 */
package com.ralravel.zaloads.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.LocationSearchAdapter;
import com.ralravel.zaloads.adapter.RadiusAdapter;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.entity.IndexedText;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.places.PlaceSearcher;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;

/**
 * Acts as its own callback for the API client connection, for location updates and for the map.
 * The map callback starts the chain of permission check, client connection and location request.
 */
public class PickLocationScreen extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, OnMapReadyCallback {

    private static final String TAG = PickLocationScreen.class.getSimpleName();

    // common
    protected Toolbar toolbar = null;

    // location and map
    private GoogleMap googleMap;

    /**
     * The circle currently drawn; showRadiusOnMap removes it before adding a new one, so at most
     * one circle from this screen stays on the map.
     */
    private Circle radiusCircle = null;

    private GoogleApiClient apiClient;

    private LocationRequest locationRequest;

    /**
     * The marker currently drawn; it is removed both when a new radius is shown and when a
     * location fix arrives.
     */
    private Marker locationMarker;

    private Location lastLocation;

    // location
    private RecyclerView locationList = null;

    private LocationSearchAdapter addressAdapter = null;

    /**
     * Either a search result picked from the list or, before any pick, a bare entity built from
     * the first location fix with only coordinates set. The done action requires a non-blank name,
     * and nothing in this screen sets a name on the seeded entity.
     */
    private AddressEntity selectedAddress = null;

    private EditText locationNameInput;

    /**
     * Kept in a field so it can be detached while a picked name is written into the input, which
     * would otherwise start another search.
     */
    private TextWatcher searchTextWatcher;

    // radius
    private TextView radiusInfo = null;

    /**
     * Dialog listing the preset radii; it is built once in initRadiusDialog and reused.
     */
    private MaterialDialog listingDialog = null;

    private RecyclerView radiusList = null;

    private RadiusAdapter radiusAdapter = null;

    /**
     * Its index holds the radius in kilometres, and every caller multiplies it by 1000 to get
     * metres for the map circle, so 5 becomes 5000 m.
     */
    private IndexedText selectedRadius = null;

    /**
     * Dialog with a text field for a custom radius, opened from the last row of the preset list.
     */
    private MaterialDialog radiusPickDialog = null;

    /**
     * Text field inside radiusPickDialog, read by its OK button.
     */
    private ZadEditText radiusInput = null;

    /**
     * Builds the box around a circle of the given radius in metres. It offsets the center along
     * the four compass headings (0 north, 90 east, 180 south, 270 west) and includes all four
     * points. For example, a 1000 m radius gives points 1 km from the center in each direction.
     */
    private LatLngBounds buildBounds(LatLng center, double radius) {
        LatLng east = SphericalUtil.computeOffset(center, radius, 90.0);
        LatLng west = SphericalUtil.computeOffset(center, radius, 270.0);
        LatLng north = SphericalUtil.computeOffset(center, radius, 0.0);
        LatLng south = SphericalUtil.computeOffset(center, radius, 180.0);

        LatLngBounds bounds = new LatLngBounds.Builder().include(north).include(east).include(south).include(west).build();
        return bounds;
    }

    /**
     * Replaces the marker and circle with new ones at center, where radius is in metres. It does
     * nothing until onMapReady has stored the map. The camera first jumps to zoom 14, then
     * animates to the zoom from calculateZoom, so a 25000 m radius settles near 9.66.
     */
    private void showRadiusOnMap(int radius, LatLng center) {
        LatLngBounds bounds = buildBounds(center, radius);
        if (bounds != null) {
            if (googleMap != null) {

                if (locationMarker != null) {
                    locationMarker.remove();
                }

                if (radiusCircle != null) {
                    radiusCircle.remove();
                }

                CircleOptions option = new CircleOptions();
                option.center(center);
                option.radius(radius);
                // parseColor reads #AARRGGBB, so fill and stroke share one colour and differ only
                // in alpha, with the fill being fainter.
                option.fillColor(Color.parseColor("#112196F3"));
                option.strokeColor(Color.parseColor("#772196F3"));
                radiusCircle = googleMap.addCircle(option);

                // zoom level that fits the radius circle
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(center, calculateZoom(radiusCircle));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14.0f));

                if (googleMap != null) {
                    // Drawn after the circle, using the app's own marker drawable at the center.
                    MarkerOptions markerOptions = new MarkerOptions().position(center);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.zad__ic_marker));
                    locationMarker = googleMap.addMarker(markerOptions);

                    googleMap.animateCamera(update);
                }
            }
        }
    }

    /**
     * Called on every text change, so each keystroke starts its own task; only a result whose
     * query still matches the input is shown. A null or blank query returns early and leaves the
     * current list as it is.
     */
    private void searchAddresses(String str) {
        try {
            if (str == null || str.trim().length() == 0)
                return;

            final String query = str;

            // With no network, a toast is shown and no task starts, so the current list stays as
            // it is.
            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, ArrayList<AddressEntity>>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected ArrayList<AddressEntity> doInBackground(Void... params) {
                        try {
                            PlaceSearcher searcher = PlaceSearcher.getInstance();
                            ArrayList<AddressEntity> addresses = searcher.searchPlaces(query);

                            return addresses;
                        } catch (Exception e) {
                            Logger.error(TAG, "doInBackground", e);
                        }

                        // A failed search returns null, which onPostExecute treats like an empty
                        // result and clears the list.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<AddressEntity> addressEntities) {
                        super.onPostExecute(addressEntities);

                        try {
                            if (!query.equals(locationNameInput.getText().toString()))
                                return;

                            if (addressEntities != null && addressEntities.size() != 0) {
                                addressAdapter.setAddresses(addressEntities);
                            } else {
                                addressAdapter.clearAddresses();
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Fetches details for a place id in the background and copies only the latitude and longitude
     * into selectedAddress. It then redraws the marker and circle there with the current radius. A
     * blank id does nothing; no network shows a toast; a null result leaves the map unchanged.
     */
    private void lookupAddress(final String placeId) {
        try {
            if (placeId == null || placeId.trim().length() == 0)
                return;

            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, AddressEntity>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected AddressEntity doInBackground(Void... params) {
                        try {
                            PlaceSearcher searcher = PlaceSearcher.getInstance();
                            AddressEntity address = searcher.getPlaceDetails(placeId);

                            return address;
                        } catch (Exception e) {
                            Logger.error(TAG, "doInBackground", e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(AddressEntity address) {
                        super.onPostExecute(address);

                        if (address != null) {
                            try {
                                // selectedAddress is read when the task finishes, not when it
                                // started.
                                if (selectedAddress != null) {
                                    selectedAddress.latitude = address.latitude;
                                    selectedAddress.longitude = address.longitude;

                                    // The index is in kilometres, so a preset of 10 is drawn as a
                                    // 10000 m circle.
                                    showRadiusOnMap(selectedRadius.index * 1000, new LatLng(address.latitude, address.longitude));
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Finds the toolbar, map fragment, name input, result list and radius label. getMapAsync makes
     * onMapReady run later, and that starts all location work. This must run before
     * setupListeners, which attaches listeners to these views.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.zad__base_toolbar);
        toolbar.setTitle(R.string.zad__pt_pick_location);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        locationNameInput = (EditText) findViewById(R.id.zad__pla_et_location_name);
        locationList = (RecyclerView) findViewById(R.id.zad__pla_rv_location_list);
        locationList.setHasFixedSize(true);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        addressAdapter = new LocationSearchAdapter();
        locationList.setAdapter(addressAdapter);

        radiusInfo = (TextView) findViewById(R.id.zad__pla_tv_radius_info);
    }

    private void setupListeners() {
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change, including deletions, starts a search.
                searchAddresses(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        locationNameInput.addTextChangedListener(searchTextWatcher);

        addressAdapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object param) {
                // Picking a result replaces the whole entity, so the radius is copied onto it
                // below.
                selectedAddress = (AddressEntity) param;
                // The list is emptied once a pick is made, so results vanish until the user types
                // again.
                addressAdapter.clearAddresses();

                if (selectedRadius != null) {
                    selectedAddress.radius = selectedRadius.index;
                }

                if (selectedAddress != null) {
                    // The watcher is detached while the name is written, so setting the text
                    // doesn't start a search that would refill the list.
                    locationNameInput.removeTextChangedListener(searchTextWatcher);
                    locationNameInput.setText(selectedAddress.name);
                    locationNameInput.addTextChangedListener(searchTextWatcher);

                    // Search results are followed by a details lookup to get coordinates before
                    // the map moves.
                    lookupAddress(selectedAddress.placeId);
                }

            }
        });

        radiusInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radius dialog opens only once an address exists, either picked from the list
                // or seeded by a location fix.
                if (selectedAddress != null)
                    showListingDialog();
                else
                    ToastUtils.showToast(R.string.zad__mess_select_location);
            }
        });
    }

    private void initExtras() {
    }

    /**
     * Builds two dialogs once: a list of preset radii, and a dialog for a custom value in
     * kilometres. Any exception while building is logged and leaves later fields null; the show
     * and hide helpers check for null.
     */
    private void initRadiusDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.customView(R.layout.zad__custom_listing_dialog_layout, false);
            builder.title(R.string.zad__dl_select_radius);
            listingDialog = builder.build();

            View dialogView = listingDialog.getCustomView();

            View searchView = dialogView.findViewById(R.id.zad__csv_search_view);
            // The shared listing layout includes a search box that this dialog does not use.
            searchView.setVisibility(View.GONE);

            radiusList = (RecyclerView) dialogView.findViewById(R.id.zad__csv_rv_round_list);
            radiusList.setLayoutManager(new LinearLayoutManager(this));
            radiusList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

            radiusAdapter = new RadiusAdapter(this);
            radiusList.setAdapter(radiusAdapter);

            // Starts from the adapter's default option; if that is non-null, the first location
            // fix uses it instead of 25 km.
            selectedRadius = radiusAdapter.getSelectedOption();

            radiusAdapter.setListener(new ValueChangedListener() {
                @Override
                public void onValueChanged(int position, Object param) {

                    int itemCount = radiusAdapter.getItemCount();

                    // Every row except the last is a preset value; the last row closes this dialog
                    // and opens the custom entry dialog instead.
                    if (position != itemCount - 1) {
                        selectedRadius = (IndexedText) param;

                        if (selectedAddress != null && selectedAddress != null) {
                            selectedAddress.radius = selectedRadius.index;

                            // The label and the map change only when an address exists; otherwise
                            // the choice is kept just in selectedRadius.
                            radiusInfo.setText(selectedRadius.text);
                            showRadiusOnMap(selectedRadius.index * 1000, new LatLng(selectedAddress.latitude, selectedAddress.longitude));
                        }

                        hideListingDialog();

                    } else {
                        hideListingDialog();
                        showRadiusDialog();
                    }
                }
            });

            // radius pick dialog
            MaterialDialog.Builder buildert = new MaterialDialog.Builder(this);
            buildert.customView(R.layout.zad__custom_pick_radius_layout, false);
            buildert.title(R.string.zad__dl_select_radius);
            // The custom dialog can't be cancelled, tapping outside does nothing, and OK doesn't
            // dismiss on its own. It closes only through hideRadiusDialog after valid input.
            buildert.cancelable(false);
            buildert.canceledOnTouchOutside(false);
            buildert.autoDismiss(false);
            buildert.positiveText(R.string.zad__btn_ok);

            buildert.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    try {
                        if (radiusInput != null) {
                            String radiusStr = radiusInput.getText().toString();

                            // check the radius is fill or not
                            if (radiusStr == null || radiusStr.trim().length() == 0) {
                                ToastUtils.showToast(R.string.zad__mess_input_radius_invalid);

                                return;
                            } else {
                                // Integer.valueOf throws on non-numeric or out-of-range text; the
                                // catch below logs it and the dialog stays open.
                                int radius = Integer.valueOf(radiusStr);
                                selectedRadius = new IndexedText();
                                selectedRadius.index = radius;
                                // For example, 30 gives index 30 and text "+30km", drawn as a
                                // 30000 m circle.
                                selectedRadius.text = "+" + radius + "km";

                                selectedAddress.radius = radius;

                                radiusInfo.setText(selectedRadius.text);
                                showRadiusOnMap(selectedRadius.index * 1000, new LatLng(selectedAddress.latitude, selectedAddress.longitude));

                                hideRadiusDialog();
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            });

            radiusPickDialog = buildert.build();

            View pickRadiusLayout = radiusPickDialog.getCustomView();

            radiusInput = (ZadEditText) pickRadiusLayout.findViewById(R.id.zad__cpri_et_radius);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * On Android 6.0 and later, if fine location is not granted, it asks with request code 5001
     * and onRequestPermissionsResult continues from there. Otherwise, as on older versions, it
     * connects the client and turns on the map's own location layer. It relies on googleMap
     * already being set.
     */
    private void checkLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.debug(TAG, "checkPermission");
            if (ContextCompat.checkSelfPermission(PickLocationScreen.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(PickLocationScreen.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        5001);
            } else {
                connectGoogleApi();

                googleMap.setMyLocationEnabled(true);
            }
        } else {
            connectGoogleApi();

            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Show and hide act only when the dialog exists and is not already in the target state, so
     * repeat calls do nothing.
     */
    private void showListingDialog() {
        if (listingDialog != null && !listingDialog.isShowing()) {
            listingDialog.show();
        }
    }

    private void hideListingDialog() {
        if (listingDialog != null && listingDialog.isShowing()) {
            listingDialog.dismiss();
        }
    }

    private void showRadiusDialog() {
        if (radiusPickDialog != null && !radiusPickDialog.isShowing()) {
            radiusPickDialog.show();
        }
    }

    private void hideRadiusDialog() {
        if (radiusPickDialog != null && radiusPickDialog.isShowing()) {
            radiusPickDialog.dismiss();
        }
    }


    /**
     * Each doubling of mCircle.getRadius() lowers zoom by one step, with a fixed 0.7 subtracted for
     * margin. For example, 1000 gives 16 - 1 - 0.7 = 14.3, and 25000 gives about 16 - 5.64 - 0.7 =
     * 9.66. A null circle gives 5.0 - 0.7 = 4.3.
     */
    public float calculateZoom(Circle mCircle) {
        double zoom = mCircle != null ? 16 - Math.log(mCircle.getRadius() / 500) / Math.log(2) : 5.0;
        zoom -= 0.7;
        return (float) zoom;
    }

    /**
     * Reached from onMapReady, from onConnected through checkLocationPermission, and from the
     * permission result. The guard on apiClient.isConnected() decides whether a repeat call builds another
     * client.
     */
    protected synchronized void connectGoogleApi() {
        if (apiClient == null || !apiClient.isConnected()) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Handles a fix by seeding selectedAddress with its coordinates when nothing is chosen yet. It
     * then redraws the marker and circle at the fix and removes updates, so later fixes don't move
     * the map. An address already chosen keeps its own coordinates, but the map still centers on
     * the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            Logger.debug(TAG, "onLocationChanged");
            lastLocation = location;
            // remove the previous marker
            if (locationMarker != null) {
                locationMarker.remove();
            }

            if (selectedAddress == null) {
                selectedAddress = new AddressEntity();

                selectedAddress.latitude = location.getLatitude();
                selectedAddress.longitude = location.getLongitude();
            }

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // Uses 25000 m when no radius has been selected.
            if (selectedRadius != null)
                showRadiusOnMap(selectedRadius.index * 1000, latLng);
            else
                showRadiusOnMap(25000, latLng);

            //stop location updates
            if (apiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onLocationChanged", e);
        }
    }

    /**
     * Builds a request for updates every second at balanced power accuracy; onLocationChanged
     * removes updates after the first fix.
     */
    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (apiClient != null) {
            // Runs the permission check again, which may prompt the user. Updates are requested
            // only if fine location is already granted at this point.
            checkLocationPermission();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map must be stored before checkLocationPermission, which calls googleMap.setMyLocationEnabled(true)
        // directly.
        googleMap = map;
        checkLocationPermission();
    }

    /**
     * Order matters: setupListeners uses views from initViews, and initRadiusDialog sets
     * selectedRadius, which a later location fix reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zad__activity_pick_location);

        initViews();
        setupListeners();
        initRadiusDialog();
        initExtras();
    }

    /**
     * Removing updates is attempted only while the client is connected; the client is then
     * disconnected in either case.
     */
    @Override
    protected void onDestroy() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen without a result. Done returns selectedAddress under LOCATION_DATA
     * with RESULT_OK, but only when its name is non-blank; otherwise it shows a toast and stays
     * open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.zad__mn_done:
                if (selectedAddress == null || selectedAddress.name == null || selectedAddress.name.trim().length() == 0)
                    ToastUtils.showToast(R.string.zad__mess_select_location);

                else {
                    Intent result = new Intent();
                    result.putExtra("LOCATION_DATA", selectedAddress);
                    setResult(RESULT_OK, result);
                    finish();
                }

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 5001: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogleApi();

                    // permission granted
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);

                    }
                } else {

                    // permission denied
                    ToastUtils.showToast(R.string.zad__mess_deny_permission_access_fine_location);
                }
            }
        }
    }
}
