/*
 * Shows a paged list of the user's notifications, fetching each page from NotificationRepository
 * on a background AsyncTask and switching the screen between loading, refreshing, list, empty and
 * no-connection states through setViewState. Loading starts at page 0 on create and on each new
 * intent. Pull-to-refresh and the state view's retry clear the repository cache and start again at
 * page 0, while the adapter's load-more callback advances the page and appends results. Tapping a
 * supported notification marks it read when needed, fetches its campaign detail and opens a
 * matching screen. While the screen is resumed, a receiver inserts pushed notifications at the top
 * of the list.
 */
package com.ralravel.zaloads.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.NotificationAdapter;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.entity.NotificationEntity;
import com.ralravel.zaloads.listener.ActionListener;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.notification.NotificationRepository;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.util.BroadcastUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NotifyListingScreen extends BaseActivity {
	
	private static final String TAG = NotifyListingScreen.class.getSimpleName();
	
	/**
	 * Last state passed to setViewState; loadData reads it to decide whether to show full-screen
	 * loading and whether to re-fetch the user profile.
	 */
	private ScreenStateView.ScreenState viewState;
	private ScreenStateView stateView 							= null;
	private SwipeRefreshLayout refreshLayout 					= null;
	private RecyclerView recyclerView 							= null;
	
	private NotificationAdapter adapter 						= null;
	
	private MaterialDialog dialog 							= null;
	private MaterialDialog.Builder dialogBuilder 	= null;
	
	/**
	 * Zero-based page index passed to fetchNotifications; loadInitial, refresh and retry reset it
	 * to 0, and only loadMore increments it.
	 */
	private int page 											= 0;
	/**
	 * Maps a campaign filter id to its filter, read once in initViews; openDetail looks up the
	 * campaign's filterId here, and a null map means no detail screen opens.
	 */
	private HashMap<Integer, FilterEntity> filters 				= null;
	/**
	 * Kept from onCreateOptionsMenu so state changes and the receiver can toggle visibility
	 * without rebuilding the menu; null until the menu is created.
	 */
	private MenuItem allDoneItem 								= null;
	/**
	 * Pairs each onResume registration with one onPause unregistration, so the receiver is never
	 * registered twice or unregistered when absent.
	 */
	private boolean receiverRegistered 							= false;
	private NotifyReceiver receiver								= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.zad__mn_notification);
		this.addChildLayout(R.layout.zad__activity_notification);
		this.initViews();
		this.setListeners();
		this.loadInitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the menu so the mark-all item follows the current unread flag after returning
		// from another screen.
		this.invalidateOptionsMenu();
		
		if (!this.receiverRegistered) {
			if (this.receiver == null) {
				this.receiver = new NotifyReceiver();
			}
			
			// Registered only while resumed, so broadcasts sent while the screen is paused do not
			// reach it.
			this.registerReceiver(this.receiver, new IntentFilter("com.ralravel.zaloads.FORCE_UPDATE_NOTIFICATION_LIST"));
			this.receiverRegistered = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.receiverRegistered) {
			this.unregisterReceiver(this.receiver);
			// Dropped so the next onResume builds a fresh receiver.
			this.receiver = null;
			this.receiverRegistered = false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		try {
			// Reloads from the first page; any exception is logged instead of propagating out of
			// onNewIntent.
			this.loadInitial();
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.zad__all_done_menu, menu);
		
		this.allDoneItem = menu.findItem(R.id.zad__mn_all_done);
		
		Logger.d(TAG, "Has notification " + UserProfileManager.getInstance().hasUnreadNotifications());
		
		if (this.allDoneItem != null) {
			// Visible only when the profile reports unread notifications; each load and mark ends
			// with invalidateOptionsMenu so this check runs again.
			this.allDoneItem.setVisible(UserProfileManager.getInstance().hasUnreadNotifications());
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.zad__mn_all_done) {
			this.showMarkAllDialog();
		}
		
		// Every item, including mark-all, still goes on to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	private void setViewState(ScreenStateView.ScreenState viewState) {
		
		this.viewState = viewState;
		
		// LOADING hides the list behind the state view's spinner. GET_FINISH shows the list with
		// swipe enabled. REFRESH_DATA shows the list with its spinner on and swipe disabled, so a
		// second pull cannot start. NO_DATA and NO_CONNECTION hide the list and show the state
		// view, whose click retries.
		switch (viewState) {
			case LOADING:
				if (this.allDoneItem != null) {
					// Hidden during full-screen loading; it returns when onPostExecute invalidates
					// the menu.
					this.allDoneItem.setVisible(false);
				}
				
				this.refreshLayout.setVisibility(SwipeRefreshLayout.GONE);
				this.stateView.setViewState(ScreenStateView.ScreenState.LOADING);
				break;
			case GET_FINISH:
				refreshLayout.setVisibility(SwipeRefreshLayout.VISIBLE);
				refreshLayout.setEnabled(true);
				refreshLayout.setRefreshing(false);
				
				stateView.setVisibility(View.GONE);
				stateView.setViewState(ScreenStateView.ScreenState.GET_FINISH);
				break;
			case REFRESH_DATA:
				refreshLayout.setVisibility(SwipeRefreshLayout.VISIBLE);
				refreshLayout.setEnabled(false);
				refreshLayout.setRefreshing(true);
				
				stateView.setVisibility(View.GONE);
				stateView.setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
				break;
			case NO_DATA:
				refreshLayout.setVisibility(SwipeRefreshLayout.GONE);
				refreshLayout.setRefreshing(false);
				
				stateView.setVisibility(View.VISIBLE);
				stateView.setViewState(ScreenStateView.ScreenState.NO_DATA);
				break;
			case NO_CONNECTION:
				refreshLayout.setVisibility(SwipeRefreshLayout.GONE);
				refreshLayout.setRefreshing(false);
				
				stateView.setVisibility(View.VISIBLE);
				stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
				break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Sends FORCE_DOWNLOAD_PROFILE each time the screen finishes, as openDetail also does
		// before leaving for a detail screen.
		this.sendForceDownloadBroadcast();
	}
	
	private void initViews() {
		// Must be read before any tap is handled, because openDetail depends on it.
		this.filters 		= ConfigManager.getInstance().getDefineStatusMap();
		
		this.stateView 		= (ScreenStateView) findViewById(R.id.zad__na_screen_state_view);
		this.refreshLayout 	= (SwipeRefreshLayout) findViewById(R.id.zad__na_swipe_refresh_layout);
		this.refreshLayout.setColorSchemeResources(R.color.zad__colorPrimary);
		
		this.recyclerView 		= (RecyclerView) findViewById(R.id.zad__na_rv_data_list);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		this.adapter = new NotificationAdapter(this, this.recyclerView);
		this.recyclerView.setAdapter(this.adapter);
	}
	
	private void setListeners() {
		this.stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
			
			@Override
			public void onStateViewClick(View v) {
				// Unlike refresh, retry keeps the adapter's items and shows the full-screen
				// LOADING state instead of the pull spinner.
				page = 0;
				NotificationRepository.getInstance().clearCache();
				
				setViewState(ScreenStateView.ScreenState.LOADING);
				loadData();
			}
		});
		
		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		
		this.adapter.setOnLoadMoreListener(new ActionListener() {
			
			@Override
			public void onActionPerformed() {
				loadMore();
			}
		});
		
		this.adapter.setOnItemClickListener(new ValueChangedListener() {
			
			@Override
			public void onValueChanged(int position, Object value) {
				// Only NotificationEntity values go on to be handled.
				if (value == null || !(value instanceof NotificationEntity)) return;
				
				NotificationEntity notification = (NotificationEntity) value;
				
				if (notification != null) {
					// Listed types go through markAsRead, and any other type shows the unsupported
					// dialog. The server is asked to mark the item only when received is 0;
					// otherwise only the campaign detail is fetched.
					switch (notification.type) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 17:
							markAsRead(notification, notification.received == 0);
							break;
						default:
							showUnsupportedDialog();
							break;
					}
				}
			}
		});
	}
	
	/**
	 * Unlike refresh, keeps the repository cache and the adapter's current items; onPreExecute
	 * switches to LOADING unless a refresh is running.
	 */
	private void loadInitial() {
		this.page = 0;
		this.loadData();
	}
	
	private void refresh() {
		if (this.adapter != null) {
			// Items are cleared first so the reloaded page 0 replaces the list instead of being
			// appended to it.
			this.adapter.clearNotifications();
		}
		
		this.page = 0;
		NotificationRepository.getInstance().clearCache();
		
		setViewState(ScreenStateView.ScreenState.REFRESH_DATA);
		loadData();
	}
	
	private void loadMore() {
		// The GET_FINISH guard ignores load-more requests while the screen is loading, refreshing,
		// empty or offline.
		if (this.adapter != null && this.stateView.getCurrentState() == ScreenStateView.ScreenState.GET_FINISH) {
			this.page++;
			
			this.adapter.addLoadingItem();
			// The insert notification is posted instead of called directly, so it runs outside the
			// current scroll or layout pass.
			this.recyclerView.post(new Runnable() {
				
				@Override
				public void run() {
					adapter.notifyItemInserted(adapter.getItemCount() - 1);
				}
			});
			
			this.loadData();
		}
	}
	
	private void loadData() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			// The task reads the page and viewState fields when it runs, not when it is created,
			// and runs on the thread pool, so more than one load can be in flight.
			new AsyncTask<Void, Void, ArrayList<NotificationEntity>>() {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// Full-screen loading is skipped when a load-more placeholder is active or the
					// pull spinner is already showing.
					if (!adapter.isLoading() && viewState != ScreenStateView.ScreenState.REFRESH_DATA) {
						setViewState(ScreenStateView.ScreenState.LOADING);
					}
				}
				
				@Override
				protected ArrayList<NotificationEntity> doInBackground(Void... params) {
					ArrayList<NotificationEntity> result = null;
					
					try {
						result = NotificationRepository.getInstance().fetchNotifications(page);
						
						if (viewState == ScreenStateView.ScreenState.REFRESH_DATA) {
							// The profile is re-fetched only during a pull refresh, including the
							// one after mark-all, so the unread flag is current when the menu is
							// rebuilt.
							UserProfileManager.getInstance().fetchUserProfile(true);
						}
					} catch (Exception e) {
						// On failure the result stays null, which onPostExecute treats like an
						// empty page.
						Logger.e(TAG, "doInBackground", e);
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(ArrayList<NotificationEntity> notifications) {
					super.onPostExecute(notifications);
					
					try {
						// An empty or failed page during load-more removes the placeholder and
						// stops paging; otherwise the screen shows NO_DATA.
						if (notifications == null || notifications.size() == 0) {
							if (adapter.isLoading()) {
								adapter.removeLoadingItem();
								adapter.setHasMore(false);
							} else {
								setViewState(ScreenStateView.ScreenState.NO_DATA);
							}
						} else {
							if (adapter != null && adapter.isLoading()) {
								adapter.removeLoadingItem();
								adapter.appendNotifications(notifications);
							} else {
								adapter.setNotifications(notifications);
							}
							
							// A page with fewer than 20 rows is taken as the last one. For
							// example, 7 rows ends paging, while exactly 20 allows one more
							// request; if that request returns nothing, the empty branch above
							// handles it.
							if (notifications != null && notifications.size() < 20) {
								adapter.setHasMore(false);
							} else {
								adapter.setHasMore(true);
							}
							
							setViewState(ScreenStateView.ScreenState.GET_FINISH);
						}
					} catch (Exception e) {
						Logger.e(TAG, e);
						setViewState(ScreenStateView.ScreenState.NO_DATA);
					}
					
					invalidateOptionsMenu();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
		}
	}
	
	private void showMarkAllDialog() {
		// Prevents a second mark-all dialog from stacking on one that is already open.
		if (this.dialog != null && this.dialog.isShowing()) return;
		
		this.dialogBuilder = new MaterialDialog.Builder(this);
		this.dialogBuilder.title(R.string.zad__dl_info)
			.content(R.string.zad__dc_mark_all_as_read)
			.positiveText(R.string.zad__btn_ok)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction which) {
					markAllAsRead();
				}
			})
			.negativeText(R.string.zad__btn_cancel);
		
		this.dialog = this.dialogBuilder.build();
		this.dialog.show();
	}
	
	private void markAllAsRead() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean result = null;
					
					try {
						result = NotificationRepository.getInstance().markAllAsRead();
					} catch (Exception e) {
						Logger.e(TAG, "doInBackground", e);
					}
					
					// The Boolean is not checked; onPostExecute refreshes whether marking returned
					// true, false or threw.
					return result;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					
					try {
						// The refresh reloads page 0 in REFRESH_DATA state, which also re-fetches
						// the profile that the menu reads.
						refresh();
					} catch (Exception e) {
						Logger.e(TAG, e);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ToastUtils.showToast(R.string.zad__mess_no_connection_1);
		}
	}
	
	private void markAsRead(final NotificationEntity notification, final boolean markOnServer) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			new AsyncTask<String, Void, CampaignDetailEntity>() {
				
				@Override
				protected CampaignDetailEntity doInBackground(String... params) {
					CampaignDetailEntity result = null;
					
					try {
						if (markOnServer) {
							boolean marked = NotificationRepository.getInstance().markAsRead(String.valueOf(notification.messageId));
							// The profile is re-fetched whatever the mark returned. The campaign
							// detail is fetched only when the mark succeeded, so a failed mark
							// leaves result null and no detail opens.
							UserProfileManager.getInstance().fetchUserProfile(true);
							
							if (marked) {
								result =  CampaignManager.getInstance().getCampaignDetail(String.valueOf(notification.campaignId));
							}
						} else {
							result =  CampaignManager.getInstance().getCampaignDetail(String.valueOf(notification.campaignId));
						}
					} catch (Exception e) {
						Logger.e(TAG, "doInBackground", e);
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(CampaignDetailEntity result) {
					super.onPostExecute(result);
					
					try {
						if (adapter != null) {
							// The local item is marked read even when the server call failed or
							// was skipped.
							adapter.markAsRead(notification.messageId);
						}
						
						if (result != null) {
							openDetail(notification, result);
						} else {
							Logger.d(TAG, "Mark notify as read error " + notification.body);
						}
						
						// Type 17 also opens the link preview with the notification's link, after
						// the detail screen if one was started.
						if (notification.type == 17) {
							Intent intent = new Intent(NotifyListingScreen.this, ZaloAdsLinkPreviewScreen.class);
							intent.putExtra("PREVIEW_LINK_DATA", notification.link);
							intent.putExtra("SOURCE_NAME", "NOTIFY_LISTING_SCREEN");
							startActivity(intent);
						}
						
						invalidateOptionsMenu();
					} catch (Exception e) {
						Logger.e(TAG, e);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(notification.messageId));
		} else {
			ToastUtils.showToast(R.string.zad__mess_no_connection_1);
		}
	}
	
	private void openDetail(NotificationEntity notification, CampaignDetailEntity campaignDetail) {
		// The intent stays null, and nothing opens, when filters are missing, the filter id is
		// unknown, campaignId is 0 or the tag matches no case.
		Intent intent = null;
		
		if (this.filters != null) {
			FilterEntity filter = this.filters.get(campaignDetail.campaign.filterId);
			
			if (filter != null) {
				// With both ad and campaign ids nonzero, the ad details web page opens. With only
				// a campaign id, the filter tag picks the screen.
				if (notification.adId != 0 && notification.campaignId != 0) {
					// open ad detail web page
					intent = new Intent(NotifyListingScreen.this, WapActivity.class);
					intent.putExtra("PAGE_TITLE", getString(R.string.zad__pt_ads_detail));
					intent.putExtra("SOURCE_NAME", "https://ads.example/WebClient/Ad/Details/" + notification.adId
						+ "#inapp");
				} else if (notification.campaignId != 0) {
					// open campaign detail/top ad
					switch (filter.tag) {
						case "zads_standard":
							intent = new Intent(NotifyListingScreen.this, CampaignDetailScreen.class);
							intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
							break;
						case "zads_offer":
							intent = new Intent(NotifyListingScreen.this, CampaignDetailScreen.class);
							intent.putExtra("AD_TYPE", AdConstants.AdType.OFFER);
							break;
						case "zads_topcate":
							intent = new Intent(NotifyListingScreen.this, TopAdListingScreen.class);
							break;
						default:break;
					}
					
					if (intent != null) {
						intent.putExtra("CAMPAIGN_ID", String.valueOf(notification.campaignId));
					}
				}
			}
		}
		
		if (intent != null) {
			// The profile-download broadcast goes out before leaving for the detail screen.
			this.sendForceDownloadBroadcast();
			this.startActivity(intent);
		}
	}
	
	private void showUnsupportedDialog() {
		new MaterialDialog.Builder(this)
			.title(R.string.zad__dl_info)
			.content(R.string.zad__dc_notification_type_not_support)
			.positiveText(R.string.zad__btn_close)
			.show();
	}
	
	private void sendForceDownloadBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.ralravel.zaloads.FORCE_DOWNLOAD_PROFILE");
		BroadcastUtils.sendBroadcastFromApp(intent);
	}
	
	private class NotifyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.getAction().equals("com.ralravel.zaloads.FORCE_UPDATE_NOTIFICATION_LIST")) return;
			
			NotificationEntity notification = (NotificationEntity) intent.getParcelableExtra("NOTIFICATION_OBJ");
			
			if (notification != null && adapter != null && recyclerView != null) {
				// The item is added to the adapter at once; the insert notification and the scroll
				// to the top are posted together.
				adapter.addNotificationAtTop(notification);
				
				recyclerView.post(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyItemInserted(0);
						recyclerView.scrollToPosition(0);
						
						// Shows the mark-all item directly if it is hidden; otherwise the menu is
						// rebuilt from the profile's unread flag.
						if (allDoneItem != null && !allDoneItem.isVisible()) {
							allDoneItem.setVisible(true);
						} else {
							invalidateOptionsMenu();
						}
					}
				});
				
				// Switches to GET_FINISH even from NO_DATA, so the first pushed notification
				// replaces the empty screen.
				setViewState(ScreenStateView.ScreenState.GET_FINISH);
			}
		}
	}
}
