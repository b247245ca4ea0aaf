/*
 * Drives one step of ad creation. It shows the chosen campaign type and lets the user pick one of
 * their pages. For product and offer types it also offers that page's products, and for the
 * website type it takes a link. It then validates the input and builds a JSON string for the host.
 * onCreateView builds views, dialogs and listeners in that order and then starts a background page
 * load; the page results choose a default page and, for product and offer tags, chain into a
 * product load, and both loads fill pickers and suggest an ad name. The fields selectedPage,
 * selectedProduct, preFilledName and adCreated carry the user's choices between listeners, loaders
 * and getCampaignData, while the host activity drives paging through the PagingListener callbacks
 * and supplies edit-mode data.
 */
package com.ralravel.zaloads.adview;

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
import com.ralravel.zaloads.ui.base.LoadingFragment;
import com.ralravel.zaloads.callback.FragmentNavigator;
import com.ralravel.zaloads.callback.PagingListener;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CampaignSelectorEntity;
import com.ralravel.zaloads.entity.PageEntity;
import com.ralravel.zaloads.entity.Product;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.CreateAdsScreen;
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
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registered as the host's paging listener in onAttach, so onNextPage, onPrevPage and onReload are
 * reached through the host rather than through this fragment's own views.
 */
public class CreateCampaignFragment extends LoadingFragment implements PagingListener {

    public static final String TAG = "g";

    /**
     * Header views that show the campaign's avatar, name and description, filled once by
     * fillCampaignInfo.
     */
    private CircleImageView avatarView = null;
    private TextView campaignNameView = null;
    private TextView campaignDescView = null;

    /**
     * Campaign type read from the arguments in onCreate; its tag string selects which inputs are
     * shown and which checks getCampaignData applies, and most handlers return early or skip work
     * while it is null.
     */
    private CampaignSelectorEntity campaign = null;

    /**
     * Page and product choosers share one listing layout; each pairs a dialog with its own list
     * and adapter, all created in initDialogs.
     */
    private MaterialDialog pageDialog = null;
    private RecyclerView pageRecyclerView = null;
    private OpiAdapter pageAdapter = null;

    private MaterialDialog productDialog = null;
    private RecyclerView productRecyclerView = null;
    private OpiImageAdapter productAdapter = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ScreenStateView stateView = null;

    /**
     * Pickers show the current choice as text and open the dialogs; they are locked when there is
     * nothing to choose, in some edit-mode cases, or once adCreated is set.
     */
    private ZadPickDataView ownedPagesPicker = null;
    private ZadPickDataView productPicker = null;
    private ZadEditText adNameInput = null;
    /**
     * Current page choice, set by the page loader's default pick or by a tap in the page dialog;
     * in the website flow it may be the placeholder entry that stands for having no page.
     */
    private PageEntity selectedPage = null;
    private Product selectedProduct = null;

    private View selectProductView = null;
    private View webLinkInputView = null;

    private ZadEditText websiteInput = null;
    private CustomSearchView pageSearchView = null;
    private CustomSearchView productSearchView = null;

    /**
     * Once true, the pickers and both inputs are locked; it is set by onPrevPage and onReload and
     * kept across recreation through the saved-state bundle.
     */
    private boolean adCreated = false;
    /**
     * Guards the product loader: it is set in onPreExecute when the host is CreateAdsScreen and
     * cleared at the end of onPostExecute, which applies results only while it is true.
     */
    private boolean loadingProducts = false;
    /**
     * Name handed in by the host; when it is non-blank, the name field is locked and every
     * automatic name suggestion is skipped.
     */
    private String preFilledName = "";
    /**
     * Copied from the host in onAttach and sent as campaignId in the JSON; it is replaced by "-1"
     * when blank.
     */
    private String campaignId = "";

    private TextView linkValidationView = null;

    private TextView selectOaView = null;

    private FragmentNavigator navigator;

    /**
     * Stores the campaign under the same key that onCreate reads, so the campaign comes back from
     * the arguments when the system recreates the fragment.
     */
    public static CreateCampaignFragment newInstance(CampaignSelectorEntity campaignSelectorEntity) {
        CreateCampaignFragment fragment = new CreateCampaignFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("CAMPAIGN_SELECTOR_ITEM", campaignSelectorEntity);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Switches between the form, which sits inside the swipe layout, and the full-screen state
     * view that shows loading, empty or offline states.
     */
    private void setScreenState(ScreenStateView.ScreenState screenState) {
        // Pull-to-refresh is disabled for every state, so a refresh starts only from code or from
        // a tap on the state view.
        swipeRefreshLayout.setEnabled(false);


        switch (screenState) {
            case GET_FINISH:
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                stateView.setVisibility(View.GONE);

                stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
                break;
            // Unlike the other cases, this one leaves stateView's visibility as it was and only
            // changes its state.
            case LOADING:
                swipeRefreshLayout.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.LOADING);
                break;
            case REFRESH_DATA:
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(true);
                stateView.setVisibility(View.GONE);
                stateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
                break;
            case NO_DATA:
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
                break;
            case NO_CONNECTION:
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
                break;
        }
    }

    /**
     * Fetches the user's pages for the given campaign tag off the main thread. On the main thread
     * it then fills the page dialog, picks a default page and adjusts the pickers for the tag.
     * Without a network it only shows the no-connection state.
     */
    private void loadOwnedPages(final String tag) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            setScreenState(ScreenStateView.ScreenState.NO_CONNECTION);
        } else {
            new AsyncTask<Void, Void, ArrayList<PageEntity>>() {
                @Override
                protected ArrayList<PageEntity> doInBackground(Void... params) {
                    ArrayList<PageEntity> pageEntities = null;

                    try {
                        AdDataManager dataManager = AdDataManager.getInstance();
                        // A failure here is logged and leaves pageEntities null, which
                        // onPostExecute treats the same as an empty result.
                        pageEntities = dataManager.getOwnedPages(tag);
                    } catch (Exception e) {
                        Logger.e(TAG, "doInBackground", e);
                    }
                    return pageEntities;
                }

                @Override
                protected void onPostExecute(ArrayList<PageEntity> pageEntities) {
                    super.onPostExecute(pageEntities);

                    try {
                        ArrayList<PageEntity> results = new ArrayList<>();

                        // Returns before the screen state is touched, so a null campaign leaves
                        // whatever state was showing before.
                        if (campaign == null) {
                            return;
                        }

                        if (pageEntities == null || pageEntities.size() == 0) {
                            selectedPage = null;
                        } else {
                            // Product and offer types keep only the pages the data manager reports
                            // as active; if that leaves an empty list, results.get(0) below throws
                            // and the catch block switches to NO_DATA.
                            switch (campaign.tag) {
                                case "zads_product":
                                case "zads_offer":
                                    pageEntities = AdDataManager.getInstance().filterActivePages(pageEntities);
                                    break;
                                default:
                                    break;
                            }

                            results.addAll(pageEntities);

                            // Defaults to the first page. For example, for zads_website with pages
                            // A and B, A is selected here, and the placeholder inserted below
                            // makes the list read placeholder, A, B.
                            selectedPage = results.get(0);
                        }

                        // Clears products loaded for an earlier page, so the product picker does
                        // not offer items from a page that is no longer selected.
                        if (productAdapter != null) {
                            productAdapter.clearItems();
                        } else {
                            productAdapter = new OpiImageAdapter(getActivity());
                        }

                        String noPageText = "";
                        switch (campaign.tag) {
                            case "zads_website": {
                                noPageText = getString(R.string.zad__tv_no_page_1);
                                // The website flow allows an ad without a page, so a blank
                                // PageEntity labelled with the no-page text is put first in the
                                // list as an explicit choice; it is added before the host check,
                                // so this list is never empty.
                                PageEntity entity = new PageEntity();
                                entity.pageName = getString(R.string.zad__tv_no_zoa_1);

                                results.add(0, entity);

                                if (getActivity() instanceof CreateAdsScreen) {
                                    // In edit mode the link comes from the ad being edited.
                                    // Setting it also fires the link watcher, which rewrites the
                                    // ad name while the name field is enabled.
                                    if (((CreateAdsScreen) getActivity()).isEditMode) {
                                        websiteInput.setText(((CreateAdsScreen) getActivity()).campaignDetail.ad.settings.adInfo.targetUrl);

                                        // A published ad shows its stored page name; an
                                        // unpublished one shows the no-page text and locks the
                                        // picker, and it fills the name from the stored ad unless
                                        // the host supplied one.
                                        if (((CreateAdsScreen) getActivity()).isPublished) {
                                            CampaignDetail data = ((CreateAdsScreen) getActivity()).campaignDetail;
                                            ownedPagesPicker.setText(data.ad.pageName);
                                        } else {
                                            // Editing an ad without a selected page
                                            ownedPagesPicker.setText(R.string.zad__tv_no_zoa_1);

                                            ownedPagesPicker.setViewEnable(false);

                                            if (preFilledName == null || preFilledName.trim().length() == 0) {
                                                adNameInput.setText(((CreateAdsScreen) getActivity()).campaignDetail.ad.adName);
                                            }
                                        }

                                        // Leaves the whole switch, so the placeholder default
                                        // below applies only to new ads.
                                        break;
                                    }

                                    // A list holding only the placeholder means the user has no
                                    // pages, so the placeholder becomes the selection and the
                                    // picker shows its text.
                                    if (results.size() == 1) {
                                        ownedPagesPicker.setText(R.string.zad__tv_no_zoa_1);

                                        selectedPage = entity;
                                    }
                                }
                                break;
                            }
                            case "zads_zoa":
                                noPageText = getString(R.string.zad__tv_no_page_1);
                                // Suggests a name built from the default page's name, unless the
                                // host supplied a name.
                                if (selectedPage != null) {
                                    if (preFilledName == null || preFilledName.trim().length() == 0) {
                                        adNameInput.setText(String.format(getString(R.string.zad__ad_zoa), selectedPage.pageName));
                                    }
                                }
                                break;
                            case "zads_product":
                                noPageText = getString(R.string.zad__tv_no_page);
                                // Chains straight into a product load for the default page; a null
                                // page or a pageId of 0 skips it.
                                if (selectedPage != null && selectedPage.pageId != 0) {
                                    loadProducts(String.valueOf(selectedPage.pageId));
                                }
                                break;
                            case "zads_offer":
                                noPageText = getString(R.string.zad__tv_no_page);

                                if (getActivity() instanceof CreateAdsScreen) {
                                    // Editing an offer keeps the stored page, so the picker is
                                    // locked and no products are fetched here.
                                    if (((CreateAdsScreen) getActivity()).isEditMode) {
                                        ownedPagesPicker.setViewEnable(false);
                                    } else {
                                        if (selectedPage != null && selectedPage.pageId != 0) {
                                            loadProducts(String.valueOf(selectedPage.pageId));
                                        }
                                    }

                                }
                                break;
                            default:
                        }


                        // For new ads the picker shows what was chosen above, either the first
                        // page or the website placeholder.
                        if (getActivity() instanceof CreateAdsScreen) {
                            if (!((CreateAdsScreen) getActivity()).isEditMode && selectedPage != null) {
                                ownedPagesPicker.setText(selectedPage.pageName);
                            }
                        }

                        pageAdapter.setItems(results);

                        // More than ten entries shows the search box: eleven show it and ten hide
                        // it, and the website placeholder counts toward the total.
                        if (results.size() > 10) {
                            // Show search view here
                            pageSearchView.setVisibility(View.VISIBLE);
                        } else {
                            pageSearchView.setVisibility(View.GONE);
                        }

                        // When the adapter reports no items, both pickers are locked and show the
                        // no-page text picked for the tag and the no-product text.
                        if (pageAdapter != null && pageAdapter.getItemCount() == 0) {
                            ownedPagesPicker.setViewEnable(false);
                            ownedPagesPicker.setText(noPageText);
                            productPicker.setViewEnable(false);
                            productPicker.setText(R.string.zad__tv_no_product);
                        }

                        setScreenState(ScreenStateView.ScreenState.GET_FINISH);
                    } catch (Exception e) {
                        // Any exception in this handler, including the empty-after-filter case
                        // above, ends in the NO_DATA state.
                        Logger.e(TAG, "doGetOwnedPagesData", e);

                        setScreenState(ScreenStateView.ScreenState.NO_DATA);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Fetches one page's products in the background. For a new ad it selects the first product,
     * fills the product dialog and suggests a name; for an edited ad it only shows the stored
     * product's name. Without a network it shows a toast and keeps the current products.
     */
    private void loadProducts(final String pageId) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        } else {
            AsyncTask<Void, Void, ArrayList<Product>> getProductTask = new AsyncTask<Void, Void, ArrayList<Product>>() {
                @Override
                protected ArrayList<Product> doInBackground(Void... params) {
                    ArrayList<Product> products = null;
                    try {
                        AdDataManager adDataManager = AdDataManager.getInstance();
                        products = adDataManager.getOwnedProducts(pageId);
                    } catch (Exception e) {
                        Logger.e(TAG, "doInBackground", e);
                    }
                    return products;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // If the flag is already set, this task skips the loading dialog and the
                    // adapter clearing but still runs; its results are applied in onPostExecute
                    // only while the flag is still set.
                    if (loadingProducts) {
                        return;
                    }

                    // Only a CreateAdsScreen host sets the flag, so with any other host
                    // onPostExecute applies nothing.
                    if (getActivity() instanceof CreateAdsScreen) {
                        reshowDialog();

                        loadingProducts = true;
                    }


                    if (productAdapter != null) {
                        productAdapter.clearItems();
                    } else {
                        productAdapter = new OpiImageAdapter(getActivity());
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<Product> products) {
                    super.onPostExecute(products);

                    try {
                        if (getActivity() instanceof CreateAdsScreen) {
                            if (loadingProducts) {
                                // Closes the loading indicators that onPreExecute opened, before
                                // any result is handled.
                                setScreenState(ScreenStateView.ScreenState.GET_FINISH);
                                hideLoadingDialog();

                                // For an edited ad, the adapter stays as it was cleared in
                                // onPreExecute and selectedProduct is only cleared when no
                                // products come back; otherwise only the picker text is matched to
                                // the stored product id.
                                if (((CreateAdsScreen) getActivity()).isEditMode) {
                                    if (products == null || products.size() == 0) {
                                        productPicker.setText(R.string.zad__tv_no_product);
                                        selectedProduct = null;

                                        if (websiteInput != null && websiteInput.getVisibility() == View.VISIBLE) {
                                            websiteInput.setText(((CreateAdsScreen) getActivity()).campaignDetail.ad.settings.adInfo.targetUrl);
                                        }

                                        // This return, like the one in the new-ad branch below,
                                        // exits before the flag reset at the end of the method, so
                                        // loadingProducts stays set.
                                        return;
                                    }

                                    CampaignDetail data = ((CreateAdsScreen) getActivity()).campaignDetail;

                                    // Linear match on the product id; if nothing matches, the
                                    // picker keeps its previous text.
                                    for (Product product : products) {
                                        if (product.id == data.ad.zaloProductId) {
                                            productPicker.setText(product.name);
                                            break;
                                        }
                                    }
                                } else {
                                    if (products == null || products.size() == 0) {
                                        // Show no product here

                                        productPicker.setText(R.string.zad__tv_no_product);
                                        selectedProduct = null;

                                        if (preFilledName == null || preFilledName.trim().length() == 0) {
                                            // With no products, a name suggested for an earlier
                                            // product is cleared, unless the host supplied the
                                            // name.
                                            adNameInput.setText("");
                                        }
                                        return;
                                    }


                                    // New ads default to the first product, and the suggested name
                                    // uses the format for the campaign tag; zads_website gets no
                                    // product-based name.
                                    selectedProduct = products.get(0);
                                    if (selectedProduct != null) {
                                        productPicker.setText(selectedProduct.name);

                                        // Set default ad name
                                        if (campaign != null) {
                                            switch (campaign.tag) {
                                                case "zads_website":
                                                    break;
                                                case "zads_zoa":
                                                    if (preFilledName == null || preFilledName.trim().length() == 0) {
                                                        adNameInput.setText(String.format(getString(R.string.zad__ad_zoa), selectedProduct.name));
                                                    }
                                                    break;
                                                case "zads_product":
                                                    if (preFilledName == null || preFilledName.trim().length() == 0) {
                                                        adNameInput.setText(String.format(getString(R.string.zad__ad_product), selectedProduct.name));
                                                    }
                                                    break;
                                                case "zads_offer":
                                                    if (preFilledName == null || preFilledName.trim().length() == 0) {
                                                        adNameInput.setText(String.format(getString(R.string.zad__ad_offer), selectedProduct.name));
                                                    }

                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                    }

                                    // Only this new-ad path with products fills the dialog list;
                                    // the search box appears when there are more than ten
                                    // products.
                                    productAdapter.setItems(products);

                                    if (products.size() > 10) {
                                        // Show search view here
                                        productSearchView.setVisibility(View.VISIBLE);
                                    } else {
                                        productSearchView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        // Resets the guard after a run that reached this point, so the next
                        // loadProducts call sets up the dialog and adapter again.
                        if (loadingProducts) {
                            loadingProducts = false;
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                    }
                }
            };

            // API 11 and above run on the thread pool, the same executor loadOwnedPages uses;
            // older versions fall back to execute().
            if (Build.VERSION.SDK_INT >= 11)
                getProductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            else {
                getProductTask.execute();
            }
        }
    }

    /**
     * Looks up the form views in contentView and shows the LOADING state. It then shows or hides
     * the product picker and the link field by tag: product and offer show the picker, website
     * shows the link field, zoa shows neither, and any other tag shows the picker.
     */
    private void bindViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__fvl_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);

        stateView = (ScreenStateView) contentView.findViewById(R.id.zad__etf_screen_state_view);
        setScreenState(ScreenStateView.ScreenState.LOADING);

        avatarView = (CircleImageView) contentView.findViewById(R.id.zad__ca_avatar);
        campaignNameView = (TextView) contentView.findViewById(R.id.zad__ca_campaign_name);
        campaignDescView = (TextView) contentView.findViewById(R.id.zad__ca_campaign_desc);

        ownedPagesPicker = (ZadPickDataView) contentView.findViewById(R.id.zad__ccf_ddv_owned_pages);
        productPicker = (ZadPickDataView) contentView.findViewById(R.id.zad__ccf_ddv_owned_product);
        adNameInput = (ZadEditText) contentView.findViewById(R.id.zad__ccf_et_ad_name);
        selectProductView = contentView.findViewById(R.id.zad__ccf_select_owned_product_view);
        webLinkInputView = contentView.findViewById(R.id.zad__ccf_input_web_link);
        websiteInput = (ZadEditText) contentView.findViewById(R.id.zad__ccf_et_website_link);

        linkValidationView = (TextView)contentView.findViewById(R.id.zad__ccf_tv_link_validation);

        selectOaView = (TextView) contentView.findViewById(R.id.zad__ccf_tv_select_oa);

        if (campaign != null) {
            switch (campaign.tag) {
                case "zads_product":
                case "zads_offer":
                    selectProductView.setVisibility(View.VISIBLE);
                    webLinkInputView.setVisibility(View.GONE);
                    selectOaView.setText(R.string.zad__tv_select_zoa);
                    break;
                case "zads_website":
                    selectProductView.setVisibility(View.GONE);
                    webLinkInputView.setVisibility(View.VISIBLE);
                    selectOaView.setText(R.string.zad__tv_select_zoa_1);
                    break;
                case "zads_zoa":
                    selectProductView.setVisibility(View.GONE);
                    webLinkInputView.setVisibility(View.GONE);
                    selectOaView.setText(R.string.zad__tv_select_zoa_1);
                    break;
                default:
                    selectProductView.setVisibility(View.VISIBLE);
                    webLinkInputView.setVisibility(View.GONE);
                    break;
            }
        }


    }

    /**
     * Wires taps, dialog selections and text changes. It reads pageAdapter, productAdapter and
     * both search views, so initDialogs must have created them first.
     */
    private void bindListeners() {
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                refreshData();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        ownedPagesPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                // With nothing to pick, the tag's no-page text replaces the label above the
                // picker, and no empty dialog is opened.
                if (pageAdapter == null || pageAdapter.getItemCount() == 0) {
                    switch (campaign.tag) {
                        case "zads_website":
                            selectOaView.setText(R.string.zad__tv_no_page_1);
                            break;
                        case "zads_product":
                            selectOaView.setText(R.string.zad__tv_no_page);
                            break;
                        case "zads_offer":
                            selectOaView.setText(R.string.zad__tv_no_page);
                            break;
                        case "zads_zoa":
                            selectOaView.setText(R.string.zad__tv_no_page_1);
                            break;
                        default:
                            selectProductView.setVisibility(View.VISIBLE);
                            webLinkInputView.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    showPageDialog();
                }
            }
        });

        productPicker.setOnClickListener(new ZadPickDataView.PickDataClickListener() {
            @Override
            public void onPickDataClick(View view) {
                if (productAdapter == null || productAdapter.getItemCount() == 0) {
                    ToastUtils.show(R.string.zad__tv_no_product);
                } else {
                    showProductDialog();
                }
            }
        });

        // Picking a page updates selectedPage and closes the dialog. Product and offer types then
        // load that page's products, which replaces the product choice.
        pageAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int pType, Object item) {
                if (item == null) {
                    return;
                }

                if (item instanceof PageEntity) {
                    PageEntity page = (PageEntity) item;

                    selectedPage = page;
                    ownedPagesPicker.setText(page.pageName);

                    dismissPageDialog();

                    if (campaign == null) {
                        return;
                    }

                    switch (campaign.tag) {
                        case "zads_website":
                            break;
                        case "zads_zoa":
                            if (preFilledName == null || preFilledName.trim().length() == 0) {
                                adNameInput.setText(String.format(getString(R.string.zad__ad_zoa), page.pageName));
                            }
                            break;
                        case "zads_product":
                        case "zads_offer":
                            loadProducts(String.valueOf(page.pageId));
                            break;
                        default:
                    }
                }
            }
        });

        // Picking a product stores it, shows its name and, for product and offer tags, suggests a
        // name from it unless the host supplied one.
        productAdapter.setOnItemClickListener(new ValueChangedListener() {
            @Override
            public void onValueChanged(int pType, Object item) {
                if (item == null) {
                    return;
                }

                if (item instanceof Product) {
                    selectedProduct = (Product) item;
                    productPicker.setText(selectedProduct.name);

                    if (campaign != null) {

                        switch (campaign.tag) {
                            case "zads_website":
                                break;
                            case "zads_zoa":
                                break;
                            case "zads_product":
                                if (preFilledName == null || preFilledName.trim().length() == 0) {
                                    adNameInput.setText(String.format(getString(R.string.zad__ad_product), selectedProduct.name));
                                }
                                break;
                            case "zads_offer":
                                if (preFilledName == null || preFilledName.trim().length() == 0) {
                                    adNameInput.setText(String.format(getString(R.string.zad__ad_offer), selectedProduct.name));
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    dismissProductDialog();
                }
            }
        });


        // Runs on every edit, including text set by code. It toggles the inline message: empty
        // text gets the empty-link message, and any other invalid text gets the not-a-link
        // message.
        websiteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String link = websiteInput.getText().toString();
                if (DateFormatter.isValidUrl(link)) {
                    linkValidationView.setVisibility(View.GONE);
                } else {
                    // show link invalid message
                    linkValidationView.setVisibility(View.VISIBLE);
                    if (link == null || link.trim().length() == 0) {
                        linkValidationView.setText(R.string.zad__mess_link_empty);
                    } else {
                        linkValidationView.setText(R.string.zad__mess_not_a_link);
                    }
                }

                // The name follows the link while the name field is enabled; the field is disabled
                // when the host supplied a name or adCreated is set.
                if (adNameInput.isEnabled()) {
                    adNameInput.setText(String.format(getString(R.string.zad__ad_website), link));
                }
            }
        });

        // Filters the page list live on each keystroke; the product search below works the same
        // way.
        pageSearchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                pageAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        productSearchView.setOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                productAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registers the same refresh handler as at the start of this method.
        stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
            @Override
            public void onStateViewClick(View v) {
                refreshData();
            }
        });
    }

    /**
     * Reloads pages after a tap on the state view; without a network only a toast appears and the
     * current state stays.
     */
    private void refreshData() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(R.string.zad__mess_no_connection_1);
        } else {
            setScreenState(ScreenStateView.ScreenState.LOADING);

            // A missing campaign cannot load pages, so the LOADING state is replaced at once by
            // NO_DATA.
            if (campaign == null) {
                setScreenState(ScreenStateView.ScreenState.NO_DATA);
            } else {
                loadOwnedPages(campaign.tag);
            }
        }
    }

    /**
     * Fills the campaign header and, for new ads, starts the page load. It casts the host to
     * CreateAdsScreen without checking; another host throws there, and the exception is only
     * logged, so no page load starts.
     */
    private void fillCampaignInfo() {
        try {
            if (campaign == null) {
                return;
            }

            // A host-supplied name locks the field, which also stops the link watcher from
            // overwriting it.
            if (preFilledName != null && preFilledName.trim().length() != 0) {
                adNameInput.setEnabled(false);
                adNameInput.setText(preFilledName);
            }

            Picasso.get().load(campaign.avatar).into(avatarView);
            campaignNameView.setText(campaign.name);
            campaignDescView.setText(campaign.desc);

            // In edit mode no pages are loaded here; onReload fills the form from the stored
            // detail when it is invoked.
            if (!((CreateAdsScreen) getActivity()).isEditMode) {
                // Get page info from server
                loadOwnedPages(campaign.tag);
            } else {
                if (!((CreateAdsScreen) getActivity()).isPublished) {
                    // Editing an ad without a selected page
                    ownedPagesPicker.setViewEnable(false);
                }


            }


        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Builds the page and product dialogs from the same listing layout, each with its own search
     * view, list and adapter. They are created once and then shown and dismissed as needed; a
     * failure is only logged and leaves later fields null.
     */
    private void initDialogs() {
        try {
            pageDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();


            View customView = pageDialog.getCustomView();
            pageSearchView = (CustomSearchView) customView.findViewById(R.id.zad__csv_search_view);
            pageSearchView.setHint(R.string.zad__hint_input_page_name);
            pageRecyclerView = (RecyclerView) customView.findViewById(R.id.zad__csv_rv_round_list);
            pageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            pageRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            pageAdapter = new OpiAdapter(getActivity());
            pageRecyclerView.setAdapter(pageAdapter);


            productDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.zad__custom_listing_dialog_layout, false)
                    .build();


            customView = productDialog.getCustomView();
            productSearchView = (CustomSearchView) customView.findViewById(R.id.zad__csv_search_view);
            productSearchView.setHint(R.string.zad__hint_input_product_name);
            productRecyclerView = (RecyclerView) customView.findViewById(R.id.zad__csv_rv_round_list);
            productRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            productRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            productAdapter = new OpiImageAdapter(getActivity());
            productRecyclerView.setAdapter(productAdapter);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Clears any earlier search before showing, so the full page list appears; if the search view
     * is missing, the dialog is not shown.
     */
    private void showPageDialog() {
        if (pageDialog == null || pageDialog.isShowing()) {
            return;
        }

        if (pageSearchView != null) {
            pageSearchView.clearText();

            pageDialog.show();
        }
    }

    private void dismissPageDialog() {
        if (pageDialog == null || !pageDialog.isShowing()) {
            return;
        }

        pageDialog.dismiss();
    }

    /**
     * Unlike the page dialog, this keeps any earlier search text.
     */
    private void showProductDialog() {
        if (productDialog == null || productDialog.isShowing()) {
            return;
        }
        productDialog.show();
    }

    private void dismissProductDialog() {
        if (productDialog == null || !productDialog.isShowing()) {
            return;
        }

        productDialog.dismiss();
    }

    /**
     * The host must implement FragmentNavigator, or the cast throws. A CreateAdsScreen host also
     * receives this fragment as its paging listener and provides the prefilled name and the
     * campaign id.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        navigator = (FragmentNavigator) context;

        if (getActivity() instanceof CreateAdsScreen) {
            ((CreateAdsScreen) context).pagingListener = this;

            preFilledName = ((CreateAdsScreen) getActivity()).adName;
            campaignId = ((CreateAdsScreen) getActivity()).campaignId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            campaign = getArguments().getParcelable("CAMPAIGN_SELECTOR_ITEM");
        }
    }

    /**
     * The view is inflated and set up only once. When the fragment's view is recreated, the kept
     * contentView is detached from its old parent and returned with its state. The setup order
     * matters: the dialogs create the adapters the listeners need, and fillCampaignInfo starts
     * loading only after everything is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.zad__fragment_create_campaign_layout, container, false);

            bindViews();
            initDialogs();
            bindListeners();
            fillCampaignInfo();
        } else if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        return contentView;
    }

    /**
     * Applies the adCreated lock to all four inputs; a failure, for example views not yet bound,
     * is logged.
     */
    private void updateEnabledState() {
        try {
            ownedPagesPicker.setViewEnable(!adCreated);
            productPicker.setViewEnable(!adCreated);
            websiteInput.setEnabled(!adCreated);
            adNameInput.setEnabled(!adCreated);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Reapplies a restored lock. The views exist by now because onCreateView runs before
     * onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            adCreated = savedInstanceState.getBoolean("IS_AD_CREATED", false);
            updateEnabledState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("IS_AD_CREATED", adCreated);
        }
    }

    /**
     * Validates the form for the campaign tag and returns a JSON string for the host, or null
     * after a toast that explains the problem; the first guard and the null-name check return null
     * with only a log line.
     */
    public String getCampaignData() {

        JSONObject jsonObject = null;
        try {
            if (campaign == null || adNameInput == null || websiteInput == null) {
                Logger.d(TAG, "getCampaignData");
                return null;
            }

            // Reads as oa missing, or oa required with no page chosen. An optional oa lets a null
            // page through, and the JSON then uses a blank PageEntity's pageId.
            if (campaign.oa == null || campaign.oa.required && selectedPage == null) {
                ToastUtils.show(R.string.zad__tv_no_page);
                return null;
            }

            String targetUrl = "";
            String adName = "";
            long productId = -1;

            switch (campaign.tag) {
                case "zads_website": {
                    targetUrl = websiteInput.getText().toString().trim();
                    adName = adNameInput.getText().toString().trim();


                    if (targetUrl == null || targetUrl.trim().length() == 0) {
                        ToastUtils.show(R.string.zad__mess_input_link_not_empty);
                        return null;
                    }

                    if (!URLUtil.isHttpUrl(targetUrl) && !URLUtil.isHttpsUrl(targetUrl)) {
                        ToastUtils.show(R.string.zad__mess_input_link_invalid);
                        return null;
                    }

                    if (targetUrl.startsWith("http://") && targetUrl.trim().length() < 8 || targetUrl.startsWith("https://") && targetUrl.trim().length() < 9) {
                        ToastUtils.show(R.string.zad__mess_input_link_invalid);
                        return null;
                    }

                    // Validate title length
                    int titleLength = adName.length();
                    // The length must lie between min and max inclusive; for example, with min 5
                    // and max 30, "Shop" (4 characters) is rejected. After that, a name that fully
                    // matches campaign.title.regular is also rejected.
                    if (titleLength < campaign.title.min || titleLength > campaign.title.max) {
                        ToastUtils.show(String.format(getString(R.string.zad__title_validation_format), campaign.title.min));
                        return null;
                    }

                    // Validate title with rule in campaign selector
                    if (Pattern.compile(campaign.title.regular).matcher(adName).matches()) {
                        ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), campaign.title.regular));
                        return null;
                    }
                    break;
                }
                // No link or product applies here: targetUrl stays empty and productId stays -1,
                // and this error message includes both length bounds.
                case "zads_zoa": {
                    adName = adNameInput.getText().toString().trim();
                    productId = -1;

                    // Validate title length
                    int titleLength = adName.length();
                    if (titleLength < campaign.title.min || titleLength > campaign.title.max) {
                        ToastUtils.show(String.format(getString(R.string.zad__title_validation_format_1), campaign.title.min, campaign.title.max));
                        return null;
                    }

                    // Validate title with rule in campaign selector
                    if (Pattern.compile(campaign.title.regular).matcher(adName).matches()) {
                        ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), campaign.title.regular));
                        return null;
                    }
                    break;
                }
                case "zads_product":
                case "zads_offer":
                    // Proceeds when product rules exist and either a product is chosen or choosing
                    // one is optional. targetUrl is then the product's view URL or empty, and
                    // productId is its id or -1.
                    if (campaign.product != null && (selectedProduct != null || !campaign.product.require)) {
                        adName = adNameInput.getText().toString().trim();
                        targetUrl = selectedProduct != null ? selectedProduct.viewUrl : "";

                        if (adName == null) {
                            Logger.d(TAG, "Ad name is null");
                            return null;
                        }


                        // Validate title length
                        int titleLength = adName.length();
                        if (titleLength < campaign.title.min || titleLength > campaign.title.max) {
                            ToastUtils.show(String.format(getString(R.string.zad__title_validation_format), campaign.title.min));
                            return null;
                        }

                        // Validate title with rule in campaign selector
                        if (Pattern.compile(campaign.title.regular).matcher(adName).matches()) {
                            ToastUtils.show(String.format(getString(R.string.zad__title_regex_validation_format), campaign.title.regular));
                            return null;
                        }

                        productId = selectedProduct != null ? selectedProduct.id : -1;
                    } else {
                        ToastUtils.show(R.string.zad__tv_no_product);
                        return null;
                    }
                    break;
                // Other tags skip every check and send an empty name and an empty link.
                default:
                    break;
            }


            // The id "0" and adtype "-1" are sent as fixed strings, and campaignType carries the
            // campaign's id rather than its tag.
            jsonObject = new JSONObject();
            jsonObject.put("id", "0");
            jsonObject.put("name", adName);

            jsonObject.put("campaignType", campaign.id);
            jsonObject.put("pageId", (selectedPage != null ? selectedPage : new PageEntity()).pageId);
            jsonObject.put("productId", productId);
            jsonObject.put("targetUrl", targetUrl);

            jsonObject.put("adtype", "-1");

            // A blank or null campaignId is sent as "-1".
            jsonObject.put("campaignId", campaignId != null && campaignId.trim().length() != 0 ? campaignId : "-1");
            return jsonObject.toString();
        } catch (Exception e) {
            // Errors while building the JSON are logged, and the method falls through to return
            // null.
            Logger.e(TAG, e);
        }
        return null;
    }

    /**
     * Builds the data twice, once as a check and once for the value passed to navigator.onResult;
     * a failed check shows its toast once and goes no further.
     */
    @Override
    public void onNextPage() {
        if (navigator == null) {
            return;
        }
        if (getCampaignData() != null) {
            navigator.onResult(this, getCampaignData());
        }
    }

    /**
     * Marks the ad as created and locks the form.
     */
    @Override
    public void onPrevPage() {
        adCreated = true;
        updateEnabledState();
    }

    /**
     * Returns while any input view is still unbound. Otherwise it locks the form and refills it
     * from the host's stored campaign detail; a published ad reloads that page's products to match
     * the stored product, and an unpublished one reloads the pages.
     */
    @Override
    public void onReload() {
        if (ownedPagesPicker == null || productPicker == null || adNameInput == null || websiteInput == null) {
            return;
        }

        adCreated = true;
        ownedPagesPicker.setViewEnable(!adCreated);
        productPicker.setViewEnable(!adCreated);
        websiteInput.setEnabled(!adCreated);
        adNameInput.setEnabled(!adCreated);

        if (getActivity() instanceof CreateAdsScreen) {
            CampaignDetail data = ((CreateAdsScreen) getActivity()).campaignDetail;
            if (data == null) {
                return;
            }

            ownedPagesPicker.setText(data.ad.pageName);
            productPicker.setText(data.ad.productName);
            adNameInput.setText(data.ad.adName);
            if (((CreateAdsScreen) getActivity()).isPublished) {
                // Uses the stored page id, so the edit-mode product branch can match the stored
                // product id.
                loadProducts(String.valueOf(data.ad.zaloPageId));
            } else {
                loadOwnedPages(campaign.tag);
            }
        }
    }
}
