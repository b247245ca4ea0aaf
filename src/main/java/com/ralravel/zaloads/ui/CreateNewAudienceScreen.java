/*
 * Collects a name, gender, age range, platforms and either locations or provinces for a new
 * audience group, and saves it through AdDataManager. All choices are kept in one shared
 * AdTargetingEntity. onCreate runs initDialogs, which reads the intent extras, picks a campaign
 * config by ad tag, binds the views and adapters and loads the initial data; setListeners then
 * wires the controls. Each control change writes into the targeting entity and starts a fresh
 * audience estimate on a background task. Picker screens hand locations or provinces back through
 * onActivityResult, and the done menu item validates the input, saves the group and returns it to
 * the caller.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.CareerAdapter;
import com.ralravel.zaloads.adapter.LocationAdapter;
import com.ralravel.zaloads.adapter.ProvincePickerAdapter;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AdTargetingEntity;
import com.ralravel.zaloads.entity.AddressEntity;
import com.ralravel.zaloads.entity.AgeRangeEntity;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.IdNameRecord;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.listener.ItemListener;
import com.ralravel.zaloads.listener.RangeSelectListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.rangeseekbar.CrystalRangeSeekBar;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple activity requests user input for create audience group data
 *
 */
public class CreateNewAudienceScreen extends BaseActivity {

    private static final String TAG = "CreateNewAudienceScreen";

    private ScrollView scrollView = null;

    private ScreenStateView screenStateView = null;
    private CrystalRangeSeekBar ageRangeSeekBar = null;
    private ZadEditText nameEditText = null;
    private TextView nameInfoText = null;
    private TextView minAgeText = null;
    private TextView maxAgeText = null;
    private TextView selectInfoText = null;

    private RecyclerView locationList = null;
    private RecyclerView platformList = null;

    private LocationAdapter locationAdapter = null;
    private ProvincePickerAdapter provinceAdapter = null;
    private CareerAdapter platformAdapter = null;

    /**
     * Read from the "AD_TAG" extra in initDialogs, and it decides which campaign config becomes
     * audienceSource; it stays empty when the intent has no extras.
     */
    private String adTag = "";
    /**
     * Read from the "AD_TYPE" extra and passed unchanged to both estimate requests on
     * AdDataManager.
     */
    private int adType = 0;
    /**
     * Campaign config chosen by ad tag. While it is null, loadInitialData skips prefilling the
     * platforms and the first estimate.
     */
    public AdCampaign audienceSource = null;
    /**
     * Audience template taken from audienceSource in loadInitialData; its targeting provides the
     * preselected platforms and the initial os list.
     */
    private CustomAudienceEntity editingAudience = null;

    private View loadingView = null;
    private View infoView = null;
    private TextView actionTypeText = null;
    private TextView estimateText = null;

    private RadioGroup genderGroup = null;
    /**
     * Single targeting object that every listener and result handler writes into. The estimate
     * tasks send it to the server, and createAudienceGroup saves it, so it must be filled before
     * those calls run.
     */
    private AdTargetingEntity targetingEntity = null;
    /**
     * Mirrors the checked gender radio button: 0 for all, 1 for male, 2 for female.
     */
    private int gender = 0;
    // 80001: targeting by location, 80002: targeting by province
    private int targetingType = 80001;
    /**
     * Upper limit on picked locations or provinces. The add button compares the adapter's item
     * count against it, so with 5 items already shown the limit toast appears instead of the
     * picker.
     */
    private int maxItems = 5;

    /**
     * Sets the screen state.
     *
     * @param state One of the {@link com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState}
     *              values
     */
    private void setScreenState(ScreenStateView.ScreenState state) {
        // In the LOADING and REFRESH_DATA cases, only the state view's mode is set, not its
        // visibility.
        switch (state) {
            case LOADING:
                scrollView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case GET_FINISH:
                scrollView.setVisibility(View.VISIBLE);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
            case REFRESH_DATA:
                // The two calls leave the form scroll view visible in the end.
                scrollView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
                break;
            case NO_DATA:
                scrollView.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case NO_CONNECTION:
                scrollView.setVisibility(View.GONE);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
        }
    }

    /**
     * Saves the audience on a background thread and, on success, finishes the screen with the new
     * audience as the result. A returned id of 0 counts as failure. That covers both a server
     * result of 0 and an exception inside saveAudience, because the exception is logged and id
     * keeps its initial 0.
     */
    private void createAudienceGroup(final String name) {
        try {
            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, Long>() {
                    @Override
                    protected Long doInBackground(Void... voids) {
                        long id = 0;
                        try {
                            // Reads targetingEntity from the worker thread, so the caller must
                            // fill it before this runs; onOptionsItemSelected sets the age range
                            // just before calling.
                            id = AdDataManager.getInstance().saveAudience(name, targetingEntity);
                        } catch (Exception ex) {
                            Logger.error(TAG, "doInBackground", ex);
                        }
                        return id;
                    }

                    @Override
                    protected void onPostExecute(Long id) {
                        super.onPostExecute(id);

                        try {
                            if (id != 0) {
                                // Builds the result locally from the typed name and the current
                                // targeting entity rather than reading it back from the server;
                                // only the id comes from the save call.
                                CustomAudienceEntity entity = new CustomAudienceEntity();
                                entity.customAudienceId = id;
                                entity.name = name;
                                entity.targeting.targeting = targetingEntity;

                                ToastUtils.show(R.string.zad__mess_create_audience_group_success);

                                // The caller reads the new audience from the "AUDIENCE_DATA" extra
                                // of this result intent when it gets RESULT_OK.
                                Intent extras = new Intent();
                                extras.putExtra("AUDIENCE_DATA", entity);
                                setResult(RESULT_OK, extras);
                                finish();
                            } else {
                                ToastUtils.show(R.string.zad__mess_create_audience_group_failed);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // With no network, nothing is sent and the screen stays open, so the user can
                // retry from the done button.
                ToastUtils.show(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Switches the estimate area between its loading indicator and its text, showing exactly one
     * of the two views.
     */
    private void setLoadingVisible(boolean loading) {
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after the layout is added, since every findViewById here depends on it. The
     * targeting entity and adapters created here are needed by setListeners, and the method ends
     * by calling loadInitialData, which already triggers the first estimate when a config is
     * found.
     */
    private void initDialogs() {
        try {
            this.targetingEntity = new AdTargetingEntity();
            this.targetingEntity.gender = 0;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                adTag = extras.getString("AD_TAG", "");
                adType = extras.getInt("AD_TYPE");

                // Defaults to 80001 (location targeting) when the extra is absent, matching the
                // field's initial value.
                targetingType = extras.getInt("TARGETING_TYPE", 80001);

                // Each known tag selects its campaign config; an unknown tag leaves audienceSource
                // null. For website and video ads, the "HAS_OA" flag chooses between two configs
                // and also shows or hides the audience info section.
                switch (adTag) {
                    case "zads_product":
                        audienceSource = AdDataManager.getInstance().getProductConfig();
                        break;
                    case "zads_website":
                        if (extras.getBoolean("HAS_OA")) {
                            audienceSource = AdDataManager.getInstance().getWebsiteConfig();
                            findViewById(R.id.zad__cau_v_audience_info).setVisibility(View.VISIBLE);
                        } else {
                            audienceSource = AdDataManager.getInstance().getWebsiteNzoaConfig();
                            findViewById(R.id.zad__cau_v_audience_info).setVisibility(View.GONE);
                        }
                        break;
                    case "zads_zoa":
                        audienceSource = AdDataManager.getInstance().getZoaConfig();
                        break;
                    case "zads_offer":
                        audienceSource = AdDataManager.getInstance().getOfferConfig();
                        break;
                    case "zads_video":
                        if (extras.getBoolean("HAS_OA")) {
                            audienceSource = AdDataManager.getInstance().getVideoConfig();
                            findViewById(R.id.zad__cau_v_audience_info).setVisibility(View.VISIBLE);
                        } else {
                            audienceSource = AdDataManager.getInstance().getVideoNzoaConfig();
                            findViewById(R.id.zad__cau_v_audience_info).setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }

            scrollView = findViewById(R.id.zad__cau_scroll_view);
            nameEditText = findViewById(R.id.zad__cau_et_audience_name);
            nameInfoText = findViewById(R.id.zad__cau_tv_audience_name_info);
            // Fills the name hint with the allowed length bounds of 1 and 255, the same bounds the
            // text watcher and the done handler check.
            nameInfoText.setText(String.format(getString(R.string.zad__mess_audience_group_name_info), 1,
                    255));

            screenStateView = findViewById(R.id.zad__cau_screen_state_view);
            genderGroup = findViewById(R.id.zad__etf_rg_gender);
            ageRangeSeekBar = findViewById(R.id.zad__cau_crsb_age_range);
            actionTypeText = findViewById(R.id.zad__etf_action_type);
            selectInfoText = findViewById(R.id.zad__etf_tv_phone_desc);
            minAgeText = findViewById(R.id.zad__cau_tv_min);
            maxAgeText = findViewById(R.id.zad__cau_tv_max);

            locationList = findViewById(R.id.zad__etf_rv_location_list);
            locationList.setLayoutManager(new LinearLayoutManager(this));
            locationList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            locationAdapter = new LocationAdapter(this);
            provinceAdapter = new ProvincePickerAdapter(true);
            // Any targeting type other than 80001 gets the province adapter. Both adapters are
            // still created, because the listeners and result handlers reference both.
            locationList.setAdapter(targetingType != 80001 ? provinceAdapter : locationAdapter);

            platformList = findViewById(R.id.zad__etf_rv_platform_list);
            platformList.setLayoutManager(new LinearLayoutManager(this));
            platformList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            platformAdapter = new CareerAdapter(this);
            platformList.setAdapter(platformAdapter);

            loadingView = findViewById(R.id.zad__cau_v_loading);
            infoView = findViewById(R.id.zad__cau_v_info);
            estimateText = findViewById(R.id.zad__cau_tv_info);

            // Called last so that all views and adapters it touches are already bound.
            loadInitialData();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void setListeners() {
        // Tapping the state view puts the screen into its refresh state.
        screenStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                setScreenState(ScreenStateView.ScreenState.REFRESH_DATA);
            }
        });

        this.nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Maps the checked radio button to a gender code. It also copies the current platform
        // selection, so the estimate always uses both values together.
        this.genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.zad__etf_rb_female:
                        gender = 2;
                        break;
                    case R.id.zad__etf_rb_male:
                        gender = 1;
                        break;
                    case R.id.zad__etf_rb_all:
                        gender = 0;
                        break;
                }

                // An unmatched checkedId leaves gender at its previous value.
                targetingEntity.gender = gender;
                targetingEntity.os = platformAdapter.getSelectedIds();
                refreshAudienceEstimate();
            }
        });

        // Fires once the drag ends. It shows the chosen bounds and replaces any earlier age range
        // with this single one, so the targeting always holds exactly one range after a selection.
        this.ageRangeSeekBar.setOnRangeSeekbarFinalValueListener(new RangeSelectListener() {
            @Override
            public void onRangeSelected(Number minValue, Number maxValue) {
                minAgeText.setText("" + minValue);
                maxAgeText.setText("" + maxValue);

                AgeRangeEntity entity = new AgeRangeEntity();
                // The bounds are parsed from their string form, so 18 and 45 from the seek bar
                // become from = 18 and to = 45.
                entity.from = Integer.valueOf(String.valueOf(minValue));
                entity.to = Integer.valueOf(String.valueOf(maxValue));

                targetingEntity.ageRanges.clear();
                targetingEntity.ageRanges.add(entity);
                refreshAudienceEstimate();
            }
        });

        this.findViewById(R.id.zad__etf_v_add_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the matching picker only while there is room under maxItems. The province
                // picker also receives the already chosen ids under "PROVINCE_DATA". Request codes
                // 1010 and 1012 are the ones onActivityResult dispatches on.
                switch (targetingType) {
                    case 80001:
                        if (locationAdapter != null && locationAdapter.getItemCount() < maxItems) {
                            Intent intent = new Intent(CreateNewAudienceScreen.this, PickLocationScreen.class);
                            startActivityForResult(intent, 1010);
                        } else {
                            ToastUtils.show(String.format(getString(R.string.zad__mess_location_limit_exceeds), maxItems));
                        }
                        break;
                    case 80002:
                        if (provinceAdapter != null && provinceAdapter.getItemCount() < maxItems) {
                            Intent intent = new Intent(CreateNewAudienceScreen.this, PickProvinceScreen.class);
                            intent.putExtra("PROVINCE_DATA", provinceAdapter.getSelectedIds());
                            startActivityForResult(intent, 1012);
                        } else {
                            ToastUtils.show(String.format(getString(R.string.zad__mess_province_limit_exceeds), maxItems));
                        }
                        break;
                }
            }
        });

        // Tapping a location row removes that address. The count text and the targeting's address
        // list are then refreshed from the adapter before a new estimate is requested.
        this.locationAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object item) {
                locationAdapter.removeAddress((AddressEntity) item);

                selectInfoText.setText(String.format(getString(R.string.zad__mess_select_location_info),
                        locationAdapter.getItemCount(), maxItems));

                targetingEntity.location.addresses = locationAdapter.getAddresses();
                refreshAudienceEstimate();
            }
        });

        this.platformAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object item) {
                // Replaces the targeting's os list with the adapter's current selection on every
                // tap. An empty selection later blocks the done action.
                targetingEntity.os = platformAdapter.getSelectedIds();
                refreshAudienceEstimate();
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is taken after trimming, so a name of only spaces counts as 0 and
                // turns the hint to the highlight color, as does anything over 255 characters.
                long length = s.toString().trim().trim().length();
                if (length >= 1 && length <= 255) {
                    nameInfoText.setTextColor(ContextCompat.getColor(CreateNewAudienceScreen.this, R.color.zad__default_text_color));
                } else {
                    nameInfoText.setTextColor(ContextCompat.getColor(CreateNewAudienceScreen.this, R.color.zad__default_text_highlight_color));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        provinceAdapter.setProvinceListener(new ItemListener() {
            @Override
            public void onItemRemoved(int removedCount, Object tag) {
                // Forwards the callback's count argument unchanged to the adapter's
                // removeProvince.
                provinceAdapter.removeProvince(removedCount);
            }

            @Override
            public void onItemUpdated(int count, Object tag) {
            }

            // Runs the province estimate directly, not through refreshAudienceEstimate, after
            // copying the adapter's provinces into the targeting and updating the count text.
            @Override
            public void onPositionChanged(int size) {
                selectInfoText.setText(String.format(getString(R.string.zad__mess_select_province_info),
                        size, maxItems));
                targetingEntity.location.provinces = provinceAdapter.getProvinces();
                estimateByProvince();
            }
        });
    }

    /**
     * Puts the form into its finished state, clears the name and sets the add-button label and the
     * 0-of-maxItems counter text for the active targeting type.
     */
    private void loadInitialData() {
        setScreenState(ScreenStateView.ScreenState.GET_FINISH);

        nameEditText.setText("");

        if (targetingType != 80001) {
            maxItems = 5;
            actionTypeText.setText(R.string.zad__tv_add_province);
            selectInfoText.setText(String.format(getString(R.string.zad__mess_select_province_info), 0, maxItems));
        } else {
            maxItems = 5;
            actionTypeText.setText(R.string.zad__tv_add_location);
            selectInfoText.setText(String.format(getString(R.string.zad__mess_select_location_info), 0, maxItems));
        }

        // When a campaign config exists, its audience template preselects the platforms that
        // getMatchingOses returns for this config. The template's os list becomes the starting os
        // selection, and a first estimate is requested.
        if (audienceSource != null) {
            editingAudience = audienceSource.audienceTarget;
            ArrayList<IdNameRecord> selectedPlatform = editingAudience.targeting.targeting.getMatchingOses(audienceSource);
            platformAdapter.setItems(selectedPlatform);
            targetingEntity.os = editingAudience.targeting.targeting.os;
            refreshAudienceEstimate();
        }
    }

    /**
     * Sends 80001 to the location estimate and 80002 to the province estimate; any other targeting
     * type requests no estimate.
     */
    private void refreshAudienceEstimate() {
        switch (targetingType) {
            case 80001:
                estimateByLocation();
                break;
            case 80002:
                estimateByProvince();
                break;
        }
    }

    /**
     * Asks the server for an estimated audience size for the current targeting. onPreExecute shows
     * the loading indicator and onPostExecute replaces it with the result text. A null response,
     * including one caused by an exception in doInBackground, is shown as "0".
     */
    private void estimateByLocation() {
        try {
            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, AudienceEstimateEntity>() {
                    @Override
                    protected AudienceEstimateEntity doInBackground(Void... voids) {
                        AudienceEstimateEntity result = null;

                        try {
                            // Runs on the thread pool, so several quick changes can start
                            // overlapping estimates; the text shows whichever finishes last.
                            result = AdDataManager.getInstance().estimateAudienceByLocation(targetingEntity, adType);
                        } catch (Exception ex) {
                            Logger.error(TAG, "doInBackground", ex);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(AudienceEstimateEntity receiverResponse) {
                        super.onPostExecute(receiverResponse);

                        try {
                            setLoadingVisible(false);
                            if (receiverResponse != null) {
                                // The server's message string is placed into the estimate hint as
                                // it arrives, without formatting.
                                estimateText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), receiverResponse.message));
                            } else {
                                estimateText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), "0"));
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Makes the estimate area visible before switching it to loading, because
                        // the area may start out hidden.
                        infoView.setVisibility(View.VISIBLE);
                        setLoadingVisible(true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                ToastUtils.show(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Works the same way as estimateByLocation but calls the province estimate endpoint. The
     * province listener and the province result handler call it directly.
     */
    private void estimateByProvince() {
        try {
            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, AudienceEstimateEntity>() {
                    @Override
                    protected AudienceEstimateEntity doInBackground(Void... voids) {
                        AudienceEstimateEntity result = null;

                        try {
                            result = AdDataManager.getInstance().estimateAudienceByProvince(targetingEntity, adType);
                        } catch (Exception ex) {
                            Logger.error(TAG, "doInBackground", ex);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(AudienceEstimateEntity receiverResponse) {
                        super.onPostExecute(receiverResponse);

                        try {
                            setLoadingVisible(false);
                            if (receiverResponse != null) {
                                estimateText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), receiverResponse.message));
                            } else {
                                estimateText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience), "0"));
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        infoView.setVisibility(View.VISIBLE);
                        setLoadingVisible(true);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                ToastUtils.show(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers change nothing. The code below also assumes that data and its extras
        // are present on RESULT_OK; any exception there is caught and logged at the end.
        if (resultCode != RESULT_OK) {
            return;
        }

        try {
            switch (requestCode) {
                case 1010:
                    // The location picker returns one address as a parcelable. It is appended to
                    // the adapter, the targeting's address list is refreshed and a new estimate is
                    // requested.
                    AddressEntity entity = data.getExtras().getParcelable("LOCATION_DATA");
                    if (entity != null) {
                        locationAdapter.addAddress(entity);
                        targetingEntity.location.addresses = locationAdapter.getAddresses();
                        estimateByLocation();

                        selectInfoText.setText(String.format(getString(R.string.zad__mess_select_location_info), locationAdapter.getItemCount(), maxItems));
                    }
                    break;
                case 1012:
                    // The province picker returns one province as a JSON string, which is parsed
                    // here. Malformed JSON throws, and the catch below logs it, leaving the
                    // selection unchanged.
                    String jsonString = data.getExtras().getString("PROVINCE_DATA");
                    ProvinceEntity province = ProvinceEntity.fromJson(new JSONObject(jsonString));
                    if (province != null) {
                        provinceAdapter.addProvince(province);
                        targetingEntity.location.provinces = provinceAdapter.getProvinces();

                        selectInfoText.setText(String.format(getString(R.string.zad__mess_select_province_info), provinceAdapter.getItemCount(), maxItems));
                        estimateByProvince();
                    }
                    break;
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.zad__pt_create_audience);
        // The layout must be in place before initDialogs, which looks up all views in it.
        addChildLayout(R.layout.zad__activity_create_audience_screen);

        initDialogs();
        // Runs after initDialogs because it attaches listeners to the views and adapters created
        // there.
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the done item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.zad__done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.zad__mn_done) {
            String name = nameEditText.getText().toString();

            // Rejects names whose trimmed length falls outside 1 to 255 by showing the same hint
            // text used under the field.
            if (name == null || name.trim().length() < 1 || name.trim().length() > 255) {
                ToastUtils.show(String.format(getString(R.string.zad__mess_audience_group_name_info), 1, 255));
            } else if (this.targetingEntity != null && this.targetingEntity.os != null && this.targetingEntity.os.size() == 0) {
                ToastUtils.show(R.string.zad__mess_select_at_least_a_platform);
            } else {
                AgeRangeEntity entity = new AgeRangeEntity();
                // The age range is read from the seek bar again here, so the saved targeting has a
                // range even if the user never moved the seek bar.
                entity.from = Integer.valueOf(String.valueOf(ageRangeSeekBar.getSelectedMinValue()));
                entity.to = Integer.valueOf(String.valueOf(ageRangeSeekBar.getSelectedMaxValue()));

                this.targetingEntity.ageRanges.clear();
                this.targetingEntity.ageRanges.add(entity);

                createAudienceGroup(name);
            }
        }
        // Returns the base class result for every item, including done after it has been handled.
        return super.onOptionsItemSelected(item);
    }
}
