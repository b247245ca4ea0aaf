/*
 * Shows the notification settings as a list and writes each toggle back. onCreate adds the layout
 * and then runs initDialogs, bindListener and loadSettings in that order, because the listener and
 * the load callback both use the adapter and views that initDialogs creates. loadSettings reads
 * the list from ConfigManager on a pool thread and then shows either the list or a no-data
 * message. A toggle from the adapter goes to updateNotificationSetting, which writes through
 * NotificationRepository off the main thread and then redraws that row.
 */
package com.ralravel.zaloads.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.NotificationSettingAdapter;
import com.ralravel.zaloads.entity.GroupedItemEntity;
import com.ralravel.zaloads.listener.ItemToggleListener;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class SettingAppScreen extends BaseActivity {
    private static final String TAG = SettingAppScreen.class.getSimpleName();

    /**
     * These three views are created or looked up in initDialogs and stay null until onCreate has
     * run it.
     */
    private RecyclerView dataListView = null;
    private NotificationSettingAdapter adapter = null;
    private ScreenStateView stateView = null;

    /**
     * Runs the repository write on a background thread and then, back on the main thread, asks the
     * adapter to rebind only the toggled row. The repository receives the entity's type and the
     * negation of isChecked. The surrounding try covers only building and starting the task,
     * because doInBackground runs later on the pool thread.
     */
    private void updateNotificationSetting(final int position, final GroupedItemEntity entity, final boolean isChecked) {
        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    NotificationRepository.getInstance().updateNotificationStatus(entity.type, !isChecked);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    adapter.notifyItemChanged(position);
                }
            };

            // executeOnExecutor exists from API 11 onward. With the pool executor, tasks can run
            // in parallel instead of waiting behind other AsyncTasks on the default serial
            // executor. Older releases fall back to execute.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                task.execute(new Void[]{});
            }

        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Switches between the list and the full-screen state view, and GET_FINISH is the only state
     * that shows the list. Any other state falls to the default branch, which looks the same as
     * LOADING.
     */
    private void showState(ScreenState state) {
        switch (state) {
            case LOADING:
                dataListView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);

                break;

            case NO_DATA:
                dataListView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setIconVisible(View.GONE);
                stateView.setMessage(R.string.zad__mess_no_report_data);
                stateView.setViewState(ScreenState.NO_DATA);

                break;

            case GET_FINISH:
                dataListView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenState.GET_FINISH);
                break;

            default:
                dataListView.setVisibility(View.GONE);
                stateView.setVisibility(View.VISIBLE);

                stateView.setMessage("");
                stateView.setViewState(ScreenState.LOADING);

                break;
        }
    }

    private void initDialogs() {
        // RecyclerView
        dataListView = (RecyclerView) findViewById(R.id.zad__as_rv_data_list);
        // setHasFixedSize tells the RecyclerView that changes to its items do not resize the list
        // itself, so notifyItemChanged can rebind one row without a full layout pass.
        dataListView.setHasFixedSize(true);
        dataListView.setLayoutManager(new LinearLayoutManager(this));

        // Adapter
        adapter = new NotificationSettingAdapter();
        dataListView.setAdapter(adapter);

        // State view
        stateView = (ScreenStateView) findViewById(R.id.zad__as_ssv_state_layout);
    }

    private void bindListener() {
        adapter.setListener(new ItemToggleListener() {
            @Override
            public void onItemToggled(int position, GroupedItemEntity entity, boolean isChecked) {
                // A null entity is ignored, so no write and no row refresh happen for it.
                if (entity != null) {
                    updateNotificationSetting(position, entity, isChecked);
                }
            }
        });
    }

    /**
     * A null result from the background step becomes NO_DATA, whether ConfigManager returned null
     * or an exception set it. An empty but non-null list is still given to the adapter and shows
     * the list view with no rows.
     */
    private void loadSettings() {
        try {
            AsyncTask<Void, Void, ArrayList<Object>> task = new AsyncTask<Void, Void, ArrayList<Object>>() {
                @Override
                protected ArrayList<Object> doInBackground(Void... voids) {
                    ArrayList<Object> items = null;
                    try {
                        items = ConfigManager.getInstance().getNotificationSettings();
                    } catch (Exception e) {
                        Logger.logException(TAG, "doInBackground", e);
                        items = null;
                    }

                    return items;
                }

                @Override
                protected void onPostExecute(ArrayList<Object> objects) {
                    super.onPostExecute(objects);
                    try {
                        if (objects != null) {
                            adapter.setItems(objects);
                            showState(ScreenState.GET_FINISH);
                        } else {
                            showState(ScreenState.NO_DATA);
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                        showState(ScreenState.NO_DATA);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
            };

            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                task.execute(new Void[]{});
            }

        } catch (Exception e) {
            // This is reached only if creating or starting the task throws, and the screen then
            // shows the no-data message.
            Logger.logException(TAG, e);
            showState(ScreenState.NO_DATA);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.zad__nav_config);
        addChildLayout(R.layout.zad__activity_setting);

        initDialogs();
        bindListener();
        loadSettings();
    }
}
