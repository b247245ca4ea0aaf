/*
 * Gates app entry: it logs in, loads the profile and configuration, and then routes the user.
 * onCreate reads AD_ID and CAMPAIGN_ID and binds views in onRetry, attaches listeners, then calls
 * initDialogs, which starts loginWithZaloSdk only when a network is present. A successful login
 * runs loadConfigAsync in the background. Its main-thread step then calls openCampaign when either
 * id was given, or otherwise shows the update dialog or calls navigateAfterLoad to choose the
 * listing or contract screen. Failures end in showState, whose NO_CONNECTION and NO_DATA states
 * offer retry (and, for NO_DATA, logout). The canExit field it sets decides whether back works.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralravel.zalo.zalosdk.oauth.i;
import com.ralravel.zalo.zalosdk.oauth.k;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.constants.AdConstants;
import com.ralravel.zaloads.constants.ListState;
import com.ralravel.zaloads.entity.AppUpdateEntity;
import com.ralravel.zaloads.entity.CampaignDetailEntity;
import com.ralravel.zaloads.entity.FilterEntity;
import com.ralravel.zaloads.feature.FeatureCheck;
import com.ralravel.zaloads.ads.cache.AdDataManager;
import com.ralravel.zaloads.campaign.CampaignManager;
import com.ralravel.zaloads.cache3.ConfigManager;
import com.ralravel.zaloads.devicetoken.DeviceTokenManager;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.AppInfo;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.ui.baseui.BaseActivity;

import java.util.HashMap;

public class LoadingScreen extends BaseActivity {	
	public final static String logTag = LoadingScreen.class.getSimpleName();	
	/**
	 * False while loading, so onBackPressed ignores back. It is set by showState, and to true by
	 * goToLogin when starting the login screen fails.
	 */
	private boolean canExit = false;
	
	// UI components
	private TextView statusText = null;
	/**
	 * Hidden while loading; shown in NO_CONNECTION and NO_DATA. The retry button reruns
	 * initDialogs.
	 */
	private TextView retryButton = null;
	private TextView logoutButton = null;
	
	// param
	private long adId = -1;
	/**
	 * Both ids stay -1 when absent; loadConfigAsync sends the flow to openCampaign when either
	 * differs from -1.
	 */
	private long campaignId = -1;
	
	/**
	 * Runs once from onCreate; without extras, both ids keep -1 and the normal route is taken.
	 */
	private void onRetry() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.adId = bundle.getLong("AD_ID", -1);
			// A missing CAMPAIGN_ID reads as -1, like AD_ID. openCampaign treats 0 as
			// having no campaign.
			this.campaignId = bundle.getLong("CAMPAIGN_ID", -1);
		}
		
		this.statusText = (TextView) this.findViewById(R.id.zad__ls_tv_status);
		this.retryButton = (TextView) this.findViewById(R.id.zad__ls_btn_retry);
		this.logoutButton = (TextView) this.findViewById(R.id.zad__ls_btn_log_out);
	}
	
	/**
	 * Needs a network. The campaign detail is fetched in the background using the id as a string.
	 * On the main thread, its filterId is looked up in the configured status map, and a missing
	 * detail, map or filter each ends in NO_DATA. Example: adId -1, campaignId 12 with tag
	 * zads_offer opens CampaignDetailScreen with AD_TYPE OFFER and CAMPAIGN_ID "12".
	 */
	private void openCampaign(final AppUpdateEntity updateEntity) {
		// Without a network a toast is shown and the no-connection state is set.
		if (NetworkUtils.isNetworkAvailable(this)) {
			// Prepare loader
			AsyncTask<String, String, CampaignDetailEntity> loader = new AsyncTask<String, String, CampaignDetailEntity>() {
				@Override
				protected CampaignDetailEntity doInBackground(String... params) {
					// Stays null when the call throws, which onPostExecute turns into NO_DATA.
					CampaignDetailEntity campaignDetailEntity = null;
					try {
						// Call API
						campaignDetailEntity =
								CampaignManager.getInstance().getCampaignDetail(String.valueOf(LoadingScreen.this.campaignId));
					} catch (Exception e) {
						Logger.error(logTag, "doInBackground", e);
					}

					// return
					return campaignDetailEntity;
				}
				
				@Override
				protected void onPostExecute(CampaignDetailEntity result) {
					super.onPostExecute(result);
					
					try {
						if (result != null) {
							HashMap<Integer, FilterEntity> definedStatusMap = ConfigManager.getInstance().getDefineStatusMap();
							if (definedStatusMap != null) {
								// The filter must be found even when the ad detail page will be
								// opened, since both branches sit inside this check.
								FilterEntity filter = definedStatusMap.get(result.campaign.filterId);
								if (filter != null) {
									Intent intent = null;
									// A positive ad id with a nonzero campaign id opens the ad's web
									// detail page. Otherwise a nonzero campaign id picks a screen
									// from the campaign type's filter tag.
									if (LoadingScreen.this.adId > 0 && LoadingScreen.this.campaignId != 0) {
										intent = new Intent(LoadingScreen.this, WapActivity.class);
										intent.putExtra("PAGE_TITLE", LoadingScreen.this.getString(R.string.zad__pt_ads_detail));
										intent.putExtra("SOURCE_NAME",
												"https://ads.example/WebClient/Ad/Details/" + LoadingScreen.this.adId + "#inapp");
									} else if (LoadingScreen.this.campaignId != 0) {
										// prepare data
										switch (filter.tag) {
											// Tags other than these three leave intent null, and
											// the null check below then shows NO_DATA.
											// zads_topcate opens its screen without an AD_TYPE
											// extra.
											case "zads_standard":
												intent = new Intent(LoadingScreen.this, CampaignDetailScreen.class);
												intent.putExtra("AD_TYPE", AdConstants.AdType.STANDARD);
												break;
											case "zads_topcate":
												intent = new Intent(LoadingScreen.this, TopAdListingScreen.class);
												break;
											case "zads_offer":
												intent = new Intent(LoadingScreen.this, CampaignDetailScreen.class);
												intent.putExtra("AD_TYPE", AdConstants.AdType.OFFER);
												break;
										}
										
										if (intent != null) {
											intent.putExtra("CAMPAIGN_ID", String.valueOf(LoadingScreen.this.campaignId));
										}
									}
									
									// Check null
									if (intent == null) {
										LoadingScreen.this.showState(ListState.NO_DATA);
										return;
									}

									// A pending update takes priority: the built intent goes to
									// the dialog as the destination for the skip button, instead
									// of being started here.
									if (LoadingScreen.this.isUpdateRequired(updateEntity)) {
										LoadingScreen.this.showUpdateDialog(updateEntity, intent);
									} else {
										// Navigate to proper screen
										intent.putExtra("START_FROM_NOTIFICATION", true);
										LoadingScreen.this.startActivity(intent);
										LoadingScreen.this.finish();
									}
								} else {
									LoadingScreen.this.showState(ListState.NO_DATA);
								}
							} else {
								LoadingScreen.this.showState(ListState.NO_DATA);
							}
						} else {
							LoadingScreen.this.showState(ListState.NO_DATA);
						}
					} catch (Exception ex) {
						Logger.error(logTag, ex);
						LoadingScreen.this.showState(ListState.NO_DATA);
					}
				}
			};
			
			// execute
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On HONEYCOMB and later the task runs on the thread pool executor; older versions
				// use plain execute.
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				loader.execute(new String[0]);
			}
		} else {
			ToastUtils.show(R.string.zad__mess_no_connection_1);
			this.showState(ListState.NO_CONNECTION);
		}
	}
	
	/**
	 * cancelable(false) means only the two buttons close the dialog. With force set, the negative
	 * button reads exit and only finishes. A null entity shows NO_DATA instead.
	 */
	private void showUpdateDialog(final AppUpdateEntity updateEntity, final Intent pendingIntent) {
		try {
			if (updateEntity != null) {
				String updateMessage = updateEntity.message;
				String cancelText = updateEntity.force ? this.getString(R.string.zad__btn_exit) : this.getString(R.string.zad__btn_skip);

				// Show dialog
				new MaterialDialog.Builder(this)
				.title(R.string.zad__dl_update)
				.content(updateMessage)
				.positiveText(R.string.zad__btn_update)
				.negativeText(cancelText)
				.cancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Opens the store for packageName and finishes, whether or not the update
						// is forced.
						AppInfo.openStore(LoadingScreen.this, updateEntity.packageName);

						// Finish
						LoadingScreen.this.finish();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// pendingIntent is null when the call comes from loadConfigAsync, so
						// skipping then falls back to CampaignListingScreen.
						if (!updateEntity.force) {
							if (pendingIntent != null) {
								pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								LoadingScreen.this.startActivity(pendingIntent);
							} else {
								Intent intent = new Intent(LoadingScreen.this, CampaignListingScreen.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								LoadingScreen.this.startActivity(intent);
							}
							
							// isUpdateRequired returns false for any version for which
							// isCacheFlagSet holds, which is how a skipped version is suppressed.
							ConfigManager.getInstance().markFlagSet(updateEntity.nextVersion);
						}
						LoadingScreen.this.finish();
					}
				})
				.build()
				.show();
			} else {
				LoadingScreen.this.showState(ListState.NO_DATA);
			}
		} catch (Exception ex) {
			Logger.error(logTag, ex);
		}
	}
	
	/**
	 * GET_DATA hides both buttons and blocks back. NO_CONNECTION offers retry only, NO_DATA offers
	 * retry and logout, and both allow back. Any other state leaves the UI unchanged.
	 */
	private void showState(ListState listState) {
		switch (listState) {
		case GET_DATA:
			this.retryButton.setVisibility(View.GONE);
			this.logoutButton.setVisibility(View.GONE);
			
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(R.string.zad__mess_initialization_data);
			
			this.canExit = false;
			break;
			
		case NO_CONNECTION:
			this.retryButton.setVisibility(View.VISIBLE);
			this.logoutButton.setVisibility(View.GONE);
			
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(R.string.zad__mess_no_connection);
			
			this.canExit = true;
			break;
			
		case NO_DATA:
			this.retryButton.setVisibility(View.VISIBLE);
			this.logoutButton.setVisibility(View.VISIBLE);
			
			this.statusText.setVisibility(View.VISIBLE);
			this.statusText.setText(R.string.zad__mess_unknown_error);
			
			this.canExit = true;
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Entry point for both onCreate and the retry button, so a retry restarts the whole flow from
	 * the login step.
	 */
	private void initDialogs() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			this.showState(ListState.GET_DATA);

			loginWithZaloSdk();
		} else {
			this.showState(ListState.NO_CONNECTION);
		}
	}
	
	/**
	 * Returns true only for a non-blank nextVersion that isCacheFlagSet does not report, and that
	 * is numerically newer than the installed version name.
	 */
	private boolean isUpdateRequired(final AppUpdateEntity updateEntity) {		
		try {		
			if (updateEntity != null && updateEntity.nextVersion != null && updateEntity.nextVersion.trim().length() != 0) {
				// Check local flag
				if (!ConfigManager.getInstance().isCacheFlagSet(this, updateEntity.nextVersion)) {
					String currentVersion = AppInfo.getVersionName();
					String nextVersion = updateEntity.nextVersion;
					 
					if (currentVersion != null && currentVersion.trim().length() != 0
							&& nextVersion != null && nextVersion.trim().length() != 0) {
						// Assume that we have only 3 level
						String[] currentVersions = currentVersion.split("\\.");
						String[] nextVersions = nextVersion.split("\\.");

						if (currentVersions != null && currentVersions.length >= 3
								&& nextVersions != null && nextVersions.length >= 3) { 
							// Compares the first three dot-separated parts as integers, and the
							// first difference decides. Example: 1.2.3 against 1.3.0 returns true
							// at index 1, while 1.10.0 against 1.9.5 returns false because 10 > 9.
							// Equal versions fall through to false. Parts beyond the third are
							// ignored. A non-numeric part throws, which is caught and gives false.
							for (int i = 0; i < 3; i++) {
								if (Integer.valueOf(currentVersions[i]) < Integer.valueOf(nextVersions[i])) {
									return true;
								} else if (Integer.valueOf(currentVersions[i]) > Integer.valueOf(nextVersions[i])) {
									return false;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error(logTag, e);
		}
		
		return false;
	}
	
	/**
	 * Logout needs a network: it sends the force-logout broadcast and finishes; offline it only
	 * shows a toast.
	 */
	private void setListeners() {
		this.retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingScreen.this.initDialogs();
			}
		});
		
		this.logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable(LoadingScreen.this)) {
					UserProfileManager.getInstance().sendForceLogOutBroadcast();
					LoadingScreen.this.finish();
				} else {
					ToastUtils.show(R.string.zad__mess_no_connection_1);
				}
			}
		});
	}
	
	/**
	 * If starting the login screen throws, canExit becomes true so the user is not stuck behind
	 * the loading state.
	 */
	private void goToLogin() {
		try {
			Intent intent = new Intent(this, LoginScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			this.startActivity(intent);
			this.finish();
		} catch (Exception ex) {
			this.canExit = true;
			ex.printStackTrace();
		}
	}
	
	/**
	 * The four checks run in order and stop at the first failure. Any failure or exception leaves
	 * result false, and onPostExecute then shows NO_DATA.
	 */
	private void loadConfigAsync() {
		try {
			AsyncTask<Void, Void, Boolean> asynTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					try {
						// Get user profile
						if (UserProfileManager.getInstance().fetchUserProfile(true) != null
								&& FeatureCheck.isFeatureEnabled()
								// download config
								&& ConfigManager.getInstance().downloadConfig()
								// download building contract config
								&& AdDataManager.getInstance().loadBuilderConfig()) {
							// register device token to enable push notification
							int retryCount = 0;

							// Makes at most 3 attempts. A null or blank token uses up an attempt
							// without calling register. Registration success or failure does not
							// affect result, which is true once the four checks passed.
							while (retryCount < 3) {
								String encounterToken = FirebaseInstanceId.getInstance().e();
								if (encounterToken != null && encounterToken.trim().length() != 0) {
									boolean succeed = DeviceTokenManager.getInstance().registerDeviceToken(encounterToken);
									if (succeed) {
										break;
									}
									Logger.warn(logTag, "Failed send register token #" + retryCount);
								}

								retryCount++;
							}

							// Set result succeed
							result = true;
						}
					} catch (Exception ex) {
						Logger.error(logTag, ex);
					}

					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					try {
						if (result) {
							AppUpdateEntity appUpdateEntity = ConfigManager.getInstance().getUpdateEntity();

							if (appUpdateEntity != null) {
								// -1 is the absent value from onRetry, so a CAMPAIGN_ID of 0 still
								// enters openCampaign, which then ends in NO_DATA.
								if (LoadingScreen.this.adId != -1 || LoadingScreen.this.campaignId != -1) {
									LoadingScreen.this.openCampaign(appUpdateEntity);
								} else {
									if (LoadingScreen.this.isUpdateRequired(appUpdateEntity)) {
										LoadingScreen.this.showUpdateDialog(appUpdateEntity, null);
									} else {
										LoadingScreen.this.navigateAfterLoad();
									}
								}
							} else {
								LoadingScreen.this.showState(ListState.NO_DATA);
							}
						} else {
							LoadingScreen.this.showState(ListState.NO_DATA);
						}
					} catch (Exception ex) {
						Logger.error(logTag, ex);
						LoadingScreen.this.showState(ListState.NO_DATA);
					}
				}
			};
			
			asynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Exception ex) {
			Logger.error(logTag, ex);
			this.showState(ListState.NO_DATA);
		}
	}
	
	/**
	 * checkCanCreateAd true leads to CampaignListingScreen. False or a thrown exception leads to
	 * ConfirmContractScreen. Both paths clear the top and finish.
	 */
	private void navigateAfterLoad() {
		try {
			AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						boolean succeed = ConfigManager.getInstance().checkCanCreateAd();
						return succeed;
					} catch (Exception e) {
						Logger.error(logTag, e);
					}
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					
					try {
						if (result) {
							Intent intent = new Intent(LoadingScreen.this, CampaignListingScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							LoadingScreen.this.startActivity(intent);
							LoadingScreen.this.finish();
						} else {
							Intent intent = new Intent(LoadingScreen.this, ConfirmContractScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							LoadingScreen.this.startActivity(intent);
							LoadingScreen.this.finish();
						}
					} catch (Exception e) {
						Logger.error(logTag, e);
						LoadingScreen.this.showState(ListState.NO_DATA);
					}
				}
			};
			
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Exception ex) {
			Logger.error(logTag, ex);
			this.showState(ListState.NO_DATA);
		}
	}
	
	/**
	 * The callback continues to loadConfigAsync only when login succeeded with error 0. Any other
	 * outcome, or an exception from the call itself, goes to goToLogin.
	 */
	private void loginWithZaloSdk() {
		try {
			k.b.a( new i() {
				@Override
				public void a(boolean loginSucceed, int error, long userId, String oAuthCode) {
					if (loginSucceed && error == 0) {
						LoadingScreen.this.loadConfigAsync();
					} else {
						LoadingScreen.this.goToLogin();
					}
				}
			});
		} catch (Exception ex) {
			LoadingScreen.this.goToLogin();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to k.b.a together with this activity, after the base
		// handling.
		k.b.a(this, requestCode, resultCode, data);		
	}
	
	@Override
	public void onBackPressed() {
		// While canExit is false (during GET_DATA), back presses are dropped.
		if (this.canExit) {
			super.onBackPressed();
		}
	}
	
	/**
	 * onRetry must bind views before setListeners and initDialogs use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.zad__activity_loading);
		
		this.onRetry();
		this.setListeners();
		
		this.initDialogs();
	}
}
