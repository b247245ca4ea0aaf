/*
 * Shows a campaign's custom audiences in a list, lets the user pick one or create a new one, and
 * writes the pick into the campaign's ad targeting. Campaign state is read from the host
 * ComposeAdsScreen each time a 7003 event runs buildLoadingDialog, which fills the adapter and
 * binds the selected audience. Binding a type 1 audience starts a background size estimate, while
 * a type 3 audience shows its stored total at once; both post their result on the EventBus. A 6002
 * event runs submitAudience, which refuses to commit while an estimate is running. Audiences
 * created in CreateNewAudienceScreen come back through onActivityResult and are put at the top of
 * the list and selected.
 */
package com.ralravel.zaloads.targetuser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.LocationTypeAdapter;
import com.ralravel.zaloads.adapter.TargetingAdapter;
import com.ralravel.zaloads.ad.data.AdRepository;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.AudienceEstimateEntity;
import com.ralravel.zaloads.entity.CampaignDetail;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.entity.LocationEntity;
import com.ralravel.zaloads.entity.MediaFolder;
import com.ralravel.zaloads.entity.Tag;
import com.ralravel.zaloads.entity.TypedValue;
import com.ralravel.zaloads.ui.base.EventBusFragment;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.ui.ComposeAdsScreen;
import com.ralravel.zaloads.ui.CreateNewAudienceScreen;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TargetUserFragment extends EventBusFragment {
	public static final String TAG = "a";
	private ScreenStateView stateView = null;
	private SwipeRefreshLayout refreshLayout = null;
	private RecyclerView recyclerView = null;
	private TargetingAdapter audienceAdapter = null;
	private CampaignDetail campaign = null;

	private View loadingView = null;
	private View infoView = null;
	private TextView infoText = null;
	/**
	 * True from an estimate's onPreExecute until its onPostExecute, and submitAudience refuses to
	 * commit while it is set.
	 */
	private boolean estimating = false;
	/**
	 * The audience the fragment treats as current; submitAudience still re-reads the adapter's
	 * selection before committing.
	 */
	private CustomAudienceEntity selectedAudience = null;


	public AdCampaign campaignData = null;
	/**
	 * Set from the host's isPaid in buildLoadingDialog or from a 7000 event, and decides whether
	 * the estimate panel is shown and whether the default targeting keeps its location.
	 */
	public boolean hasOa = true;
	/**
	 * Id of the last audience returned by CreateNewAudienceScreen; when non-zero it overrides the
	 * campaign's saved id as the selection in buildLoadingDialog.
	 */
	private long lastAudienceId = 0;
	/**
	 * Copied from the host's editMode, and only when the ad has no saved customAudienceId does it
	 * add a generated default audience to the list.
	 */
	private boolean needsDefaultAudience = false;


	private RecyclerView audienceListView = null;
	private LocationTypeAdapter targetTypeAdapter = null;
	private MaterialDialog selectDialog;

	private View estimateInfoView = null;

	/**
	 * Stores the audience and shows its size: type 1 starts an estimate, but only under a
	 * ComposeAdsScreen host. Type 3 builds a single MediaFolder from the audience's own targeting,
	 * shows its total and posts 7006. Any other type is only stored.
	 */
	private void bindAudience(CustomAudienceEntity audience) {


		selectedAudience = audience;

		if (selectedAudience == null) {
			return;
		}

		switch (selectedAudience.type) {
			case 1:
				if (getActivity() instanceof ComposeAdsScreen) {
					fetchEstimate(selectedAudience);
				}
				break;
			case 3:
				MediaFolder mediaFolder = new MediaFolder();

				if (selectedAudience != null &&
						selectedAudience.targeting != null) {
					mediaFolder.path = selectedAudience.targeting.path;
					mediaFolder.name = selectedAudience.targeting.name;
					mediaFolder.total = selectedAudience.targeting.total;
					mediaFolder.zaloId = String.valueOf(selectedAudience.targeting.zaloId);

					// Each call replaces earlier folders with this audience's single folder.
					selectedAudience.targeting.targeting.phoneList.clear();
					selectedAudience.targeting.targeting.phoneList.add(mediaFolder);

					infoText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience),
							String.valueOf(selectedAudience.targeting.total)));
					toggleLoading(false);
					// 7006: inform the estimated audience size
					EventBus.getDefault().post(new TypedValue(7006,
							Integer.valueOf(selectedAudience.targeting.total)));
				}
				break;
		}


	}


	/**
	 * NO_DATA and NO_CONNECTION show the state view over a hidden list. GET_FINISH and
	 * REFRESH_DATA show the list and hide the state view, differing only in the spinner. LOADING
	 * hides the list but leaves the state view's visibility as it was.
	 */
	private void showViewState(ScreenStateView.ScreenState state) {
		switch (state) {
			case LOADING:
				refreshLayout.setVisibility(View.GONE);
				refreshLayout.setEnabled(false);
				stateView.setViewState(ScreenStateView.ScreenState.LOADING);
				break;
			case GET_FINISH:
				refreshLayout.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(false);
				stateView.setVisibility(View.GONE);
				stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
				break;
			case REFRESH_DATA:
				refreshLayout.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(true);
				refreshLayout.setEnabled(false);
				stateView.setVisibility(View.GONE);
				stateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
				break;
			case NO_DATA:
				refreshLayout.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(false);
				stateView.setVisibility(View.VISIBLE);
				stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
				break;
			case NO_CONNECTION:
				refreshLayout.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(false);
				stateView.setVisibility(View.VISIBLE);
				stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
				break;
		}
	}

	/**
	 * The spinner and the info text are shown one at a time, never together.
	 */
	private void toggleLoading(boolean show) {
		if (show) {
			loadingView.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.GONE);
		} else {
			infoView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Estimates only type 1 audiences whose nested targeting is present; other types and null
	 * input return without changing the UI. Without a network a toast is shown and no task starts.
	 */
	private void fetchEstimate(CustomAudienceEntity audience) {

		try {
			if (audience != null &&
					audience.type == 1) {
				if (audience.targeting == null ||
						audience.targeting.targeting == null ||
						audience.targeting.targeting == null) {
					return;
				}
				if (NetworkUtils.isNetworkAvailable(getActivity())) {

					// Runs on the thread pool, so two quick selections can run two estimates whose
					// results arrive in any order, the last one to finish setting the text.
					new AsyncTask<Void, Void,
							AudienceEstimateEntity>() {

						@Override
						protected AudienceEstimateEntity doInBackground(Void... params) {

							// A thrown exception is logged and turned into a null result, which
							// onPostExecute shows as an estimate of 0.
							AudienceEstimateEntity audienceEstimateEntity = null;
							try {
								audienceEstimateEntity =
										AdDataManager.getInstance().estimateAudienceByLocation(audience.targeting.targeting,
												campaign.ad.type);

							} catch (Exception e) {
								Logger.error(TAG, "doInBackground", e);
							}
							return audienceEstimateEntity;
						}


						@Override
						protected void onPostExecute(
								AudienceEstimateEntity audienceEstimation) {
							super.onPostExecute(audienceEstimation);

							try {
								// Cleared whether or not an estimate came back, so a failed
								// request does not block submitAudience.
								estimating = false;
								if (audienceEstimation != null) {
									toggleLoading(false);
									infoText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience),
											audienceEstimation.message));
									// 7005: inform the estimate result
									EventBus.getDefault().post(new TypedValue(7005,
											audienceEstimation));
								} else {
									infoText.setText(String.format(getString(R.string.zad__hint_estimate_targeting_audience),
											"0"));
									toggleLoading(false);
								}

							} catch (Exception e) {
								Logger.error(TAG, e);
							}

						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							// The info area is made visible first because toggleLoading only swaps
							// its two children.
							infoView.setVisibility(View.VISIBLE);
							toggleLoading(true);
							estimating = true;

						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);

				} else {
					ToastUtils.show(R.string.zad__mess_no_connection_1);
				}
			} else {
				Logger.debug(TAG, "doGetEstimateTargetingUser: custom audience null");
			}
		} catch (Exception e) {
			Logger.error(TAG, e);
		}
	}


	/**
	 * Must run after contentView is inflated; the list starts in the LOADING state until
	 * buildLoadingDialog fills it.
	 */
	private void initViews() {
		stateView = (ScreenStateView) contentView.findViewById(R.id.zad__tuf_screen_state_view);
		refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.zad__tuf_swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
		refreshLayout.setEnabled(false);

		recyclerView = (RecyclerView) contentView.findViewById(R.id.zad__tuf_rv_data_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

		audienceAdapter = new TargetingAdapter(getActivity());

		recyclerView.setAdapter(audienceAdapter);

		showViewState(ScreenStateView.ScreenState.LOADING);

		estimateInfoView = contentView.findViewById(R.id.zad__tuf_v_estimate_info);

		loadingView = contentView.findViewById(R.id.zad__tuf_v_loading);
		infoView = contentView.findViewById(R.id.zad__tuf_v_info);
		infoText = (TextView) contentView.findViewById(R.id.zad__tuf_tv_info);
	}

	/**
	 * The dialog lists target types through LocationTypeAdapter; choosing a Tag item opens
	 * audience creation.
	 */
	private void initDialog() {
		selectDialog = new MaterialDialog.Builder(getActivity())
				.customView(R.layout.zad__listing_dialog_layout, false)
				.title(R.string.zad__dl_select_target)
				.build();

		audienceListView = (RecyclerView) selectDialog
				.getCustomView()
				.findViewById(R.id.zad__csv_rv_data_list);
		audienceListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		targetTypeAdapter = new LocationTypeAdapter(getActivity());
		audienceListView.setAdapter(targetTypeAdapter);

	}

	private void setListeners() {
		// Retry clears the notification cache and asks the host to reload; the list is rebuilt
		// when buildLoadingDialog runs again.
		stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
			@Override
			public void onStateViewClick(View viewStateView) {
				NotificationRepository.getInstance().clearCache();
				showViewState(ScreenStateView.ScreenState.LOADING);
				requestCampaignData();
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}
		});

		audienceAdapter.setListener(new ValueChangedListener() {
			@Override
			public void onValueChanged(int code, Object data) {

				// Code 0 opens the type dialog, code 1 only stores the pick and estimates it (so
				// type 3 picks get no total here), and any other code goes through bindAudience,
				// which handles both types.
				if (code == 0) {

					showAudienceDialog();

				} else if (code == 1) {
					selectedAudience = (CustomAudienceEntity) data;

					if (selectedAudience == null) {
						return;
					}

					fetchEstimate(selectedAudience);
				} else {
					bindAudience((CustomAudienceEntity) data);
				}
			}
		});

		targetTypeAdapter.setListener(new ValueChangedListener() {
			@Override
			public void onValueChanged(int code, Object obj) {

				// Casts the activity to ComposeAdsScreen, so this requires that host. Starting
				// through the host activity sends the result to its onActivityResult with request
				// code 1009, the code matched in onActivityResult below.
				if (obj instanceof Tag) {
					hideAudienceDialog();

					Intent intent = new Intent(getActivity(), CreateNewAudienceScreen.class);
					intent.putExtra("AD_TYPE", campaign.ad.type);
					intent.putExtra("AD_TAG", ((ComposeAdsScreen) getActivity()).campaignSelector.tag);
					intent.putExtra("HAS_OA", ((ComposeAdsScreen) getActivity()).isPaid);
					intent.putExtra("TARGETING_TYPE", ((Tag) obj).getId());
					getActivity().startActivityForResult(intent, 1009);
				}
			}
		});


	}

	/**
	 * Empties the list and shows the refreshing state, then requestCampaignData switches straight
	 * to LOADING under a ComposeAdsScreen host.
	 */
	private void refreshData() {
		if (audienceAdapter != null) {
			audienceAdapter.clearEntities();
		}

		NotificationRepository.getInstance().clearCache();
		showViewState(ScreenStateView.ScreenState.REFRESH_DATA);
		requestCampaignData();
	}

	private void requestCampaignData() {
		if (getActivity() instanceof ComposeAdsScreen) {
			showViewState(ScreenStateView.ScreenState.LOADING);
			((ComposeAdsScreen) getActivity()).onRetry();
		}
	}

	private void showAudienceDialog() {
		if (selectDialog != null) {
			if (!selectDialog.isShowing()) {
				selectDialog.show();
			}
		}
	}

	private void hideAudienceDialog() {
		if (selectDialog != null) {
			if (selectDialog.isShowing()) {
				selectDialog.dismiss();
			}
		}
	}

	/**
	 * Does nothing unless the host is a ComposeAdsScreen. Campaign, build info, OA flag and edit
	 * mode are re-read from the host on every call, so the latest host state wins.
	 */
	public void buildLoadingDialog() {

		if (getActivity() instanceof ComposeAdsScreen) {
			campaign = ((ComposeAdsScreen) getActivity()).adDetail;
			campaignData = ((ComposeAdsScreen) getActivity()).buildInfo;
			hasOa = ((ComposeAdsScreen) getActivity()).isPaid;
			needsDefaultAudience = ((ComposeAdsScreen) getActivity()).editMode;

			if (hasOa) {
				estimateInfoView.setVisibility(View.VISIBLE);
			} else {
				estimateInfoView.setVisibility(View.GONE);
			}


			if (campaign != null &&
					campaign.viewData.customAudiences != null) {

				// The build info's audience target is forced to type 1 so that binding it starts a
				// location estimate.
				CustomAudienceEntity audienceDefault = campaignData.audienceTarget;
				audienceDefault.type = 1;

				selectedAudience = audienceDefault;


				ArrayList<CustomAudienceEntity> customAudiences =
						AdRepository
								.getInstance()
								.sortCustomAudiences(campaign.viewData.customAudiences, false);

				CustomAudienceEntity defaultAudience = null;
				// With edit mode on and no saved id (0), a generated default audience is added at
				// index 0, ahead of the sorted list.
				if(needsDefaultAudience &&
						campaign.ad.settings.targeting.customAudienceId == 0) {
					defaultAudience = AdRepository
							.getInstance()
							.buildCustomAudience(getActivity(), campaign);

					if(customAudiences != null &&
							defaultAudience != null) {
						customAudiences.add(0, defaultAudience);
					}
				}


				Logger.debug(TAG, "Website has OA " + hasOa);

				audienceAdapter.setData(audienceDefault,
						campaignData,
						customAudiences,
						hasOa);

				// Example: saved id 42 and no new audience selects 42; after creating audience 57,
				// lastAudienceId is 57 and 57 is selected instead.
				if(lastAudienceId != 0) {
					audienceAdapter.selectById(lastAudienceId);
				} else {
					audienceAdapter.selectById(campaign.ad.settings.targeting.customAudienceId);
				}


				selectedAudience = audienceAdapter.getSelectedEntity();

				showViewState(ScreenStateView.ScreenState.GET_FINISH);

				if (getActivity() instanceof ComposeAdsScreen) {

					if(!hasOa) {
						// Without OA the default targeting's location is replaced by an empty
						// LocationEntity before binding, so the estimate runs without the saved
						// location.
						audienceDefault.targeting.targeting.location = new LocationEntity();
					}

					bindAudience(audienceAdapter.getSelectedEntity());



				}
			} else {
				showViewState(ScreenStateView.ScreenState.NO_DATA);
			}
		}
	}

	/**
	 * The toast text follows which panel is visible: the audience estimate message when the
	 * estimate info view shows, the price message otherwise.
	 */
	public void submitAudience() {

		if(estimating) {
			ToastUtils.show(estimateInfoView.getVisibility() == View.VISIBLE ? R.string.zad__mess_estimating_targeting_user :
				R.string.zad__mess_estimating_price);
			return;
		}

		if (selectedAudience == null) {
			ToastUtils.show(R.string.zad__mess_select_audience_targeting);
			return;
		}

		if (campaign == null) {
			return;
		}

		// The adapter's selection is the one committed, even if selectedAudience was set
		// elsewhere.
		selectedAudience = audienceAdapter.getSelectedEntity();

		switch (selectedAudience.type) {
			case 1:
				// Type 1 replaces the whole targeting entity, while type 3 keeps it and swaps in
				// only its phone list. In both cases the customAudienceId below is written onto the
				// ad's targeting entity.
				campaign.ad.settings.targeting = selectedAudience.targeting.targeting;
				break;
			case 3:
				campaign.ad.settings.targeting.phoneList = selectedAudience.targeting.targeting.phoneList;
				break;
		}

		// Runs for every type, including types other than 1 and 3, whose targeting is left
		// untouched.
		campaign.ad.settings.targeting.customAudienceId = selectedAudience.customAudienceId;

		// 6003: audience target submitted
		EventBus.getDefault().post(new TypedValue(6003));
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result of the 1009 request started from the type dialog is handled.
		if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
			try {

				Bundle extras = data.getExtras();
				CustomAudienceEntity audienceEntity = (CustomAudienceEntity) extras.getParcelable("AUDIENCE_DATA");
				// Returned audiences are forced to type 1 so they get a location estimate like
				// other selectable entries.
				audienceEntity.type = 1;
				if (audienceEntity != null) {
					lastAudienceId = audienceEntity.customAudienceId;
					if (campaign != null &&
							campaign.viewData != null &&
							campaign.viewData.customAudiences != null) {
						// Added both to the campaign's list and to the adapter, so a later
						// buildLoadingDialog still shows it, and lastAudienceId keeps it selected
						// there.
						campaign.viewData.customAudiences.add(0, audienceEntity);
						if (audienceAdapter != null) {
							audienceAdapter.insertEntity(audienceEntity);
							fetchEstimate(audienceEntity);
							audienceAdapter.selectById(audienceEntity.customAudienceId);
							selectedAudience = audienceEntity;
						}
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; when reused it is detached from its
		// old parent first, because Android refuses to add a view that already has one. The views,
		// then the dialog, then the listeners are set up in that order, since setListeners uses
		// the views and adapters from both steps.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.zad__fragment_target_user_layout, container, false);

			initViews();
			initDialog();
			setListeners();
		} else if (contentView.getParent() != null) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		return contentView;
	}


	@Subscribe
	public void onMessageEvent(final TypedValue typedValue) {
		try {
			// Any exception, such as a 7000 value that is not a Boolean, is caught and logged, so
			// a bad event leaves the fragment's state unchanged for that event.
			switch (typedValue.code) {
				// campaign data finished loading
				case 7003:
					buildLoadingDialog();
					break;
				// OA availability changed
				case 7000:
					hasOa = (Boolean) typedValue.value;
					break;
				// submit the selected audience target
				case 6002:
					submitAudience();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}
}
