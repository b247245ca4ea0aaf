package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.adapter.CareerSelectAdapter;
import com.ralravel.zaloads.adapter.UserFileAdapter;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Picks the ad categories and the uploaded file of an ad. The choices offered come from the ad's
 * builder data; the ones passed in are preselected. Done returns them as "MORE_INFO_DATA", a JSON
 * object with "ZaloAdCategories" (ids) and "FileId" ("-1" for no file).
 */
public class MoreInfoScreen extends BaseActivity {
    private static final String TAG = MoreInfoScreen.class.getSimpleName();

    private String adId = null;
    private String categoryList = null;
    private String userFileUploaded = null;

    private ScreenStateView stateView = null;
    private View mainView = null;
    private RecyclerView categoryListView = null;
    private RecyclerView fileListView = null;
    private TextView selectedFileView = null;

    private CareerSelectAdapter categoryAdapter = null;
    private UserFileAdapter fileAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.zad__pt_more_info);
        addChildLayout(R.layout.zad__activity_more_info_screen);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            adId = bundle.getString("AD_ID");
            categoryList = bundle.getString("CATEGORY_LIST");
            userFileUploaded = bundle.getString("USER_FILE_UPLOADED");
        }

        initViews();
        loadMoreInfo();
    }

    private void initViews() {
        stateView = (ScreenStateView) findViewById(R.id.zad__mis_state_view);
        mainView = findViewById(R.id.zad__mis_main_view);
        selectedFileView = (TextView) findViewById(R.id.zad__mis_tv_selected_file);

        categoryListView = (RecyclerView) findViewById(R.id.zad__mis_rv_categories);
        categoryListView.setLayoutManager(new LinearLayoutManager(this));
        categoryListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        categoryAdapter = new CareerSelectAdapter(this);
        categoryListView.setAdapter(categoryAdapter);

        fileListView = (RecyclerView) findViewById(R.id.zad__mis_rv_files);
        fileListView.setLayoutManager(new LinearLayoutManager(this));
        fileListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        fileAdapter = new UserFileAdapter(this);
        fileListView.setAdapter(fileAdapter);

        // Row 0 of the file list stands for no file; the adapter marks it with id -1.
        fileAdapter.setClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                if (position > 0 && value instanceof UserFileEntity) {
                    showSelectedFile((UserFileEntity) value);
                } else {
                    showSelectedFile(null);
                }
            }
        });

        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                loadMoreInfo();
            }
        });
    }

    private void updateViewState(ScreenStateView.ScreenState state) {
        switch (state) {
            case LOADING:
                mainView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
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
                break;
            case NO_CONNECTION:
                mainView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
            default:
                break;
        }
    }

    private void showSelectedFile(UserFileEntity file) {
        if (file != null) {
            selectedFileView.setText(String.format(getString(R.string.zad__tv_user_file), file.fileName));
        } else {
            selectedFileView.setText(R.string.zad__tv_no_user_file);
        }
    }

    /**
     * Categories and files are read from the ad's builder data. An ad without either shows
     * NO_DATA.
     */
    private void loadMoreInfo() {
        if (adId == null || adId.trim().length() == 0) {
            updateViewState(ScreenStateView.ScreenState.NO_DATA);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            updateViewState(ScreenStateView.ScreenState.NO_CONNECTION);
            return;
        }

        new AsyncTask<Void, Void, CampaignDetail>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                updateViewState(ScreenStateView.ScreenState.LOADING);
            }

            @Override
            protected CampaignDetail doInBackground(Void... params) {
                CampaignDetail result = null;
                try {
                    result = AdRepository.getInstance().getAdBuilder(adId);
                } catch (Exception e) {
                    Logger.error(TAG, "doInBackground", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(CampaignDetail result) {
                super.onPostExecute(result);
                try {
                    if (result == null || result.viewData == null) {
                        updateViewState(ScreenStateView.ScreenState.NO_DATA);
                        return;
                    }

                    categoryAdapter.setItems(result.viewData.adCategories);
                    categoryAdapter.addSelections(readSelectedCategories());

                    fileAdapter.setItems(result.viewData.userFiles);
                    showSelectedFile(fileAdapter.findFileById(userFileUploaded));

                    if (categoryAdapter.getItemCount() == 0 && fileAdapter.getItemCount() <= 1) {
                        updateViewState(ScreenStateView.ScreenState.NO_DATA);
                        return;
                    }

                    updateViewState(ScreenStateView.ScreenState.GET_FINISH);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    updateViewState(ScreenStateView.ScreenState.NO_DATA);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * "CATEGORY_LIST" is a JSON array of ids; each id is kept as its text, the key the category
     * adapter selects by.
     */
    private HashMap<String, String> readSelectedCategories() {
        HashMap<String, String> selected = new HashMap<>();
        try {
            if (categoryList != null && categoryList.trim().length() != 0) {
                JSONArray ids = new JSONArray(categoryList);
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i, "");
                    if (id.trim().length() != 0) {
                        selected.put(id, id);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return selected;
    }

    private void returnMoreInfo() {
        try {
            JSONArray categories = new JSONArray();
            JSONArray selectedIds = categoryAdapter.getSelectedValues();
            if (selectedIds != null) {
                for (int i = 0; i < selectedIds.length(); i++) {
                    categories.put(Long.valueOf(selectedIds.getString(i)));
                }
            }

            UserFileEntity file = fileAdapter.getSelectedFile();

            JSONObject moreInfo = new JSONObject();
            moreInfo.put("ZaloAdCategories", categories);
            moreInfo.put("FileId", file != null ? String.valueOf(file.fileId) : "-1");

            Intent intent = new Intent();
            intent.putExtra("MORE_INFO_DATA", moreInfo.toString());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Logger.error(TAG, e);
            ToastUtils.show(R.string.zad__mess_unknown_error);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zad__done_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.zad__mn_done) {
            returnMoreInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
