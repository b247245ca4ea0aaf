/*
 * Shows the user's custom audiences in a list and lets them refresh, search, sort, preview,
 * delete, download and upload phone lists. Loading, sorting, deleting, uploading and downloading
 * each run in their own AsyncTask, which shows a loading state first, works on a pool thread and
 * updates the UI when it finishes. The fragment's view is inflated once and reused, and the target
 * dialog must be built before the listeners are wired. An upload goes through several steps:
 * storage permission, the .txt picker, a File arriving as an EventBus TypedValue with code 8001, a
 * count of the file's valid lines, the upload dialog, then the upload and a full reload.
 * showScreenState decides whether the state view or the refreshable list is visible.
 */
package com.ralravel.zaloads.adview;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.AudienceListAdapter;
import com.ralravel.zaloads.adapter.LocationTypeAdapter;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.data.FileRepository;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.MediaFile;
import com.ralravel.zaloads.entity.Tag;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.listener.AudienceListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.CreateNewAudienceScreen;
import com.ralravel.zaloads.uicomponent.InfoTextView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.SortHeaderView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public class AudienceManagerFragment extends EventBusFragment {
    private SwipeRefreshLayout refreshLayout = null;
    private TextView createAudienceButton = null;
    private TextView uploadFileButton = null;
    private RecyclerView campaignList = null;
    private AudienceListAdapter audienceAdapter = null;
    private ScreenStateView stateView = null;
    /**
     * Rebuilt on every showUploadDialog(File) call, but only shown once countPhoneNumbers finds at
     * least one valid line; showUploadDialog() and dismissUploadDialog() act on whichever instance
     * was built last.
     */
    private MaterialDialog uploadDialog = null;
    /**
     * These three views live inside the upload dialog's custom view and are looked up again each
     * time that dialog is rebuilt, so they always belong to the current uploadDialog.
     */
    private ZadEditText audienceNameInput = null;
    private InfoTextView fileNameView = null;
    private InfoTextView phoneCountView = null;
    private SearchView searchView = null;
    private RecyclerView targetList = null;
    /**
     * Created in initTargetDialog; setListeners attaches the tag-selection listener to it, so it
     * must already exist when setListeners runs.
     */
    private LocationTypeAdapter targetAdapter = null;
    private MaterialDialog targetDialog = null;
    /**
     * The two sort headers are mutually exclusive: choosing a non-default order on one resets the
     * other.
     */
    private SortHeaderView audienceIdHeader = null;
    private SortHeaderView audienceNameHeader = null;
    private static final String TAG = "c";

    public static AudienceManagerFragment newInstance() {
        AudienceManagerFragment fragment = new AudienceManagerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first call builds everything. Later calls reuse the cached view but first remove it
        // from its old parent, because adding a view that still has a parent to the new container
        // throws IllegalStateException.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_audience_manager, container, false);
            initViews();
            // Order matters: initTargetDialog creates targetAdapter, and setListeners dereferences
            // it. loadAudiences runs last because it needs stateView, refreshLayout and
            // audienceAdapter from initViews.
            initTargetDialog();
            setListeners();
            loadAudiences();
        }else{
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if(parent != null){
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDetach() {
        // Collapses the shared search view and hides the keyboard for whichever view has focus.
        // Any exception is swallowed so that super.onDetach still runs.
        try {
            if (searchView != null) {
                searchView.onActionViewCollapsed();
            }
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
        }
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request 1009, which is started when a target tag is chosen,
        // triggers a full reload. A cancelled screen leaves the list as it was.
        if (requestCode == 1009 && resultCode == android.app.Activity.RESULT_OK) {
            reloadAudiences();
        }
    }

    @Subscribe
    public void onMessageEvent(TypedValue value) {
        try {
            // Only the two codes below are acted on; any other code is ignored. Exceptions thrown
            // while handling an event are logged rather than passed back to the event bus.
            switch (value.code) {
                // a file was picked
                case 8001:
                    // Only a File payload opens the upload dialog; code 8001 with any other
                    // payload type does nothing.
                    if (value != null && (value.value instanceof File)) {
                        File file = (File) value.value;
                        showUploadDialog(file);
                    }
                    break;
                // the file picker was requested
                case 8002:
                    openFilePicker();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex.toString());
        }
    }

    private void initViews() {
        // The search view belongs to the host activity and is only obtained when the host is a
        // CampaignListingScreen. Otherwise searchView stays null, and the search setup in
        // setListeners fails inside its try block and is logged.
        if (getActivity() instanceof CampaignListingScreen) {
            ((CampaignListingScreen) getActivity()).setSearchVisible(true);
            searchView = ((CampaignListingScreen) getActivity()).getSearchView();
        }
        audienceIdHeader = (SortHeaderView) contentView.findViewById(R.id.zad__amf_shv_audience_id);
        audienceNameHeader = (SortHeaderView) contentView.findViewById(R.id.zad__amf_shv_audience_name);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__amf_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        createAudienceButton = (TextView) contentView.findViewById(R.id.zad__amf_tv_create_audience);
        uploadFileButton = (TextView) contentView.findViewById(R.id.zad__amf_tv_upload_file);
        stateView = (ScreenStateView) contentView.findViewById(R.id.zad__amf_v_state_view);
        campaignList = (RecyclerView) contentView.findViewById(R.id.zad__amf_rv_campaign_list);
        campaignList.setLayoutManager(new LinearLayoutManager(getActivity()));
        audienceAdapter = new AudienceListAdapter(getActivity());
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip a relayout of the list itself when items change.
        campaignList.setHasFixedSize(true);
        campaignList.setNestedScrollingEnabled(true);
        campaignList.setAdapter(audienceAdapter);
    }

    private void setListeners() {
        // A swipe performs a full reload: it clears the adapter and AdDataManager, collapses the
        // search view and fetches again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAudiences();
            }
        });
        // Tapping the state view, for example on the no-connection screen, calls fetchAudiences
        // directly without clearing AdDataManager first. If still offline, only a toast appears
        // and the state view stays as it is.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                fetchAudiences();
            }
        });
        // The adapter's callbacks map as follows: onAudienceChanged asks to confirm a delete,
        // onAudienceSelected opens a preview as a child fragment tagged "df", and
        // onAudienceRemoved asks to confirm a download of the audience's phone list.
        audienceAdapter.setListener(new AudienceListener() {
            @Override
            public void onAudienceChanged(int position, CustomAudienceEntity audience) {
                confirmDeleteAudience(audience);
            }

            @Override
            public void onAudienceSelected(CustomAudienceEntity audience) {
                AudiencePreviewDialog previewDialog = AudiencePreviewDialog.newInstance(audience);
                previewDialog.show(getChildFragmentManager(), "df");
            }

            @Override
            public void onAudienceRemoved(CustomAudienceEntity audience) {
                showDownloadConfirm(audience);
            }
        });
        audienceIdHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View view, SortHeaderView.SortOrder sortOrder) {
                // A DEFAULT order does nothing, so the list keeps its current order. Any other
                // order resets the name header and sorts, but only with at least two items: a
                // one-item list starts no task.
                if (audienceAdapter != null) {
                    if(sortOrder!= SortHeaderView.SortOrder.DEFAULT){
                        audienceNameHeader.reset();
                        int itemCount = audienceAdapter.getItemCount();
                        if(itemCount >1) {
                            boolean ascending = sortOrder == SortHeaderView.SortOrder.ASCENDING;
                            sortAudiencesById(ascending);
                        }
                    }
                }
            }
        });
        audienceNameHeader.setOnItemClickListener(new SortHeaderView.SortHeaderClickListener() {
            @Override
            public void onSortClick(View view, SortHeaderView.SortOrder sortOrder) {
                // Mirror of the id header: resets the id header and sorts by name when the order
                // is not DEFAULT and the adapter holds two or more items.
                if (audienceAdapter != null) {
                    if(sortOrder!= SortHeaderView.SortOrder.DEFAULT){
                        audienceIdHeader.reset();
                        int itemCount = audienceAdapter.getItemCount();
                        if(itemCount >1){
                            boolean ascending = sortOrder == SortHeaderView.SortOrder.ASCENDING;
                            sortAudiencesByName(ascending);
                        }
                    }
                }
            }
        });
        createAudienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTargetDialog();
            }
        });
        uploadFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkStoragePermission();
            }
        });
        // The search setup is wrapped so that an exception here is logged and does not stop the
        // target adapter's listener, below, from being set.
        try {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // search_button and search_close_btn are the support SearchView's own internal ids;
            // only their drawables are replaced.
            ImageView searchIconView = (ImageView) searchView.findViewById(R.id.search_button);
            searchIconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zad__ic_search_1));
            ImageView searchCancelView = (ImageView) searchView.findViewById(R.id.search_close_btn);
            searchCancelView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zad__ic_close_1));
            searchView.setQueryHint(getString(R.string.zad__hint_search_audience_name));
            if (searchView != null) {
                // Submitting returns false, so SearchView performs its default handling. Filtering
                // happens live on every text change, including when the text is cleared.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (audienceAdapter != null) {
                            audienceAdapter.filter(newText);
                        }
                        return false;
                    }
                });
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
        targetAdapter.setListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int i, Object data) {
                // Only a Tag selection closes the dialog and opens the creation screen. The Tag's
                // id travels as TARGETING_TYPE, alongside the fixed AD_TYPE 0 and AD_TAG extras.
                if (data instanceof Tag) {
                    dismissTargetDialog();
                    Intent newAudience = new Intent(getActivity(), CreateNewAudienceScreen.class);
                    newAudience.putExtra("AD_TYPE", 0);
                    newAudience.putExtra("AD_TAG", "zads_product");
                    newAudience.putExtra("TARGETING_TYPE", ((Tag) data).getId());
                    // The request is started from this fragment with code 1009, so the result
                    // comes back to onActivityResult here, which reloads the list.
                    startActivityForResult(newAudience, 1009);
                }
            }
        });
    }

    private void deleteAudience(final CustomAudienceEntity audience) {
        // When offline, the NO_CONNECTION state replaces the list and no request is made. The raw
        // AsyncTask's doInBackground and onPostExecute only cast and forward to the typed helpers
        // runInBackground and handleResult.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] requests) {
                    return runInBackground((Void[]) requests);
                }

                @Override
                protected void onPostExecute(Object response) {
                    handleResult((Boolean) response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before the work starts. A blocking loading dialog is
                    // used instead of the state view, so the list stays visible behind it.
                    showLoadingDialog(getString(R.string.zad__mess_loading_data));
                }

                protected Boolean runInBackground(Void... data) {
                    // Starts as false, so a thrown exception or a failed repository call both lead
                    // to the failure toast rather than a crash.
                    Boolean success = false;
                    try {
                        // The repository takes the numeric audience id as a string; for example,
                        // id 42 is sent as "42".
                        success = FileRepository.getInstance().deleteAudience(String.valueOf(audience.customAudienceId));
                    } catch (Exception e) {
                        Logger.logError(TAG, "doInBackground", e);
                    }
                    return success;
                }

                protected void handleResult(Boolean success) {
                    super.onPostExecute(success);
                    try {
                        hideLoadingDialog();
                        // On success the whole list is reloaded from scratch through
                        // reloadAudiences instead of removing the one row locally.
                        if (success) {
                            ToastUtils.showMessage(R.string.zad__mess_delete_audience_success);
                            reloadAudiences();
                        } else {
                            ToastUtils.showMessage(R.string.zad__mess_delete_audience_failed);
                        }
                    } catch (Exception e) {
                        Logger.logError(TAG, e);
                        // If showing the result itself fails, the screen falls back to the NO_DATA
                        // state.
                        showScreenState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            showScreenState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Re-sorts what the adapter currently holds, not a fresh server copy. LOADING is shown while
     * the sort runs, and GET_FINISH once the sorted list replaces the adapter's entities.
     */
    private void sortAudiencesById(final boolean ascending) {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] requests) {
                    return runInBackground((Void[]) requests);
                }

                @Override
                protected void onPostExecute(Object response) {
                    handleResult((ArrayList<CustomAudienceEntity>) response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showScreenState(ScreenStateView.ScreenState.LOADING);
                }

                protected ArrayList<CustomAudienceEntity> runInBackground(Void... data) {
                    ArrayList<CustomAudienceEntity> entities = null;
                    // The entities are copied into a new list on the worker thread, so the list
                    // returned by getEntities is not itself handed to the sorter.
                    ArrayList<CustomAudienceEntity> audiences = new ArrayList<>();
                    audiences.addAll(audienceAdapter.getEntities());
                    // The comparison rule and the meaning of ascending are defined by
                    // AdDataManager.sortAudiencesById; this method only passes the flag through.
                    entities =  AdDataManager.getInstance().sortAudiencesById(audiences, ascending);
                    return entities;
                }

                protected void handleResult(ArrayList<CustomAudienceEntity> entities) {
                    super.onPostExecute(entities);
                    // The adapter gets the sorted list wholesale through setEntities, replacing
                    // its previous contents.
                    audienceAdapter.setEntities(entities);
                    showScreenState(ScreenStateView.ScreenState.GET_FINISH);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * Same flow as sortAudiencesById, but the ordering comes from
     * AdDataManager.sortAudiencesByName.
     */
    private void sortAudiencesByName(final boolean ascending) {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] requests) {
                    return runInBackground((Void[]) requests);
                }

                @Override
                protected void onPostExecute(Object response) {
                    handleResult((ArrayList<CustomAudienceEntity>) response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showScreenState(ScreenStateView.ScreenState.LOADING);
                }

                protected ArrayList<CustomAudienceEntity> runInBackground(Void... data) {
                    ArrayList<CustomAudienceEntity> entities = null;
                    ArrayList<CustomAudienceEntity> audiences = new ArrayList<>();
                    audiences.addAll(audienceAdapter.getEntities());
                    entities =  AdDataManager.getInstance().sortAudiencesByName(audiences, ascending);
                    return entities;
                }

                protected void handleResult(ArrayList<CustomAudienceEntity> entities) {
                    super.onPostExecute(entities);
                    audienceAdapter.setEntities(entities);
                    showScreenState(ScreenStateView.ScreenState.GET_FINISH);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * The upload dialog has autoDismiss off, so it stays open when any of the checks below fails
     * and the user can correct the input and try again. All exceptions thrown while starting the
     * task are logged.
     */
    private void uploadPhoneList(final String audienceName, final File file) {
        try {
            // A missing or zero-length file is rejected before any network check, even though
            // showUploadDialog(File) already checked it.
            if (file == null || file.length() == 0) {
                ToastUtils.showMessage(R.string.zad__mess_file_invalid);
                return;
            }
            // The limit is in bytes, since File.length is: a 5,120,000-byte file passes, while a
            // 5,120,001-byte file shows the size-limit toast and nothing is sent.
            if (file.length() > 5120000L) {
                ToastUtils.showMessage(R.string.zad__mess_file_size_limit_exceeds_1);
                return;
            }
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] requests) {
                        return runInBackground((Void[]) requests);
                    }

                    @Override
                    protected void onPostExecute(Object response) {
                        handleResult((Boolean) response);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoadingDialog(getString(R.string.zad__mess_uploading_file));
                    }

                    protected Boolean runInBackground(Void... data) {
                        Boolean success = false;
                        try {
                            // Two steps must both succeed: the file is uploaded by its absolute
                            // path, then the returned MediaFile's JSON is saved as the targeting
                            // for the named audience. A null MediaFile or any exception leaves
                            // success false.
                            MediaFile uploadFile = FileRepository.getInstance().uploadPhoneList(file.getAbsolutePath());
                            if (uploadFile != null) {
                                success = AdDataManager.getInstance().saveAudienceTargeting(audienceName, uploadFile.toJson());
                            }
                        } catch (Exception e) {
                            Logger.logError(TAG, "doInBackground", e);
                        }
                        return success;
                    }

                    protected void handleResult(Boolean success) {
                        super.onPostExecute(success);
                        // Both dialogs close whatever the outcome, so after a failure the user has
                        // to pick the file again.
                        dismissUploadDialog();
                        hideLoadingDialog();
                        try {
                            if (success) {
                                // On success the whole list is reloaded from scratch through
                                // reloadAudiences, so the new audience comes from a fresh fetch.
                                reloadAudiences();
                                ToastUtils.showMessage(R.string.zad__mess_create_audience_group_success);
                            } else {
                                ToastUtils.showMessage(R.string.zad__mess_create_audience_group_failed);
                            }
                        } catch (Exception e) {
                            Logger.logError(TAG, e);
                            ToastUtils.showMessage(R.string.zad__mess_unknown_error);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                ToastUtils.showMessage(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    private void downloadPhoneList(final String fileName) {
        try {
            // A null, empty or blank name returns silently, with no toast. For example, "  " trims
            // to length 0 and stops here.
            if (fileName == null || fileName.trim().length() == 0) {
                return;
            }
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] requests) {
                        return runInBackground((Void[]) requests);
                    }

                    @Override
                    protected void onPostExecute(Object response) {
                        handleResult((File) response);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoadingDialog(getActivity().getString(R.string.zad__mess_loading_data));
                    }

                    // The file is fetched on the worker thread; a null or empty result is treated
                    // as failure in handleResult.
                    protected File runInBackground(Void... data) {
                        return FileRepository.getInstance().downloadFile(fileName);
                    }

                    protected void handleResult(File file) {
                        super.onPostExecute(file);
                        try {
                            hideLoadingDialog();
                            // A missing or zero-length download shows the failure toast and opens
                            // no viewer.
                            if (file == null || file.length() == 0) {
                                ToastUtils.showMessage(R.string.zad__mess_download_file_failed);
                                return;
                            }
                            String extension = FileUtils.getFileExtension(file.getAbsolutePath());
                            // MimeTypeMap returns null for an unknown extension, and the intent
                            // then carries the URI with no type.
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            // FileProvider throws IllegalArgumentException when no provider has
                            // this authority or the file lies outside its configured paths. That
                            // exception, and ActivityNotFoundException when no app can view the
                            // file, both end in the unknown-error toast.
                            Uri uri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".provider",
                                    file);
                            Intent previewScreen = new Intent(Intent.ACTION_VIEW);
                            previewScreen.setDataAndType(uri, type);
                            // The read grant lets the receiving app open the content URI, which it
                            // could not read through a raw file path.
                            previewScreen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(previewScreen);
                        } catch (Exception ex) {
                            ToastUtils.showMessage(R.string.zad__mess_unknown_error);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                ToastUtils.showMessage();
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    private void confirmDeleteAudience(final CustomAudienceEntity audience) {
        // Only the positive button deletes. Cancel and dismissing the dialog leave the audience
        // untouched.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.zad__dl_confirm)
                .content(R.string.zad__dc_confirm_delete_audience)
                .positiveText(R.string.zad__btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteAudience(audience);
                    }
                })
                .negativeText(R.string.zad__btn_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //do nothing
                    }
                })
                .show();
    }

    /**
     * Offline, this only shows a toast and leaves the screen state unchanged, whereas
     * loadAudiences shows the NO_CONNECTION state instead. reloadAudiences clears AdDataManager
     * before calling this; the state-view click and loadAudiences do not.
     */
    private void fetchAudiences() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] requests) {
                    return runInBackground((Void[]) requests);
                }

                @Override
                protected void onPostExecute(Object response) {
                    handleResult((ArrayList<CustomAudienceEntity>) response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showScreenState(ScreenStateView.ScreenState.LOADING);
                }

                protected ArrayList<CustomAudienceEntity> runInBackground(Void... data) {
                    ArrayList<CustomAudienceEntity> entities = null;
                    try {
                        // Exceptions here are logged and leave entities null, which handleResult
                        // shows as NO_DATA.
                        entities = AdDataManager.getInstance().getPresetAudiences();
                    } catch (Exception e) {
                        Logger.logError(TAG, "doInBackground", e);
                    }
                    return entities;
                }

                protected void handleResult(ArrayList<CustomAudienceEntity> entities) {
                    super.onPostExecute(entities);
                    try {
                        // Both null and an empty list show NO_DATA. The adapter is not cleared
                        // here, so any rows it still holds stay in place behind the state view.
                        if (entities == null || entities.size() == 0) {
                            showScreenState(ScreenStateView.ScreenState.NO_DATA);
                        } else {
                            audienceAdapter.setEntities(entities);
                            showScreenState(ScreenStateView.ScreenState.GET_FINISH);
                        }
                    } catch (Exception e) {
                        Logger.logError(TAG, e);
                        showScreenState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            ToastUtils.showMessage(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Counting runs on a worker thread while the built upload dialog stays hidden. The dialog is
     * shown only after a positive count has been written into it, which is why
     * showUploadDialog(File) never shows it itself.
     */
    private void countPhoneNumbers(final String filePath) {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] requests) {
                    return runInBackground((Void[]) requests);
                }

                @Override
                protected void onPostExecute(Object response) {
                    handleResult((Integer) response);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                protected Integer runInBackground(Void... data) {
                    // What counts as a valid line is defined by FileUtils.countValidLines. The
                    // dialog displays the number exactly as returned.
                    return FileUtils.countValidLines(filePath);
                }

                protected void handleResult(Integer count) {
                    super.onPostExecute(count);
                    // With zero valid lines, the invalid-list toast appears and the upload dialog
                    // is never shown. For example, a file with 3 valid lines shows "3" and then
                    // opens the dialog.
                    if (count == 0) {
                        ToastUtils.showMessage(R.string.zad__mess_phone_list_invalid);
                    } else {
                        phoneCountView.setValue(String.valueOf(count));
                        showUploadDialog();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    private void openFilePicker() {
        // The picker opens only when the host is a CampaignListingScreen. It starts at "/sdcard"
        // and lists only .txt files. This method receives no result; a picked file is handled in
        // onMessageEvent under code 8001.
        if (getActivity() instanceof CampaignListingScreen) {
            new FileChooserDialog.Builder(getActivity())
                    .initialPath("/sdcard")
                    .extensionsFilter(new String[]{".txt"})
                    .tag("optional-identifier")
                    .goUpLabel(getString(R.string.zad__btn_parent_folder))
                    .show(getFragmentManager());
        }
    }

    private void checkStoragePermission() {
        // Below API 23 the picker opens without a runtime permission check. Otherwise the
        // permission is requested from the activity with code 5002, and the picker is not opened
        // here.
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    5002);
        }
    }

    /**
     * Builds the upload dialog but does not show it, since countPhoneNumbers shows it later.
     * autoDismiss(false) keeps it open after a button tap until dismissUploadDialog runs, and
     * cancelable(false) stops back presses and outside taps from closing it.
     */
    private void showUploadDialog(final File file) {
        try {
            if (file == null || file.length() == 0) {
                ToastUtils.showMessage(R.string.zad__mess_file_invalid);
                return;
            }
            uploadDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.zad__dl_upload_phone_list)
                    .customView(R.layout.zad__cv_preview_phone_upload_layout, false)
                    .positiveText(R.string.zad__btn_upload)
                    .negativeText(R.string.zad__btn_cancel)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The name is trimmed, so a name made only of spaces counts as empty.
                            // The toast then appears and the dialog stays open.
                            String audienceName = audienceNameInput.getText().toString().trim();
                            if (audienceName == null || audienceName.length() == 0) {
                                ToastUtils.showMessage(R.string.zad__mess_audience_name_invalid);
                                return;
                            }
                            uploadPhoneList(audienceName, file);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dismissUploadDialog();
                        }
                    })
                    .build();
            // The views are looked up inside this dialog's custom view, so the fields always point
            // at the current dialog.
            View contentLayout = uploadDialog.getCustomView();
            audienceNameInput = (ZadEditText) contentLayout.findViewById(R.id.zad__pfd_et_audience_name);
            fileNameView = (InfoTextView) contentLayout.findViewById(R.id.zad__pfd_itv_file_name);
            phoneCountView = (InfoTextView) contentLayout.findViewById(R.id.zad__pfd_itv_info);
            fileNameView.setValue(file.getName());
            // The count is started last so that the name and file-name fields are ready when
            // countPhoneNumbers shows the dialog.
            countPhoneNumbers(file.getAbsolutePath());
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
    }

    /**
     * Shows the most recently built upload dialog. It does nothing if none was built or it is
     * already showing, so repeated calls never stack dialogs.
     */
    private void showUploadDialog() {
        if (uploadDialog != null) {
            if (!uploadDialog.isShowing()) {
                uploadDialog.show();
            }
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden; both cases do nothing.
     */
    private void dismissUploadDialog() {
        if (uploadDialog != null) {
            if (uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
        }
    }


    /**
     * The target dialog is built once per inflated view and reused on every create tap. The local
     * contentView here is the dialog's custom view, not the fragment's field of the same name.
     */
    private void initTargetDialog() {
        targetDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.zad__listing_dialog_layout, false)
                .title(R.string.zad__dl_select_target)
                .build();
        View contentView = targetDialog.getCustomView();
        targetList = (RecyclerView) contentView.findViewById(R.id.zad__csv_rv_data_list);
        targetList.setLayoutManager(new LinearLayoutManager(getActivity()));
        targetAdapter = new LocationTypeAdapter(getActivity());
        targetList.setAdapter(targetAdapter);
    }

    /**
     * Does nothing if the dialog is already visible, so double taps do not stack it.
     */
    private void showTargetDialog() {
        if (targetDialog != null) {
            if (!targetDialog.isShowing()) {
                targetDialog.show();
            }
        }
    }

    /**
     * Safe to call when the dialog is missing or hidden; only a visible dialog is dismissed.
     */
    private void dismissTargetDialog() {
        if (targetDialog != null) {
            if (targetDialog.isShowing()) {
                targetDialog.dismiss();
            }
        }
    }

    /**
     * The initial load. When offline, it shows the NO_CONNECTION state, whose tap calls
     * fetchAudiences to retry.
     */
    private void loadAudiences() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            fetchAudiences();
        } else {
            showScreenState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Performs a full refresh in a fixed order: the rows are emptied, the search view is
     * collapsed, AdDataManager is cleared, and only then is fetchAudiences called. Any exception
     * is logged.
     */
    private void reloadAudiences() {
        try {
            if (audienceAdapter != null) {
                audienceAdapter.clearEntities();
            }
            if (searchView != null) {
                // Collapsing the search view drops the current query, so the reloaded list is
                // shown without a search filter.
                searchView.onActionViewCollapsed();
            }
            AdDataManager.getInstance().clear();
            fetchAudiences();
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }
    }

    /**
     * For each state, it makes either the state view or the refresh layout visible, never both.
     */
    private void showScreenState(ScreenStateView.ScreenState state) {
        switch (state) {
            // Success hides the state view and shows the list, and the swipe spinner is stopped by
            // the call after the switch.
            case GET_FINISH:
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            // NO_DATA shows the no-campaign message without an icon. The same message appears for
            // an empty audience list.
            case NO_DATA:
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                refreshLayout.setVisibility(View.GONE);
                break;
            case NO_CONNECTION:
                stateView.setVisibility(View.VISIBLE);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                refreshLayout.setVisibility(View.GONE);
                break;
            case REFRESH_DATA:
                stateView.setVisibility(View.VISIBLE);
                // REFRESH_DATA keeps the spinner running and returns early, so the
                // setRefreshing(false) after the switch is skipped.
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);
                return;
            case LOADING:
                // LOADING stops the spinner itself and then returns, so the code after the switch
                // does not run for this state.
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                return;
            default:
                // Any other state falls back to the loading appearance, and the code after the
                // switch then stops the spinner.
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                break;
        }
        // Reached only by the states that break out of the switch: GET_FINISH, NO_DATA,
        // NO_CONNECTION and the default. It stops the spinner a swipe may have started.
        refreshLayout.setRefreshing(false);
    }

    private void showDownloadConfirm(final CustomAudienceEntity audience) {
        // A null audience opens no dialog. Download uses the targeting's path (the file URL).
        if (audience != null) {
            try {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.zad__dl_info)
                        .content(R.string.zad__dc_download_phone_list)
                        .positiveText(R.string.zad__btn_download)
                        .negativeText(R.string.zad__btn_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The download runs only on the positive button. The path is read
                                // when the button is tapped, not when the dialog is built.
                                downloadPhoneList(audience.targeting.path);
                            }
                        })
                        .build()
                        .show();
            } catch (Exception e) {
                Logger.logError(TAG, e);
            }
        }
    }
}
