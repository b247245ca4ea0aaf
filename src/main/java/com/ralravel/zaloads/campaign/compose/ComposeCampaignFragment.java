/*
 * Lets the user fill in one ad for a chosen campaign. It fetches the user's pages and products in
 * background tasks, lists them in searchable pick dialogs, checks the link and ad name, and posts
 * the result as a JSON string over EventBus. The campaign and mode flags come from the host
 * ComposeAdsScreen in onAttach; onCreate then replaces the campaign with the fragment argument
 * whenever arguments exist, because it runs after onAttach. onCreateView binds views, builds the
 * dialogs and wires listeners in that order. EventBus codes 7000, 7001, 5001 and 7002 set the page
 * flag, lock input, publish, and restore an edited ad. selectedPage and selectedProduct are shared
 * by the async callbacks, the dialog handlers and getCampaignData.
 */
package com.ralravel.zaloads.campaign.compose;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.OpiAdapter;
import com.ralravel.zaloads.adapter.OpiImageAdapter;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.PageEntity;
import com.ralravel.zaloads.entity.Product;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.ComposeAdsScreen;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.CustomSearchView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ZadEditText;
import com.ralravel.zaloads.uicomponent.ZadPickDataView;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * contentView comes from EventBusFragment and is inflated only once, then reused by every later
 * onCreateView. Each findViewById below and in bindViews depends on it.
 */
public class ComposeCampaignFragment extends EventBusFragment {
    public static final String TAG = ComposeCampaignFragment.class.getSimpleName();

    /**
     * Header views that only showCampaignInfo fills, from the campaign's avatar, name and
     * description.
     */
    private CircleImageView avatarImage = null;
    private TextView campaignNameView = null;
    private TextView campaignDescView = null;

    /****************************CAMPAIGN PROPERTY****************************/

    private CampaignSelectorEntity campaign = null;

    /****************************PAGES DIALOG****************************/
    private MaterialDialog pagesDialog = null;
    /**
     * Page list inside pagesDialog. initDialogs creates its adapter, and setListeners and
     * loadOwnedPages use that adapter directly, so initDialogs must run before either of them.
     */
    private RecyclerView pagesRecyclerView = null;
    private OpiAdapter pagesAdapter = null;

    /****************************PRODUCTS DIALOG****************************/
    private MaterialDialog productsDialog = null;
    /**
     * Product list inside productsDialog. loadOwnedPages clears its adapter and loadProducts
     * refills it.
     */
    private RecyclerView productsRecyclerView = null;
    private OpiImageAdapter productsAdapter = null;

    /**
     * Content container and status view. updateScreenState toggles them as a pair so that only one
     * of them is visible in each finished state.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ScreenStateView screenStateView = null;
    /****************************CAMPAIGN COMPOSE PROPERTY****************************/
    private ZadPickDataView ownedPagesPicker = null;
    private ZadPickDataView ownedProductPicker = null;
    private ZadEditText adNameInput = null;
    /**
     * Null means no page is chosen. getCampaignData refuses a null page when the campaign's oa
     * entry is required. The blank no-page entry counts as a chosen page, with the default pageId
     * of a new PageEntity.
     */
    private PageEntity selectedPage = null;
    /**
     * Set to the first fetched product or to the user's pick, and reset to null when the fetch
     * returns nothing.
     */
    private Product selectedProduct = null;
    private View selectOwnedProductView = null;
    private View inputWebLinkView = null;
    private ZadEditText websiteLinkInput = null;

    private CustomSearchView pagesSearchView = null;
    private CustomSearchView productsSearchView = null;

    /**
     * Once true, the pickers and text inputs stay disabled. The value is saved under
     * "IS_AD_CREATED" and read back in onActivityCreated, so the lock survives re-creation.
     */
    private boolean adCreated = false;
    /**
     * Copied from the host's editMode. When true, onCreateView skips showCampaignInfo, and the
     * loaders fill fields from the host's adDetail instead of preselecting fetched items.
     */
    private boolean composeMode = false;
    /**
     * Set in onPreExecute of loadProducts and cleared at the end of onPostExecute. Only a load
     * that sees it set applies its results.
     */
    private boolean loadingProducts = false;
    /**
     * Copied from the host's isPaid and changed by message 7000. In edit mode it decides whether
     * the page picker shows the saved page name or stays locked on the no-page label.
     */
    private boolean pageFixed = false;
    /**
     * A non-blank value fills the ad name, disables that input in showCampaignInfo, and stops the
     * loaders from auto-filling the name.
     */
    private String presetAdName = "";
    /**
     * A null or blank value is sent as "-1" in the campaignId field of getCampaignData.
     */
    private String presetCampaignId = "";
    /**
     * Hint line under the link input, updated by its TextWatcher on each edit.
     */
    private TextView linkValidationView = null;

    /**
     * Turns the pull-to-refresh gesture off before every state, so only the state view's click can
     * start reloadData. LOADING hides the content but does not change the state view's visibility.
     * GET_FINISH and REFRESH_DATA show the content. NO_DATA and NO_CONNECTION show the state view
     * in its place. Any other state only disables the gesture.
     */
    private void updateScreenState(ScreenStateView.ScreenState state) {
        swipeRefreshLayout.setEnabled(false);
        switch (state) {
            case LOADING:
                swipeRefreshLayout.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case GET_FINISH:
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
            case REFRESH_DATA:
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(true);
                screenStateView.setVisibility(View.GONE);
                screenStateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
                break;
            case NO_DATA:
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case NO_CONNECTION:
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                screenStateView.setVisibility(View.VISIBLE);
                screenStateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
            default:
                break;
        }
    }


    /**
     * Fetches the pages for the campaign tag on the thread pool and applies them on the main
     * thread. When offline it shows NO_CONNECTION without starting a task.
     */
    private void loadOwnedPages(final String tag) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            new AsyncTask<Void, Void, ArrayList<PageEntity>>() {
                @Override
                protected ArrayList<PageEntity> doInBackground(Void... params) {
                    ArrayList<PageEntity> result = null;
                    try {
                        // Any exception is logged and the result stays null, which onPostExecute
                        // handles like an empty list.
                        result = AdDataManager.getInstance().getOwnedPages(tag);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<PageEntity> entities) {
                    super.onPostExecute(entities);
                    try {
                        ArrayList<PageEntity> pages = new ArrayList<>();
                        // The campaign becomes null once onDetach has run. The callback then
                        // returns before any UI change, and the screen keeps its LOADING state.
                        if (campaign == null) {
                            return;
                        }
                        // The first fetched page is preselected. With no pages the selection is
                        // cleared, and it may be set again to the blank entry below.
                        if (entities == null || entities.size() == 0) {
                            selectedPage = null;
                        } else {
                            pages.addAll(entities);
                            selectedPage = pages.get(0);
                        }

                        // The page list is changing, so any products listed for an earlier page
                        // are dropped.
                        if (productsAdapter != null) {
                            productsAdapter.clearItems();
                        } else {
                            productsAdapter = new OpiImageAdapter(getActivity());
                        }

                        // For these five tags a blank no-page entry goes in at index 0, so the
                        // list is never empty for them. For example, two fetched pages give a list
                        // of three with the blank first, while selectedPage stays on the first
                        // fetched page.
                        switch (campaign.tag) {
                            case "zads_website":
                            case "zads_offer":
                            case "zads_video":
                            case "zads_zoa":
                            case "zads_product": {
                                PageEntity blank = new PageEntity();
                                blank.pageName = getString(R.string.zad__tv_no_zoa_1);
                                pages.add(0, blank);
                                // In edit mode the values come from the host's adDetail. A fixed
                                // page shows the saved page name. Otherwise the picker is locked
                                // on the no-page label, and the ad name falls back to the campaign
                                // name unless a preset name exists.
                                if (composeMode) {
                                    if (pageFixed) {
                                        ownedPagesPicker.setText(((ComposeAdsScreen) getActivity()).adDetail.ad.pageName);
                                    } else {
                                        ownedPagesPicker.setText(R.string.zad__tv_no_zoa_1);
                                        ownedPagesPicker.setViewEnable(false);
                                        if (presetAdName == null || presetAdName.trim().length() == 0) {
                                            adNameInput.setText(((ComposeAdsScreen) getActivity()).adDetail.campaign.name);
                                        }
                                    }
                                    // In edit mode this fills the link input with the saved target
                                    // URL, for all five tags and not only video. It triggers the
                                    // link watcher, which may rewrite the ad name.
                                    websiteLinkInput.setText(((ComposeAdsScreen) getActivity()).adDetail.ad.settings.adInfo.targetUrl);
                                } else {
                                    // A size of 1 means only the blank entry exists, so nothing
                                    // was fetched and the blank becomes the selection. Otherwise
                                    // the picker shows the first fetched page.
                                    if (pages.size() == 1) {
                                        ownedPagesPicker.setText(R.string.zad__tv_no_zoa_1);
                                        selectedPage = blank;
                                    } else {
                                        ownedPagesPicker.setText(selectedPage.pageName);
                                    }
                                }
                                break;
                            }
                        }

                        // The search box counts the blank entry too. For example, 10 fetched pages
                        // plus the blank make 11, which shows the search box.
                        pagesAdapter.setItems(pages);
                        if (pages.size() > 10) {
                            pagesSearchView.setVisibility(View.VISIBLE);
                        } else {
                            pagesSearchView.setVisibility(View.GONE);
                        }
                        // The count can be zero only for a tag outside the five cases above with
                        // nothing fetched. Both pickers are then disabled with their empty labels.
                        if (pagesAdapter != null && pagesAdapter.getItemCount() == 0) {
                            ownedPagesPicker.setViewEnable(false);
                            ownedPagesPicker.setText(R.string.zad__tv_no_page_1);
                            ownedProductPicker.setViewEnable(false);
                            ownedProductPicker.setText(R.string.zad__tv_no_product);
                        }
                        updateScreenState(ScreenStateView.ScreenState.GET_FINISH);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doGetOwnedPagesData", ex);
                        updateScreenState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            updateScreenState(ScreenStateView.ScreenState.NO_CONNECTION);
        }
    }

    /**
     * Fetches the products of the page with this id. When offline it only shows a toast and leaves
     * the screen state as it is.
     */
    private void loadProducts(final String id) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            final AsyncTask<Void, Void, ArrayList<Product>> test = new AsyncTask<Void, Void, ArrayList<Product>>() {
                @Override
                protected ArrayList<Product> doInBackground(Void... params) {
                    ArrayList<Product> result = null;
                    try {
                        result = AdDataManager.getInstance().getOwnedProducts(id);
                    } catch (Exception ex) {
                        Logger.error(TAG, "doInBackground", ex);
                    }

                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // If another load already set the flag, this one skips the dialog and the
                    // clearing, but its background fetch still runs.
                    if (loadingProducts) {
                        return;
                    }
                    // The flag is set, and reshowDialog is called, only when the host is a
                    // ComposeAdsScreen. onPostExecute closes that dialog with hideLoadingDialog.
                    if (getActivity() instanceof ComposeAdsScreen) {
                        reshowDialog();
                        loadingProducts = true;
                    }
                    if (productsAdapter != null) {
                        productsAdapter.clearItems();
                    } else {
                        productsAdapter = new OpiImageAdapter(getActivity());
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<Product> products) {
                    super.onPostExecute(products);
                    try {
                        // Results are applied only under a ComposeAdsScreen host and while the
                        // flag is set. Otherwise the fetched list is dropped.
                        if (getActivity() instanceof ComposeAdsScreen) {
                            if (loadingProducts) {
                                updateScreenState(ScreenStateView.ScreenState.GET_FINISH);
                                hideLoadingDialog();

                                // In edit mode nothing is preselected. The picker shows the
                                // product whose id equals the saved zaloProductId, and it keeps
                                // its current text when no id matches.
                                if (composeMode) {
                                    if (products == null || products.size() == 0) {
                                        ownedProductPicker.setText(R.string.zad__tv_no_product);
                                        selectedProduct = null;
                                        if (websiteLinkInput != null) {
                                            int visibility = websiteLinkInput.getVisibility();
                                        }

                                        return;
                                    }
                                    CampaignDetail detail = ((ComposeAdsScreen) getActivity()).adDetail;
                                    for (Product product : products) {
                                        if (product.id == detail.ad.zaloProductId) {
                                            ownedProductPicker.setText(product.name);
                                            break;
                                        }
                                    }
                                } else {
                                    // With no products outside edit mode, the ad name is cleared
                                    // unless a preset name exists.
                                    if (products == null || products.size() == 0) {
                                        ownedProductPicker.setText(R.string.zad__tv_no_product);
                                        selectedProduct = null;
                                        if (presetAdName != null && presetAdName.trim().length() != 0) {
                                        } else {
                                            adNameInput.setText("");
                                        }

                                        return;
                                    }
                                    // The first product becomes the default choice. The list is
                                    // known to be non-empty by this point.
                                    selectedProduct = products != null ? products.get(0) : null;
                                    if (selectedProduct != null) {
                                        ownedProductPicker.setText(selectedProduct.name);
                                        if (campaign != null) {
                                            // For video campaigns the ad name becomes the
                                            // zad__ad_video format filled with the product name,
                                            // unless a preset name exists.
                                            switch (campaign.tag) {
                                                case "zads_video":
                                                    if (presetAdName == null || presetAdName.trim().length() == 0) {
                                                        adNameInput.setText(String.format(getString(R.string.zad__ad_video), selectedProduct.name));
                                                    }
                                                    break;
                                            }
                                        }

                                    }
                                    productsAdapter.setItems(products);
                                    // The search box is shown for more than 10 products. For
                                    // example, 11 shows it and 10 hides it.
                                    if (products.size() > 10) {
                                        productsSearchView.setVisibility(View.VISIBLE);
                                    } else {
                                        productsSearchView.setVisibility(View.GONE);
                                    }

                                }
                            }
                        }
                        // Clearing the flag lets the next loadProducts show its dialog and apply
                        // its results.
                        if (loadingProducts) {
                            loadingProducts = false;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            };
            // From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
            // fetch run alongside the page fetch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                test.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                test.execute();
            }
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Must run after contentView is inflated. It puts the screen in LOADING at once. For video
     * campaigns the product picker is hidden and the link input shown; other tags keep the
     * layout's defaults.
     */
    private void bindViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__fvl_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
        screenStateView = (ScreenStateView) contentView.findViewById(R.id.zad__etf_screen_state_view);
        updateScreenState(ScreenStateView.ScreenState.LOADING);

        avatarImage = (CircleImageView) contentView.findViewById(R.id.zad__ca_avatar);
        campaignNameView = (TextView) contentView.findViewById(R.id.zad__ca_campaign_name);
        campaignDescView = (TextView) contentView.findViewById(R.id.zad__ca_campaign_desc);
        ownedPagesPicker = (ZadPickDataView) contentView.findViewById(R.id.zad__ccf_ddv_owned_pages);
        ownedProductPicker = (ZadPickDataView) contentView.findViewById(R.id.zad__ccf_ddv_owned_product);
        adNameInput = (ZadEditText) contentView.findViewById(R.id.zad__ccf_et_ad_name);

        selectOwnedProductView = contentView.findViewById(R.id.zad__ccf_select_owned_product_view);

        inputWebLinkView = contentView.findViewById(R.id.zad__ccf_input_web_link);

        websiteLinkInput = (ZadEditText) contentView.findViewById(R.id.zad__ccf_et_website_link);
        linkValidationView = (TextView) contentView.findViewById(R.id.zad__ccf_tv_link_validation);
        if (campaign != null) {
            switch (campaign.tag) {
                case "zads_website":
                case "zads_offer":
                case "zads_product":
                case "zads_zoa":
                    break;
                case "zads_video":
                    selectOwnedProductView.setVisibility(View.GONE);
                    inputWebLinkView.setVisibility(View.VISIBLE);
                    break;
            }

        }

    }

    /**
     * Uses pagesAdapter, productsAdapter and both search views created by initDialogs. If
     * initDialogs failed, the first of these calls throws.
     */
    private void setListeners() {
        screenStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View view) {
                reloadData();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        // Click to show the list of owned Pages of current campaign.
        ownedPagesPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                // An empty list shows a toast instead of an empty dialog.
                if (pagesAdapter == null || pagesAdapter.getItemCount() == 0) {
                    ToastUtils.show(R.string.zad__tv_no_page_1);
                } else {
                    showPagesDialog();
                }
            }
        });

        // Click to show the list of owned Products.
        ownedProductPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                // The same check for products. The adapter is empty until a product fetch fills
                // it.
                if (productsAdapter == null || productsAdapter.getItemCount() == 0) {
                    ToastUtils.show(R.string.zad__tv_no_product);
                } else {
                    showProductsDialog();
                }
            }
        });

        // A page is chosen.
        pagesAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // Any row, including the blank entry, becomes the selected page and closes the
                // dialog. Picking a page does not trigger loadProducts.
                if (value != null) {
                    if (value instanceof PageEntity) {
                        PageEntity page = (PageEntity) value;
                        ComposeCampaignFragment.this.selectedPage = page;
                        ownedPagesPicker.setText(page.pageName);
                        dismissPagesDialog();
                        if (campaign != null) {
                            switch (campaign.tag) {
                                case "zads_offer":
                                case "zads_video":
                                    break;
                                case "zads_website":
                                case "zads_product":
                                case "zads_zoa":
                                    break;
                            }
                        }

                    }
                }
            }
        });

        // A product is selected.
        productsAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                // The pick is stored and the picker updated before the dialog closes.
                if (value != null) {
                    if (value instanceof Product) {
                        selectedProduct = (Product) value;
                        ownedProductPicker.setText(selectedProduct.name);
                        if (campaign != null) {
                            switch (campaign.tag) {
                                case "zads_video":
                                    break;
                                case "zads_offer":
                                case "zads_website":
                                case "zads_product":
                                case "zads_zoa":
                                    break;
                            }
                        }

                        dismissProductsDialog();
                    }
                }
            }
        });

        websiteLinkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint line tells an empty link apart from one that fails
                // DateFormatter.isValidUrl. A valid link hides it.
                String input = websiteLinkInput.getText().toString();
                if (DateFormatter.isValidUrl(input)) {
                    linkValidationView.setVisibility(View.GONE);
                } else {
                    linkValidationView.setVisibility(View.VISIBLE);
                    if (input == null || input.trim().length() == 0) {
                        linkValidationView.setText(R.string.zad__mess_link_empty);
                    } else {
                        linkValidationView.setText(R.string.zad__mess_not_a_link);
                    }
                }
                // While the name input is enabled, every link edit replaces the ad name with the
                // zad__ad_video format filled with the raw link text. A preset name or lockInput
                // disables the input and so keeps the name.
                if (adNameInput.isEnabled()) {
                    adNameInput.setText(String.format(getString(R.string.zad__ad_video), input));
                }

            }
        });

        pagesSearchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered on each keystroke with the full current query.
                pagesAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        productsSearchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same per-keystroke filtering for the products dialog.
                productsAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        screenStateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View view) {
                reloadData();
            }
        });


    }

    /**
     * Used by the state view and refresh listeners. Offline it only shows a toast. Online it shows
     * LOADING and then reloads pages, or shows NO_DATA when no campaign is set. Products are not
     * reloaded here.
     */
    private void reloadData() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            updateScreenState(ScreenStateView.ScreenState.LOADING);
            if (campaign == null) {
                updateScreenState(ScreenStateView.ScreenState.NO_DATA);
            } else {
                loadOwnedPages(campaign.tag);
            }
        } else {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        }
    }

    /**
     * Fills the header and, outside edit mode, starts the page fetch. In edit mode the page picker
     * stays locked unless the page is fixed, and the data loading is left to restoreComposeState,
     * which message 7002 runs right after this. Any error is logged.
     */
    private void showCampaignInfo() {
        try {
            if (campaign == null) {
                return;
            }
            // A preset name is shown and locked against edits. A blank preset leaves the input
            // editable.
            if (presetAdName != null && presetAdName.trim().length() != 0) {
                adNameInput.setEnabled(false);
                adNameInput.setText(presetAdName);
            }
            // Picasso loads the avatar asynchronously. A failed load does not reach the catch
            // block.
            Picasso.get()
                    .load(campaign.avatar)
                    .into(avatarImage);
            campaignNameView.setText(campaign.name);
            campaignDescView.setText(campaign.desc);

            if (!composeMode) {
                loadOwnedPages(campaign.tag);
            } else {
                if (!pageFixed) {
                    ownedPagesPicker.setViewEnable(false);
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Both dialogs inflate the same layout, but each owns its own instance, so the same ids
     * resolve to separate search views and lists. On an exception the later fields stay null.
     */
    private void initDialogs() {
        try {
            pagesDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();
            View view = pagesDialog.getCustomView();
            pagesSearchView = (CustomSearchView) view.findViewById(R.id.zad__csv_search_view);
            pagesSearchView.setHint(R.string.zad__hint_input_page_name);
            pagesRecyclerView = (RecyclerView) view.findViewById(R.id.zad__csv_rv_round_list);
            pagesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            pagesRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            // A new adapter is created on every call, replacing any earlier one. Listeners set in
            // setListeners stay on the adapter that existed at that time.
            pagesAdapter = new OpiAdapter(getActivity());
            pagesRecyclerView.setAdapter(pagesAdapter);

            productsDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();
            view = productsDialog.getCustomView();
            productsSearchView = (CustomSearchView) view.findViewById(R.id.zad__csv_search_view);
            productsSearchView.setHint(R.string.zad__hint_input_product_name);
            productsRecyclerView = (RecyclerView) view.findViewById(R.id.zad__csv_rv_round_list);
            productsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            productsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            productsAdapter = new OpiImageAdapter(getActivity());
            productsRecyclerView.setAdapter(productsAdapter);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * The query is cleared before each opening, and the dialog opens only when the search view
     * exists. The products dialog keeps its query between openings.
     */
    private void showPagesDialog() {
        if (pagesDialog != null && !pagesDialog.isShowing()) {
            if (pagesSearchView != null) {
                pagesSearchView.clearText();
                pagesDialog.show();
            }
        }
    }

    private void dismissPagesDialog() {
        if (pagesDialog != null && pagesDialog.isShowing()) {
            pagesDialog.dismiss();
        }
    }

    private void showProductsDialog() {
        if (productsDialog != null && !productsDialog.isShowing()) {
            productsDialog.show();
        }
    }

    private void dismissProductsDialog() {
        if (productsDialog != null && productsDialog.isShowing()) {
            productsDialog.dismiss();
        }
    }

    /**
     * Applies adCreated to all four inputs. Exceptions are caught so that a call made before the
     * views are bound only logs.
     */
    private void updateEditableState() {
        try {
            ownedPagesPicker.setViewEnable(!adCreated);
            ownedProductPicker.setViewEnable(!adCreated);
            websiteLinkInput.setEnabled(!adCreated);
            adNameInput.setEnabled(!adCreated);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Returns the ad as a JSON string, or null after a toast or log saying why. Only the video tag
     * checks the link and name; other tags send an empty name and link. A missing oa entry always
     * fails, and a required one also needs a selected page.
     */
    public String getCampaignData() {
        try {
            if (campaign == null || adNameInput == null || websiteLinkInput == null) {
                Logger.warn(TAG, "getCampaignData");
                return null;
            }
            if (campaign.oa == null || (campaign.oa.required && selectedPage == null)) {
                ToastUtils.show(R.string.zad__tv_no_page);
                return null;
            }

            String adName = "";
            String website = "";
            JSONObject object = null;

            // Validation
            switch (campaign.tag) {
                case "zads_offer":
                case "zads_product":
                case "zads_zoa":
                case "zads_website":
                    break;
                case "zads_video": {
                    // The trimmed values are both checked and sent, so spaces around the link or
                    // name are never stored.
                    website = websiteLinkInput.getText().toString().trim();
                    adName = adNameInput.getText().toString().trim();
                    if (website == null || website.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_input_link_not_empty);
                        return null;
                    }

                    if ((!URLUtil.isHttpUrl(website) && !URLUtil.isHttpsUrl(website)) ||
                            (website.startsWith("http://") && website.trim().length() < 8) ||
                            (website.startsWith("https://") && website.trim().length() < 9)) {
                        ToastUtils.show(R.string.zad__mess_input_link_invalid);
                        return null;
                    }
                    int length = adName.length();
                    // Both bounds are inclusive. For example, with min 5 and max 30 the name "Ad"
                    // has length 2 and is rejected. The error text is formatted with the minimum
                    // only.
                    if (length < campaign.title.min || length > campaign.title.max) {
                        String error = String.format(getString(R.string.zad__title_validation_format),
                                campaign.title.min);
                        ToastUtils.show(error);
                        return null;
                    }
                    // The pattern is compiled on every call. A malformed pattern throws into the
                    // catch block, which logs it and returns null without a toast.
                    Pattern pattern = Pattern.compile(campaign.title.regular);
                    Matcher matcher = pattern.matcher(adName);
                    // A title matching the pattern is rejected.
                    if (matcher.matches()) {
                        String error = String.format(getString(R.string.zad__title_regex_validation_format),
                                campaign.title.regular);
                        ToastUtils.show(error);
                        return null;
                    }
                    break;
                }
            }

            // id, productId and adtype are fixed values. The page id comes from a new PageEntity
            // when no page is selected, so it takes that class's default.
            object = new JSONObject();
            object.put("id", "0");
            object.put("name", adName);
            object.put("campaignType", campaign.id);
            object.put("pageId", (selectedPage != null ? selectedPage : new PageEntity()).pageId);
            object.put("productId", -1l);
            object.put("targetUrl", website);// If campaign Video.
            object.put("adtype", "-1");
            object.put("campaignId", (presetCampaignId == null || presetCampaignId.trim().length() == 0) ? "-1" : presetCampaignId);

            return object != null ? object.toString() : null;
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }

        return null;
    }

    /**
     * getCampaignData runs twice when the first call passes. The value posted with code 6001 comes
     * from the second call.
     */
    public void publishAdData() {
        if (getCampaignData() != null) {
            EventBus.getDefault().post(new TypedValue(6001, getCampaignData()));
        }
    }

    /**
     * Locks input for the rest of the fragment's life. onSaveInstanceState keeps the flag across
     * re-creation.
     */
    public void lockInput() {
        this.adCreated = true;
        updateEditableState();
    }

    /**
     * Needs the views bound, and returns silently otherwise. It locks every input and fills it
     * from the host's adDetail. It then loads products for the saved page when isPaid is set, or
     * else reloads the page list. Those loaders may change the picker texts again.
     */
    public void restoreComposeState() {
        if (ownedPagesPicker == null || ownedProductPicker == null || adNameInput == null || websiteLinkInput == null) {
            return;
        }
        adCreated = true;
        ownedPagesPicker.setViewEnable(!adCreated);
        ownedProductPicker.setViewEnable(!adCreated);
        websiteLinkInput.setEnabled(!adCreated);
        adNameInput.setEnabled(!adCreated);

        if (getActivity() instanceof ComposeAdsScreen) {
            CampaignDetail detail = ((ComposeAdsScreen) getActivity()).adDetail;
            if (detail != null) {
                ownedPagesPicker.setText(detail.ad.pageName);
                ownedProductPicker.setText(detail.ad.productName);
                adNameInput.setText(detail.campaign.name);
                websiteLinkInput.setText(detail.ad.settings.adInfo.targetUrl);
                if (((ComposeAdsScreen) getActivity()).isPaid) {
                    loadProducts(String.valueOf(detail.ad.zaloPageId));
                } else {
                    loadOwnedPages(campaign.tag);
                }
            }

        }
    }

    ///////////////////////////////DEFAULT/////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // After re-creation the saved lock is restored and applied to the inputs that onCreateView
        // has already bound.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            adCreated = savedInstanceState.getBoolean("IS_AD_CREATED", false);
            updateEditableState();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreate and onCreateView, so these flags decide how onCreateView sets up
        // the screen. When the host is not a ComposeAdsScreen, the fields keep their current
        // values.
        super.onAttach(context);
        if (getActivity() instanceof ComposeAdsScreen) {
            presetAdName = ((ComposeAdsScreen) getActivity()).adName;
            presetCampaignId = ((ComposeAdsScreen) getActivity()).campaignId;
            campaign = ((ComposeAdsScreen) getActivity()).campaignSelector;
            composeMode = ((ComposeAdsScreen) getActivity()).editMode;
            pageFixed = ((ComposeAdsScreen) getActivity()).isPaid;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null arguments Bundle replaces the campaign from the host, even when the key is
        // missing and the value read is null.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            campaign = getArguments().getParcelable("CAMPAIGN_SELECTOR_ITEM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built once. Later calls detach the kept view from its old parent before
        // returning it, because a View can belong to only one parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_compose_campaign_layout, container, false);
            bindViews();
            initDialogs();
            setListeners();

            if (!composeMode) {
                showCampaignInfo();
            }
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDetach() {
        // Clearing the campaign makes any page fetch still running return early, and the fragment
        // stops using values from a host it has left.
        super.onDetach();
        presetAdName = null;
        presetCampaignId = null;
        campaign = null;
        composeMode = false;
        pageFixed = false;
    }

    @Subscribe
    public void onMessageEvent(TypedValue msg) {
        // Codes not listed here are ignored.
        switch (msg.code) {
            case 7001: {
                lockInput();
                break;
            }

            case 5001: {
                publishAdData();
                break;
            }

            case 7002: {
                showCampaignInfo();
                restoreComposeState();
                break;
            }

            case 7000:
                // The cast unboxes msg.value, so a value that is not a Boolean throws
                // ClassCastException and a null value throws NullPointerException.
                pageFixed = (boolean) msg.value;
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the lock that onActivityCreated reads back under the same key.
        if (outState != null) {
            outState.putBoolean("IS_AD_CREATED", adCreated);
        }
    }
}
