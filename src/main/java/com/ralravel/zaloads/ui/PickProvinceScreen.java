/*
 * Shows a searchable list of provinces fetched in the background, and returns the one tapped as
 * JSON under PROVINCE_DATA. A comma-separated PROVINCE_DATA extra passed in marks provinces as
 * already selected in the adapter. The screen switches between the list and a state view for
 * loading, no data and no connection; tapping the state view retries the fetch. onCreate calls
 * initDialogs before setupListeners and startLoading, because both use the views and adapter it
 * creates.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.ProvincePickerAdapter;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.listener.ItemListener;
import com.ralravel.zaloads.province.ProvinceManager;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PickProvinceScreen extends BaseActivity {
    private static final String TAG = PickProvinceScreen.class.getSimpleName();

    // common components
    private RecyclerView resultList = null;
    private ProvincePickerAdapter provinceAdapter = null;
    private TextWatcher searchWatcher = null;
    private CustomSearchView searchView = null;

    /**
     * Maps each code to itself; it is filled from the incoming extra and handed to the adapter.
     */
    private HashMap<String, String> selectedProvinces = null;
    private ScreenStateView stateView = null;
    private View mainView = null;

    /**
     * LOADING hides the list but leaves the state view's visibility unchanged, while the other
     * states set it explicitly.
     */
    private void updateViewState(ScreenStateView.ScreenState state) {
        switch (state) {
            case LOADING:
                mainView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case GET_FINISH:
                mainView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                break;
            case NO_DATA:
                mainView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                stateView.setMessage(R.string.zad__mess_no_data);
                break;
            case NO_CONNECTION:
                mainView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
        }
    }

    private void initDialogs() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // For example, "A,B" becomes the map {A=A, B=B}; a repeated code collapses into one
            // entry.
            String selectedProvinceStr = bundle.getString("PROVINCE_DATA", "");

            if (selectedProvinceStr != null && selectedProvinceStr.trim().length() != 0) {
                String[] strs = selectedProvinceStr.split(",");

                if (strs != null && selectedProvinceStr.length() != 0) {
                    selectedProvinces = new HashMap<>();

                    for (int i = 0; i < strs.length; i++) {
                        selectedProvinces.put(strs[i], strs[i]);
                    }
                }
            }
        }

        // Uses the toolbar inherited from BaseActivity.
        toolbar.setTitle(R.string.zad__pt_pick_province);
        mainView = findViewById(R.id.zad__pva_main_view);
        stateView = (ScreenStateView) findViewById(R.id.zad__pva_state_view);
        searchView = (CustomSearchView) findViewById(R.id.zad__csv_search_view);
        searchView.setHint(R.string.zad__hint_select_province);
        resultList = (RecyclerView) findViewById(R.id.zad__pva_rv_data_list);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        provinceAdapter = new ProvincePickerAdapter(false);

        if (selectedProvinces != null)
            provinceAdapter.setSelectedCodes(selectedProvinces);

        resultList.setAdapter(provinceAdapter);

        // The field gets a new empty map after the parsed one has been handed to the adapter.
        selectedProvinces = new HashMap<>();
    }

    private void setupListeners() {

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Each change filters the adapter's list by the whole current text.
                provinceAdapter.filterProvinces(query);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        provinceAdapter.setProvinceListener(new ItemListener() {
            @Override
            public void onPositionChanged(int i) {

            }

            @Override
            public void onItemUpdated(int position, Object entity) {

                // Tapping a province ends the screen at once with that single province as JSON, so
                // only one pick is returned.
                if (entity instanceof ProvinceEntity) {
                    Intent result = new Intent();
                    String json = ((ProvinceEntity) entity).toJson().toString();

                    result.putExtra("PROVINCE_DATA", json);

                    setResult(RESULT_OK, result);
                    finish();
                }

            }

            @Override
            public void onItemRemoved(int i, Object o) {

            }
        });

        searchView.setOnTextChangeListener(searchWatcher);

        // Tapping the state view fetches again, which also covers the no-data and no-connection
        // states.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                loadProvinces();
            }
        });
    }

    private void startLoading() {
        loadProvinces();
    }

    /**
     * Offline, it shows a toast and the no-connection state without starting a task. Otherwise it
     * shows loading and fetches on the thread pool. It then shows the list or, for a null or empty
     * result (a failed fetch returns null), clears the adapter and shows no data.
     */
    private void loadProvinces() {
        try {

            if (NetworkUtils.isNetworkAvailable(this)) {
                new AsyncTask<Void, Void, ArrayList<ProvinceEntity>>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        updateViewState(ScreenStateView.ScreenState.LOADING);
                    }

                    @Override
                    protected ArrayList<ProvinceEntity> doInBackground(Void... params) {

                        try {
                            ProvinceManager manager = ProvinceManager.getInstance();
                            ArrayList<ProvinceEntity> provinces = manager.fetchProvinces();

                            return provinces;
                        } catch (Exception e) {
                            Logger.error(TAG, "doInBackground", e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<ProvinceEntity> provinceEntities) {
                        super.onPostExecute(provinceEntities);

                        try {
                            if (provinceEntities != null && provinceEntities.size() != 0) {
                                provinceAdapter.setProvinces(provinceEntities);

                                updateViewState(ScreenStateView.ScreenState.GET_FINISH);
                            } else {
                                provinceAdapter.clearProvinces();

                                updateViewState(ScreenStateView.ScreenState.NO_DATA);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
                updateViewState(ScreenStateView.ScreenState.NO_CONNECTION);

            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The layout is added as a child of the base layout before the views are looked up in
     * initDialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addChildLayout(R.layout.zad__activity_pick_province);

        initActionBar();

        initDialogs();

        setupListeners();

        startLoading();
    }
}
