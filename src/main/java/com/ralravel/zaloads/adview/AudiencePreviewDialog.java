/*
 * Previews a saved custom audience in a dialog: it shows its name and targeting details, draws a
 * circle on a map for a targeted address, lets the user switch addresses from a list dialog, and
 * loads an estimated reach in the background. onCreateDialog runs setup in a fixed order: view
 * lookup, list dialog creation, listeners, then audience binding. Binding fills the address
 * adapter that both the list dialog and onMapReady read. The map arrives asynchronously, and each
 * showRadiusAt call replaces the shared marker and circle. A location client is connected during
 * binding and disconnected in onDestroy.
 */
package com.ralravel.zaloads.adview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.ralravel.zaloads.adapter.AddressAdapter;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.TargetLocation;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;

/**
 * Dialog preview thong tin chien dich quang cao
 */
public class AudiencePreviewDialog extends DialogFragment implements GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , com.google.android.gms.location.LocationListener , OnMapReadyCallback {

    private static final String TAG = "d";
    private View rootView = null;
    private View mapContainer = null;
    /**
     * Read from the arguments in onCreate; it may be null, in which case bindAudience fills
     * nothing and no estimate is requested.
     */
    private CustomAudienceEntity audience = null;
    /**
     * Only one circle and one marker are kept on the map at a time; showRadiusAt removes the
     * previous pair before drawing new ones.
     */
    private Circle circle = null;
    private Marker marker;
    private SupportMapFragment mapFragment = null;
    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    private TextView audienceInfoText = null; // thong tin so nguoi tiep can
    private InfoTextView nameText = null; // thong tin so ten chien dich
    private InfoTextView typeText = null; // thong tin so doi tuong tiep can
    private InfoTextView genderText = null; // thong tin gioi tinh
    private InfoTextView platformText = null; // thong tin nen tang
    private InfoTextView ageText = null; // thong tin do tuoi
    /**
     * Product configuration from AdDataManager, passed to the gender and platform lookups so the
     * targeting values can be turned into display names.
     */
    private AdCampaign targeting = null;
    private ZadPickDataView locationPicker = null; // dia diem
    // danh sach dia diem
    private RecyclerView addressList = null;
    private AddressAdapter addressAdapter;
    private MaterialDialog listDialog = null;
    /**
     * Set when the picker opens the list dialog and cleared only when hideListDialog actually
     * dismisses it, so repeated taps while the list is open are ignored.
     */
    private boolean pickerOpened = false;

    /**
     * Builds a box around origin from the four points at the given distance in metres due north,
     * east, south and west (headings 0, 90, 180 and 270 degrees clockwise from north), so the box
     * just encloses a circle of that radius.
     */
    private LatLngBounds boundsOfRadius(@NonNull LatLng origin, double radius) {
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(origin, radius, 0))
                .include(SphericalUtil.computeOffset(origin, radius, 90))
                .include(SphericalUtil.computeOffset(origin, radius, 180))
                .include(SphericalUtil.computeOffset(origin, radius, 270))
                .build();
    }

    /**
     * The audience is stored as a Parcelable under the key that onCreate reads back, so it
     * survives the fragment being recreated from its arguments.
     */
    public static AudiencePreviewDialog newInstance(final CustomAudienceEntity audience) {

        final AudiencePreviewDialog f = new AudiencePreviewDialog();
        Bundle args = new Bundle();
        args.putParcelable("AUDIENCE_DATA", audience);
        f.setArguments(args);
        return f;
    }

    /**
     * Radius is in metres. Nothing is drawn until onMapReady has stored the map; before that only
     * a log line is written.
     */
    private void showRadiusAt(int radius, LatLng latLng) {
        Logger.d(TAG, "ccccccccccccccccc");
        final LatLngBounds bounds = boundsOfRadius(latLng, radius);
        if (bounds != null && map != null) {
            if (marker != null) {
                marker.remove();
            }
            if (circle != null) {
                circle.remove();
            }

            // Parsed as #AARRGGBB, so the fill uses a smaller alpha than the stroke and the map
            // shows through the disc.
            circle = map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .fillColor(Color.parseColor("#112196F3"))
                    .strokeColor(Color.parseColor("#772196F3")));


            // The zoom is derived from the circle just added, so it tracks the new radius rather
            // than the previous one.
            final float mZoomLevel = calculateZoom(circle);

            CameraUpdate CUFZoom = CameraUpdateFactory.newLatLngZoom(latLng, mZoomLevel);
            // An animation toward zoom 5 is started first, and the camera is then moved directly
            // to the zoom computed from the circle.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
            if (map != null) {
                Logger.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaaa");
                final MarkerOptions options = new MarkerOptions().position(latLng);
                options.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.zad__ic_marker));
                // Kept so the next call can remove this marker before placing a new one.
                marker = map.addMarker(options);
                map.moveCamera(CUFZoom);
            } else {
                Logger.d(TAG, "cccccccccccccccccadasdasdsdasdas");
            }
        } else {
            Logger.d(TAG, "Map not ready");
        }

    }

    /**
     * Only audiences of type 1 that carry targeting get an estimate; any other audience leaves the
     * text unchanged. Without a network a toast is shown instead of a request.
     */
    private void loadEstimate(final CustomAudienceEntity audience) {
        try {
            if (audience != null && audience.type == 1) {
                if (audience.targeting != null && audience.targeting.targeting != null && audience.targeting.targeting != null) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        // Runs on the thread pool executor so it does not queue behind other
                        // AsyncTasks on the default serial executor.
                        new AsyncTask<Void, Void, AudienceEstimateEntity>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                audienceInfoText.setText(R.string.zad__mess_loading_data);
                            }

                            @Override
                            protected AudienceEstimateEntity doInBackground(Void... params) {
                                AudienceEstimateEntity result = null;
                                try {
                                    // Any failure is logged and returns null, which onPostExecute
                                    // shows as an estimate of "0" instead of leaving the loading
                                    // text.
                                    result = AdDataManager.getInstance()
                                            .estimateAudienceByLocation(audience.targeting.targeting, 0);
                                } catch (Exception ex) {
                                    Logger.e(TAG, "doInBackground", ex);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(AudienceEstimateEntity aus) {
                                super.onPostExecute(aus);
                                try {
                                    if (aus != null) {
                                        audienceInfoText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience),
                                                aus.message));
                                    } else {
                                        audienceInfoText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience),
                                                 "0"));

                                    }
                                } catch (Exception ex) {
                                    Logger.e(TAG, ex);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        ToastUtils.showToast(R.string.zad__mess_no_connection_1);
                    }
                }
            } else {
                Logger.d(TAG, "doGetEstimateTargetingUser: custom audience null");
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
    }

    /**
     * The map fragment is looked up through the activity's fragment manager, not a child manager,
     * and is cached until onDetach clears it; onDestroyView removes it from that same manager.
     */
    private void bindViews() {
        if (mapFragment == null) {
            mapFragment = (((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.zad__apf_map)));
        }

        // The map is requested on every call; onMapReady then draws the first address that
        // bindAudience put into the adapter.
        mapFragment.getMapAsync(this);
        mapContainer = rootView.findViewById(R.id.zad__apf_v_map);
        audienceInfoText = (TextView) rootView.findViewById(R.id.zad__apf_tv_audience_info);
        nameText = (InfoTextView) rootView.findViewById(R.id.zad__apf_tv_audience_name);
        typeText = (InfoTextView) rootView.findViewById(R.id.zad__apf_tv_audience_type);
        genderText = (InfoTextView) rootView.findViewById(R.id.zad__apf_tv_gender);
        platformText = (InfoTextView) rootView.findViewById(R.id.zad__apf_tv_platform);
        ageText = (InfoTextView) rootView.findViewById(R.id.zad__apf_tv_age);
        locationPicker = (ZadPickDataView) rootView.findViewById(R.id.zad__apf_pdv_location);
    }

    /**
     * Must run after initListDialog, because it registers the item listener on the adapter created
     * there.
     */
    private void setListeners() {
        locationPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                if (!pickerOpened) {
                    pickerOpened = true;
                    showListDialog();
                }
            }
        });
        addressAdapter.setOnItemClickListener(new ValueChangedListener() {

            @Override
            public void onValueChanged(int position, Object value) {
                // Items come from the address list dialog, so the value is cast to AddressEntity.
                final AddressEntity address = (AddressEntity) value;
                if (address != null) {
                    locationPicker.setText(address.name);
                    // The radius is in km and is scaled to whole metres: 1.5 becomes 1500 m.
                    final int redians = (int) (address.radius * 1000);
                    showRadiusAt(redians, new LatLng(address.latitude, address.longitude));
                }
                // The list dialog is closed even when the item is null, which also clears
                // pickerOpened so the picker can open it again.
                hideListDialog();
            }
        });
    }

    /**
     * The location client is connected before the null check, so it exists even when there is no
     * audience to show.
     */
    private void bindAudience() {

        connectGoogleApi();

        if (audience == null) {
            return;
        }

        targeting = AdDataManager.getInstance().getProductConfig();
        nameText.setValue(audience.name);
        // Without targeting there is nothing to place on the map, so the picker and the map are
        // hidden and no estimate is requested.
        if (audience.targeting == null || audience.targeting.targeting == null) {
            locationPicker.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
            return;
        }
        final TargetLocation tracker = audience.targeting.targeting.buildLocationFilter();
        typeText.setValue(tracker.targetDescription());
        genderText.setValue(audience.targeting.targeting.getGenderName(targeting));
        platformText.setValue(audience.targeting.targeting.getMatchingOsNames(targeting));
        ageText.setValue(audience.targeting.targeting.getAgeRangeText());

        // For location targeting the map is shown only when there is at least one address; for
        // other targeting only the picker is hidden and the map container keeps its current
        // visibility.
        if (tracker.isLocationTarget) {
            if (tracker.locations == null
                    || tracker.locations.addresses == null
                    || tracker.locations.addresses.size() == 0) {
                locationPicker.setVisibility(View.GONE);
                mapContainer.setVisibility(View.GONE);
            } else {
                // The same list feeds the list dialog and onMapReady, which draws the first entry
                // once the map is ready.
                addressAdapter.setAddresses(tracker.locations.addresses);
                final AddressEntity firstAddress = tracker.locations.addresses.get(0);
                if (firstAddress != null) {
                    locationPicker.setText(firstAddress.name);
                }
                locationPicker.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.VISIBLE);
            }
        } else {
            locationPicker.setVisibility(View.GONE);
        }


        loadEstimate(audience);
    }

    // khoi tao dialog list thong tin
    private void initListDialog() {
        // The dialog cannot be cancelled or closed by touching outside, and autoDismiss is off, so
        // it closes only through hideListDialog after an item is chosen. If building fails the
        // error is logged and the list fields stay null.
        try {
            listDialog = new MaterialDialog.Builder(getActivity())
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .autoDismiss(false)
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();

            final View dialogView = listDialog.getCustomView();
            dialogView.findViewById(R.id.zad__csv_search_view).setVisibility(View.GONE);

            addressList = (RecyclerView) dialogView.findViewById(R.id.zad__csv_rv_round_list);
            addressList.setLayoutManager(new LinearLayoutManager(getActivity()));
            addressList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            addressAdapter = new AddressAdapter(getActivity());
            addressList.setAdapter(addressAdapter);
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
    }

    /**
     * Shown only when it exists and is not already visible, so repeated calls do not stack
     * dialogs.
     */
    private void showListDialog() {
        if (listDialog != null && !listDialog.isShowing()) {
            listDialog.show();
        }
    }

    private void hideListDialog() {
        if (listDialog != null && listDialog.isShowing()) {
            listDialog.dismiss();
            pickerOpened = false;
        }
    }

    // muc zoom theo ban kinh vong tron, lui lai 0.8 de vong tron nam tron trong ban do
    public float calculateZoom(Circle circle) {
        // Without a circle the result is 1 minus 0.8, which is 0.2.
        double zoomLevel = 1;

        if (circle != null) {
            double radius = circle.getRadius();
            double scale = radius / 500;
            // Each doubling of the radius lowers the zoom by one level, since map scale halves per
            // level. Example: 1000 m gives scale 2, zoom 16 - 1 = 15, returned as 14.2; 500 m
            // gives 16, returned as 15.2. A radius of 0 gives the log of zero, so the zoom becomes
            // positive infinity.
            zoomLevel = 16 - Math.log(scale) / Math.log(2);
        }
        return (float) (zoomLevel - 0.8);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is present only when the fragment was made through newInstance.
        audience = getArguments().getParcelable("AUDIENCE_DATA");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.zad__btn_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dismiss();
                    }
                });
        // A reused root view may still be attached to the previous dialog's parent; a view can
        // have only one parent, so it is detached before setView adds it again.
        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = getActivity().getLayoutInflater().inflate(R.layout.zad__fragment_audience_preview_layout, null);
        }
        // Order matters: views must exist before listeners, the adapter must exist before
        // listeners and binding, and binding fills the adapter that onMapReady later reads.
        bindViews();
        initListDialog();
        setListeners();
        bindAudience();
        builder.setView(rootView);
        final Dialog dialog = builder.create();
        final Window window = dialog.getWindow();
        // Requested before the dialog is shown, because window features cannot be requested once
        // content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Removes the map fragment from the activity's manager so that inflating the layout again does
     * not find a fragment already registered under the same id. Committing with state loss allows
     * this to run after the activity has saved its state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment xmlFragment = fm.findFragmentById(R.id.zad__apf_map);
        if (xmlFragment != null) {
            FragmentTransaction ft;
            ft = fm.beginTransaction();
            ft.remove(xmlFragment);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects the client built in connectGoogleApi so it does not keep holding the
        // activity once the fragment is gone.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else so showRadiusAt, which checks the map, can draw both here
        // and on later picks.
        this.map = googleMap;
        if (this.map != null && addressAdapter != null) {
            // When binding found no addresses the map stays blank, because the adapter is empty.
            if (addressAdapter.getAddresses() == null || addressAdapter.getItemCount() == 0) {
                return;
            }

            final AddressEntity address = addressAdapter.getAddresses().get(0);
            // Same kilometre to metre scaling as an item click: a radius of 2.5 becomes 2500 m.
            final int redians = (int) (address.radius * 1000);
            showRadiusAt(redians, new LatLng(address.latitude, address.longitude));
        }
    }

    protected synchronized void connectGoogleApi() {
        // A new client is built whenever the current one is neither connected nor still
        // connecting.
        if (googleApiClient == null
                || !(googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            // Connecting is asynchronous; the result comes back through onConnected or
            // onConnectionFailed on this fragment.
            googleApiClient.connect();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the cached fragment makes bindViews look it up again after the next attach
        // instead of using one from the old activity.
        if (mapFragment != null) {
            mapFragment = null;
        }
    }
}
