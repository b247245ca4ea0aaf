/*
 * A fragment that shows the user's files one page at a time from FileRepository and lets the user
 * upload, rename, delete and open them. onCreateView inflates the layout once and then runs
 * initViews, setListeners, initRenameDialog and loadData in that order; the later steps use the
 * views, adapter and dialog that the earlier ones create. Network work runs in AsyncTasks on the
 * thread pool. A successful upload, rename or delete calls refreshList, which resets the page to 1
 * and fetches the list again. Files to upload arrive through onMessageEvent, go through
 * previewFile and then uploadFile, while taps on rows either open a slide show for images or offer
 * a download.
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
import com.ralravel.zaloads.adapter.UploadedFileAdapter;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.data.FileRepository;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.IndexListener;
import com.ralravel.zaloads.ui.CampaignListingScreen;
import com.ralravel.zaloads.ui.SlideShowScreen;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.util.FileUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.viewcontructors.PreviewFileUploadView;
import com.ralravel.zaloads.viewcontructors.UserFileUploadedView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/*
 * Lists, uploads, renames, deletes and opens the user's uploaded files
 * */
public class FileManagerFragment extends EventBusFragment {

    /**
     * Tag passed to every Logger call in this class.
     */
    private final static String TAG = "i";
    private SwipeRefreshLayout refreshLayout = null;
    private TextView uploadButton = null;
    private TextView uploadInfoText = null;
    private RecyclerView recyclerView = null;
    /**
     * The page number sent to getUserFiles, starting at 1. loadMore increments it before fetching,
     * and refreshList and reloadFirstPage reset it to 1. The background task reads it when it
     * runs, not when it is queued.
     */
    private int page = 1;
    /**
     * Created in initViews. Its item count is checked against the 20-file limit in the upload
     * click handler.
     */
    private UploadedFileAdapter adapter = null;
    private ScreenStateView stateView = null;
    /**
     * The rename dialog, built once by initRenameDialog and reused for every rename. dismissDialog
     * only ever closes this dialog.
     */
    private MaterialDialog dialog = null;
    private MaterialDialog.Builder dialogBuilder2 = null;
    /**
     * The input field inside the rename dialog's custom view. showRenameDialog fills it with the
     * current file name, and the OK handler reads it back trimmed.
     */
    private ZadEditText nameEditText = null;
    /**
     * The file whose rename dialog is open. It is set by showRenameDialog and passed to
     * updateFileName once the new name passes validation.
     */
    private UserFileEntity selectedFile = null;
    /**
     * Taken from the host activity only when that activity is a CampaignListingScreen. Text typed
     * into it filters the adapter's rows.
     */
    private SearchView searchView = null;

    /**
     * Takes no arguments; all state is built later in onCreateView.
     */
    public static FileManagerFragment newInstance() {
        FileManagerFragment fragment = new FileManagerFragment();
        return fragment;
    }

    /**
     * Asks for confirmation before deleting. Only the positive button calls deleteFile. The
     * negative callback does nothing and leaves the dialog's default dismissal to close it.
     */
    private void confirmDelete(final UserFileEntity entity) {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.zad__dl_confirm)
                .content(R.string.zad__dc_confirm_delete_file)
                .positiveText(R.string.zad__btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteFile(entity);
                    }
                })
                .negativeText(R.string.zad__btn_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                    }
                })
                .show();
    }

    /**
     * Renames the file on the server off the main thread. A true result shows a success toast and
     * reloads the list from page 1. A false result shows the failure toast. With no network the
     * screen switches to NO_CONNECTION, which hides the list.
     */
    private void updateFileName(final UserFileEntity entity, final String newName) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog(getString(R.string.zad__mess_loading_data));
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Stays false when entity is null or the repository call throws, so both cases
                    // end in the failure toast.
                    Boolean result = false;
                    try {
                        if (entity != null) {
                            result = FileRepository.getInstance().renameUserFile(String.valueOf(entity.fileId), newName);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    try {
                        // The loading dialog is hidden first, so it closes whichever branch
                        // follows.
                        hideLoadingDialog();
                        if (result) {
                            ToastUtils.showToast(R.string.zad__mess_update_file_success);
                            refreshList();
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_update_file_failed);
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                        // Any exception while showing the result replaces the list with the
                        // NO_DATA state.
                        setViewState(ScreenStateView.ScreenState.NO_DATA);
                    }


                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Switches between the full-screen stateView and the list inside refreshLayout. LOADING and
     * REFRESH_DATA return early, so they skip the final setRefreshing(false): LOADING has already
     * stopped the spinner, and REFRESH_DATA leaves it running. Every other case reaches the last
     * line, which stops the spinner.
     */
    private void setViewState(ScreenStateView.ScreenState state) {
        switch (state) {
            case LOADING:
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                // Clears any message left by an earlier NO_DATA state.
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                return;
            case REFRESH_DATA:
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(true);
                return;
            case GET_FINISH:
                stateView.setVisibility(View.GONE);
                // GET_FINISH is the state loadMore requires before it starts another page.
                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            case NO_CONNECTION:
                stateView.setVisibility(View.VISIBLE);
                // Both NO_CONNECTION and NO_DATA hide the icon and hide the list.
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                refreshLayout.setVisibility(View.GONE);
                break;
            case NO_DATA:
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage(R.string.zad__mess_no_campaign);
                stateView.setIconVisible(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                refreshLayout.setVisibility(View.GONE);
                break;
            default:
                stateView.setVisibility(View.VISIBLE);
                stateView.setMessage("");
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                refreshLayout.setVisibility(View.GONE);
                break;
        }
        // Reached only by the cases that break out of the switch.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Checks the file, then uploads it. A null or zero-byte file gives the invalid-file toast. A
     * file larger than 5,120,000 bytes gives the size-limit toast, so a 6,000,000-byte file is
     * rejected while one of exactly 5,120,000 bytes passes. The server's JSON reply decides the
     * outcome: a nonzero "code" shows its "msg" text, and zero reloads the list.
     */
    private void uploadFile(final File file) {
        try {
            if (file == null || file.length() == 0) {
                ToastUtils.showToast(R.string.zad__mess_file_invalid);
                return;
            }
            // The comparison is strictly greater, so the limit value itself is accepted.
            if (file.length() > 5120000L) {
                ToastUtils.showToast(R.string.zad__mess_file_size_limit_exceeds_1);
                return;
            }
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showLoadingDialog(getString(R.string.zad__mess_uploading_file));
                    }

                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        JSONObject result = null;
                        try {
                            // Stays null when the repository throws, which leads to the
                            // unknown-error toast.
                            result = FileRepository.getInstance().uploadFile(file.getAbsolutePath());
                        } catch (Exception e) {
                            Logger.error(TAG, "doInBackground", e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(JSONObject result) {
                        super.onPostExecute(result);
                        hideLoadingDialog();
                        try {
                            if (result != null) {
                                // detect error
                                int errorCode = result.optInt("code");
                                if (errorCode != 0) {
                                    String message = result.optString("msg");
                                    ToastUtils.showToastText(message);
                                } else {
                                    refreshList();
                                }
                            } else {
                                ToastUtils.showToast(R.string.zad__mess_unknown_error);
                            }
                        } catch (Exception e) {
                            Logger.exception(TAG, e);
                            ToastUtils.showToast(R.string.zad__mess_unknown_error);
                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Unlike rename and delete, a missing connection here only shows a toast and
                // leaves the list on screen.
                ToastUtils.showToast(R.string.zad__mess_no_connection_1);
            }
        } catch (Exception e) {
            // The outer catch covers the file length checks and the AsyncTask setup.
            Logger.exception(TAG, e);
        }
    }

    /**
     * Does nothing until initRenameDialog has created dialog and nameEditText. It also does
     * nothing while the dialog is already showing, so selectedFile cannot be replaced in the
     * middle of an edit.
     */
    private void showRenameDialog(UserFileEntity entity) {
        if(nameEditText != null && dialog != null && dialog.isShowing() == false && entity != null) {
            selectedFile = entity;
            nameEditText.setText(entity.fileName);
            dialog.show();
        }
    }
    /**
     * Applies the same null, empty and 5,120,000-byte checks as uploadFile before any dialog
     * appears. It then shows the file in a preview dialog whose upload button calls uploadFile,
     * which checks the file again. Only the positive action has a callback; cancel closes through
     * the dialog's default behaviour. Errors are only written to the log.
     */
    private void previewFile(final File file) {
        try {
            if (file == null || file.length() == 0) {
                ToastUtils.showToast(R.string.zad__mess_file_invalid);
                return;
            }
            if (file.length() > 5120000L) {
                ToastUtils.showToast(R.string.zad__mess_file_size_limit_exceeds_1);
                return;
            }
            // open preview dialog
            MaterialDialog.Builder previewDialogBuilder = new MaterialDialog.Builder(getActivity());
            MaterialDialog dialog = previewDialogBuilder.title(R.string.zad__dl_preview_file)
                    .customView(R.layout.zad__cv_preview_upload_file_layout, false)
                    .positiveText(R.string.zad__btn_upload)
                    .negativeText(R.string.zad__btn_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            uploadFile(file);
                        }
                    })
                    .build();

            // The preview view lives in the dialog's custom layout and receives the file before
            // the dialog is shown.
            PreviewFileUploadView previewView = ((PreviewFileUploadView) dialog.getCustomView().findViewById(R.id.zad__pfd_pfu_preview));
            previewView.setData(file);
            dialog.show();
        } catch (Exception e) {
            Logger.write(TAG,e.toString());
        }
    }

    /**
     * Reads every view from contentView, so it must run after inflation. searchView is set only
     * when the host is a CampaignListingScreen, which also gets its search bar made visible. The
     * adapter is given the RecyclerView as well as the context.
     */
    private void initViews() {
        if (getActivity() instanceof CampaignListingScreen) {
            ((CampaignListingScreen) getActivity()).setSearchVisible(true);
            searchView = ((CampaignListingScreen)getActivity()).getSearchView();
        }
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__fmf_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        uploadButton = (TextView) contentView.findViewById(R.id.zad__fmf_tv_upload_file);
        uploadInfoText = (TextView) contentView.findViewById(R.id.zad__fmf_tv_upload_file_info);
        stateView = (ScreenStateView) contentView.findViewById(R.id.zad__fmf_v_state_view);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.zad__fmf_rv_campaign_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UploadedFileAdapter(getActivity(), recyclerView);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Follows the same pattern as updateFileName. The file id is sent as a String; a true result
     * shows a toast and reloads from page 1, a false result shows the failure toast, and no
     * network switches to NO_CONNECTION.
     */
    private void deleteFile(final UserFileEntity entity) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadingDialog(getString(R.string.zad__mess_loading_data));
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result = false;
                    try {
                        result = FileRepository.getInstance().deleteUserFile(String.valueOf(entity.fileId));
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    try {
                        hideLoadingDialog();
                        if (result) {
                            ToastUtils.showToast(R.string.zad__mess_delete_file_success);
                            refreshList();
                        } else {
                            ToastUtils.showToast(R.string.zad__mess_delete_file_failed);
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                        setViewState(ScreenStateView.ScreenState.NO_DATA);
                    }


                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Must run after initViews, because it uses uploadButton, refreshLayout, adapter and
     * stateView, and it configures searchView, which initViews takes from the host activity.
     */
    private void setListeners() {

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks uploads when the adapter is missing or holds 20 or more items. For
                // example, 20 items turn the info text red and stop here, while 19 items go on to
                // the permission check.
                if (adapter == null || adapter.getItemCount() >= 20) {
                    uploadInfoText.setText(R.string.zad__tv_upload_file_out_of_quota);
                    uploadInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.chartRed));
                    return;
                }
                // check permission first
                checkStoragePermission();
            }
        });

        // Pull-to-refresh does a full refreshList, which also clears the CampaignManager cache and
        // collapses the search.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        // The adapter calls this when it wants the next page; loadMore itself decides whether a
        // fetch may start.
        adapter.setLoadMoreListener(new ActionListener() {
            @Override
            public void onActionPerformed() {
                loadMore();
            }
        });

        // The value the adapter reports is compared with the same 20 limit. At 20 or more the
        // button is disabled and the quota text turns red; below 20 the button and the default
        // info text are restored.
        adapter.setItemCountListener(new IndexListener() {
            @Override
            public void onIndexSelected(int index) {
                // 20 or more
                if (index >= 20) {
                    uploadButton.setEnabled(false);
                    uploadInfoText.setText(R.string.zad__tv_upload_file_out_of_quota);
                    uploadInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.chartRed));
                } else {
                    uploadButton.setEnabled(true);
                    uploadInfoText.setText(R.string.zad__tv_upload_file_info);
                    uploadInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.zad__default_text_color));
                }
            }
        });

        adapter.setItemInteractionListener(new UserFileUploadedView.FileActionListener() {
            @Override
            public void onFileSelected(UserFileEntity entity) {
                // Rows without a URL, or with only blank space, ignore taps.
                if(entity.fileUrl == null || entity.fileUrl.trim().length() == 0)
                    return;
                // The extension is taken from the last dot of the URL's last path segment and
                // compared case-insensitively, e.g. ".../Photo.JPG?v=2" gives ".JPG" and opens the
                // slide show, while "report.pdf" goes to the download prompt.
                String lastSegment = Uri.parse(entity.fileUrl).getLastPathSegment();
                // With no dot, lastIndexOf returns -1 and Math.max makes it 0, so the whole
                // segment, such as "README", becomes the extension and goes to the download
                // prompt.
                String extension = lastSegment == null ? "" : lastSegment.substring(Math.max(0, lastSegment.lastIndexOf(".")));
                // Only .jpg and .png match here, so a ".jpeg" URL also goes to the download
                // prompt.
                if(extension != null && (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png"))) {
                    // only images
                    Intent intent = new Intent(getActivity(), SlideShowScreen.class);
                    // The entity is passed whole as an extra, which compiles only because
                    // UserFileEntity is Serializable or Parcelable.
                    intent.putExtra("SLIDE_SHOW_DATA", entity);
                    startActivity(intent);
                } else {
                    showDownloadPrompt(entity);
                }
            }

            @Override
            public void onDelete(final UserFileEntity entity) {
                confirmDelete(entity);
            }

            @Override
            public void onEdit(UserFileEntity entity) {
                showRenameDialog(entity);
            }
        });

        // Tapping the state view, for example after NO_CONNECTION, retries page 1. Unlike
        // refreshList, it does not clear the cache or collapse the search.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                reloadFirstPage();
            }
        });

        // Links the SearchView to the host activity's searchable configuration.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // update icons
        ImageView imgSearch = (ImageView) searchView.findViewById(R.id.search_button);
        imgSearch.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zad__ic_search_1));

        ImageView imgClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
        imgClose.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.zad__ic_close_1));

        searchView.setQueryHint(getString(R.string.zad__hint_search_file_name));
        if(searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters only the rows already loaded in the adapter. Returning false in both
                    // callbacks lets the SearchView also run its default handling.
                    if(adapter != null) {
                        adapter.filter(newText);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shown for non-image files. It explains that preview is not supported and offers to download
     * the file; the positive button calls downloadAndOpen.
     */
    private void showDownloadPrompt(final UserFileEntity entity) {
        if(entity != null) {
            try {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.zad__dl_info)
                        .content(R.string.zad__dc_not_support_review_file)
                        .positiveText(R.string.zad__btn_download)
                        .negativeText(R.string.zad__btn_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                downloadAndOpen(entity);
                            }
                        })
                        .build().show();
            } catch (Exception e) {
                Logger.exception(TAG, e);
            }
        }
    }

    /**
     * Downloads the file in the background and then hands it to an external viewer. The viewer
     * gets a FileProvider content URI whose authority is the package name plus ".provider", and
     * this must match a provider declared in the manifest. The MIME type comes from the file's
     * extension. A null or empty download shows the failure toast. Any exception while opening,
     * such as no app able to handle the intent, shows the unknown-error toast. With no network it
     * only shows a toast.
     */
    private void downloadAndOpen(final UserFileEntity entity) {
        if(entity != null) {
            try {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    new AsyncTask<Void, Void, File>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showLoadingDialog(getActivity().getString(R.string.zad__mess_loading_data));
                        }

                        @Override
                        protected File doInBackground(Void... params) {
                            File result = FileRepository.getInstance().downloadFile(entity.fileUrl);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(File file) {
                            super.onPostExecute(file);

                            try {
                                hideLoadingDialog();
                                if (file != null && file.length() > 0) {
                                    // MimeTypeMap returns null for an extension it does not know.
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(file.getAbsolutePath()));
                                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                                            getActivity().getApplicationContext().getPackageName() + ".provider", file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Set the MIME type
                                    intent.setDataAndType(photoURI, mimeType);
                                    // let the viewer read the content uri
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // Launch the Intent
                                    getActivity().startActivity(intent);
                                } else {
                                    ToastUtils.showToast(R.string.zad__mess_download_file_failed);
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast(R.string.zad__mess_unknown_error);
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ToastUtils.showNoConnectionToast();
                }
            } catch (Exception e) {
                Logger.exception(TAG, e);
            }


        }
    }
    /**
     * Builds the rename dialog once. autoDismiss(false) keeps it open after OK, so an invalid name
     * can be corrected, and cancelable(false) means only the two buttons close it, both through
     * dismissDialog. A name must be at least 3 characters after trimming: " ab " trims to "ab",
     * length 2, and is rejected, while "abc" is accepted.
     */
    private void initRenameDialog() {
        dialogBuilder2 = new MaterialDialog.Builder(getActivity())
                .title(R.string.zad__dl_change_name)
                .customView(R.layout.zad__dc_change_name_layout, false)
                .cancelable(false)
                .positiveText(R.string.zad__btn_ok)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // validate name
                        if(nameEditText == null || nameEditText.getText() == null || nameEditText.getText().toString().trim().length() <= 2) {
                            // Whenever the field and its text exist, a rejected name is always
                            // shorter than 3 characters, so this picks the invalid-name message.
                            // The not-null message appears only when the field or its text is
                            // null.
                            ToastUtils.showToast((nameEditText != null && nameEditText.getText() != null && nameEditText.getText().toString().trim().length() < 3) ? R.string.zad__mess_file_name_invalid : R.string.zad__mess_file_name_not_null);
                        } else {
                            // The rename dialog is closed before the rename starts, so only the
                            // loading dialog is visible while it runs.
                            dismissDialog();
                            updateFileName(selectedFile, nameEditText.getText().toString().trim());
                        }
                    }
                })
                .negativeText(R.string.zad__btn_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dismissDialog();
                    }
                });
        dialog = dialogBuilder2.build();
        // showRenameDialog depends on this lookup; until it runs, rename taps do nothing.
        nameEditText = (ZadEditText) dialog.getCustomView().findViewById(R.id.zad__dc_et_input);
    }

    /**
     * Does a full reset: clears the rows, collapses the search so no filter lingers, sets page to
     * 1, clears the CampaignManager cache and calls reloadFirstPage. reloadFirstPage clears the
     * adapter and resets the page a second time before fetching.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                adapter.clearData();
            }
            if (searchView != null) {
                searchView.onActionViewCollapsed();
            }
            page = 1;
            CampaignManager.getInstance().clearCache();
            reloadFirstPage();
        } catch (Exception e) {
            Logger.exception(TAG, e);
        }
    }

    /**
     * Runs only when the state view shows GET_FINISH. While a first-page fetch is in progress the
     * state is LOADING, so no second request starts. The page is incremented first, so fetchPage
     * asks for the next page. The loading row added here is the one fetchPage removes when
     * adapter.isLoading() reports true.
     */
    private void loadMore() {
        if (adapter != null && stateView.getCurrentState() == ScreenStateView.ScreenState.GET_FINISH) {
            page++;
            adapter.addLoadingItem();
            // The insert notice is posted to the RecyclerView's message queue and targets the last
            // position, where the loading row was added.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            });
            fetchPage();
        }
    }

    /**
     * Refetches page 1 without clearing the cache. It does nothing if the adapter has not been
     * created.
     */
    private void reloadFirstPage() {
        if (adapter != null) {
            adapter.clearData();
            page = 1;
            fetchPage();
        }
    }

    /**
     * The first load simply fetches the current page, which is 1 at that point.
     */
    private void loadData() {
        fetchPage();
    }

    /**
     * Fetches the page held in page. onPreExecute shows the full-screen LOADING state only when no
     * load-more is in progress, so the existing rows stay visible while more are added. A
     * non-empty result is appended after removing the loading row during load-more; otherwise it
     * replaces all rows.
     */
    private void fetchPage() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, ArrayList<UserFileEntity>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!adapter.isLoading()) {
                        setViewState(ScreenStateView.ScreenState.LOADING);
                    }
                }

                @Override
                protected ArrayList<UserFileEntity> doInBackground(Void... params) {
                    ArrayList<UserFileEntity> result = null;
                    try {
                        result = FileRepository.getInstance().getUserFiles(page);
                    } catch (Exception e) {
                        Logger.error(TAG, "doInBackground", e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<UserFileEntity> entities) {
                    super.onPostExecute(entities);
                    try {
                        // A null result, which is what a failed request returns, and an empty page
                        // end in NO_DATA, which hides the list through setViewState; on a later page
                        // they only end loading-more and keep the rows.
                        if (entities != null && entities.size() != 0) {
                            if (adapter != null && adapter.isLoading()) {
                                adapter.removeLoadingItem();
                                adapter.appendData(entities);
                            } else {
                                adapter.setData(entities);
                            }
                            // A full page of 20 allows another load-more; a shorter page, such as
                            // 13 entries, means it was the last page and turns load-more off.
                            adapter.setLoadMoreEnabled(entities.size() >= 20);
                            // Returning to GET_FINISH lets loadMore start the next page.
                            setViewState(ScreenStateView.ScreenState.GET_FINISH);
                        } else if (adapter != null && adapter.isLoading()) {
                            adapter.removeLoadingItem();
                            adapter.setLoadMoreEnabled(false);
                        } else {
                            setViewState(ScreenStateView.ScreenState.NO_DATA);
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, e);
                        setViewState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A missing connection switches to NO_CONNECTION even when this call came from
            // loadMore.
            setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Closes only the rename dialog, and only if it is showing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void checkStoragePermission() {
        // runtime permission check on Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 5002 is the request code passed with the request. Because the activity overload of
            // requestPermissions is used, the result is delivered to the activity's
            // onRequestPermissionsResult, not to this fragment.
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            // When permission is missing this only sends the request and does not open the picker;
            // below M the picker opens directly.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        5002);
            } else {
                // Permission is already granted, so the picker opens at once.
                openFilePicker();
            }
        } else {
            openFilePicker();
        }
    }

    /**
     * Opens the picker only when the host is a CampaignListingScreen, starting at "/sdcard" and
     * listing only the eight extensions given. No selection callback is set here; this class
     * receives files only through onMessageEvent.
     */
    private void openFilePicker() {
        // show File Picker
        if (getActivity() instanceof CampaignListingScreen) {
            new FileChooserDialog.Builder(getActivity())
                    .initialPath("/sdcard")
                    .extensionsFilter(".png",".jpg",".txt",".pdf", ".doc", ".docx", ".xls", ".xlsx")
                    .tag("optional-identifier")
                    .goUpLabel(getString(R.string.zad__btn_parent_folder))
                    .show(getFragmentManager());
        }
    }

    /**
     * contentView is inherited and kept between calls, so initialisation and the first load happen
     * only once. On a later call, the same view is detached from its old parent before being
     * returned, because a view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_file_manager, container, false);
            initViews();
            setListeners();
            initRenameDialog();
            loadData();
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        return contentView;
    }

    /**
     * Collapses the search bar and hides the soft keyboard for whichever view has focus, before
     * the fragment detaches.
     */
    @Override
    public void onDetach() {
        searchView.onActionViewCollapsed();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.onDetach();
    }

    /**
     * Code 8001 with a File value opens the upload preview for that file. Code 8002 opens the file
     * picker. Other codes are ignored, and any exception is only printed.
     */
    @Subscribe
    public void onMessageEvent(TypedValue event) {
        try {
            switch (event.code) {
                case 8001:
                    if(event != null && event.value instanceof File) {
                        previewFile((File) event.value);
                    }
                    break;
                case 8002:
                    openFilePicker();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.print(TAG, e.toString());
        }
    }
}
