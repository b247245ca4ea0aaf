/*
 * Shows the signed-in account and its contract details, and lets the user edit and save the
 * contract fields. fetchProfile loads a ContractInfo off the main thread, then showProfile fills
 * each read-only TextView and its matching ZadEditText. setScreenState swaps between the
 * ScreenStateView and the SwipeRefreshLayout that holds the profile. The editing flag is shared by
 * the menu callbacks and toggleEditMode, and decides both which set of views is visible and
 * whether the edit or the update menu item shows. saveProfile validates the inputs and hands JSON
 * to updateProfile, which on success clears the manager's cache and fetches again.
 */
package com.ralravel.zaloads.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.ContractInfo;
import com.ralravel.zaloads.entity.AccountInfo;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.NumberFormatUtils;
import com.ralravel.zaloads.util.DateFormatter;
import com.ralravel.zaloads.util.ToastUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.CircleImageView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;
import com.ralravel.zaloads.uicomponent.ZadEditText;

public class UserProfileScreen extends BaseActivity {
	private static final String TAG = UserProfileScreen.class.getSimpleName();

	/**
	 * Shows the loading, no-data and no-connection states; setScreenState always makes it visible
	 * exactly when swipeRefresh is hidden, and the reverse.
	 */
	private ScreenStateView stateView = null;
	private CircleImageView avatar = null;
	private TextView userName = null;
	private TextView balance = null;

	// contract
	private TextView userId = null;
	private TextView contractId = null;
	private TextView shortName = null;
	private TextView companyName = null;
	private TextView email = null;
	private TextView phoneNumber = null;
	private TextView address = null;
	private TextView addressReceiveBill = null;
	private TextView taxCode = null;

	/**
	 * Edit counterparts of the read-only views above. showProfile fills both sets, toggleEditMode
	 * shows one set at a time, and saveProfile reads only these inputs.
	 */
	private ZadEditText shortNameInput = null;
	private ZadEditText companyNameInput = null;
	private ZadEditText emailInput = null;
	private ZadEditText phoneNumberInput = null;
	private ZadEditText addressInput = null;
	private ZadEditText addressReceiveBillInput = null;
	private ZadEditText taxCodeInput = null;

	private SwipeRefreshLayout swipeRefresh = null;

	// true while the read-only views are shown; toggleEditMode() then switches to the inputs
	private boolean editing = true;

	/**
	 * Looked up again on each onPrepareOptionsMenu call; updateProfile also hides and shows them
	 * directly while a save runs.
	 */
	private MenuItem editMenuItem = null;
	private MenuItem updateMenuItem = null;

	/**
	 * Fills the header and contract fields from the given contract and the manager's cached
	 * AccountInfo. When the cached account is null no field is touched, yet the screen still moves
	 * to GET_FINISH. A null contract, or any exception thrown while filling, moves to NO_DATA
	 * instead.
	 */
	@SuppressWarnings("deprecation")
	private void showProfile(ContractInfo contract) {
		try {
			if (contract != null) {
				AccountInfo account = UserProfileManager.getInstance().getCachedUserProfile();
				if (account != null) {
					// intro user
					Picasso.get().load(account.getAvatar())
							.placeholder(ContextCompat.getDrawable(this, R.drawable.zad__ic_default_avatar)).resize(200, 200).into(avatar);
					userName.setText(account.getName());
					// The budget goes through formatThousands first, and the result is placed into
					// the currency format string.
					balance.setText(
							String.format(getString(R.string.zad__user_money_with_vnd_format), NumberFormatUtils.formatThousands(account.getBudget())));

					// User ID
					if (account.getId() != null && account.getId().trim().length() != 0) {
						// The user ID is written only when it is non-blank, so a blank ID keeps
						// whatever text the view already had, unlike the fields below, which fall
						// back to the not-available text.
						userId.setText(account.getId());
					}

					// contract ID
					if (contract.contractCode != null && contract.contractCode.trim().length() != 0) {
						contractId.setText(contract.contractCode);
					} else {
						contractId.setText(R.string.zad__tv_not_available);
					}

					// short name
					if (contract.name != null && contract.name.trim().length() != 0) {
						// Each field fills both its read-only view and its input, so the edit form
						// opens on the shown values. A blank value puts the not-available text
						// into the view and leaves the input empty.
						shortName.setText(contract.name);
						shortNameInput.setText(contract.name);
					} else {
						shortName.setText(R.string.zad__tv_not_available);
						shortNameInput.setText("");
					}

					// company name
					if (contract.company != null && contract.company.trim().length() != 0) {
						companyName.setText(contract.company);
						companyNameInput.setText(contract.company);
					} else {
						companyName.setText(R.string.zad__tv_not_available);
						companyNameInput.setText("");
					}

					// email
					if (contract.email != null && contract.email.trim().length() != 0) {
						email.setText(contract.email);
						emailInput.setText(contract.email);
					} else {
						email.setText(R.string.zad__tv_not_available);
						emailInput.setText("");
					}

					// phone number
					if (contract.phone != null && contract.phone.trim().length() != 0) {
						phoneNumber.setText(contract.phone);
						phoneNumberInput.setText(contract.phone);
					} else {
						phoneNumber.setText(R.string.zad__tv_not_available);
						phoneNumberInput.setText("");
					}

					// address
					if (contract.address != null && contract.address.trim().length() != 0) {
						address.setText(contract.address);
						addressInput.setText(contract.address);
					} else {
						address.setText(R.string.zad__tv_not_available);
						addressInput.setText("");
					}

					// address receive bill
					if (contract.contractAddress != null && contract.contractAddress.trim().length() != 0) {
						addressReceiveBill.setText(contract.contractAddress);
						addressReceiveBillInput.setText(contract.contractAddress);
					} else {
						addressReceiveBill.setText(R.string.zad__tv_not_available);
						addressReceiveBillInput.setText("");
					}

					// tax code
					if (contract.taxCode != null && contract.taxCode.trim().length() != 0) {
						taxCode.setText(contract.taxCode);
						taxCodeInput.setText(contract.taxCode);
					} else {
						taxCode.setText(R.string.zad__tv_not_available);
						taxCodeInput.setText("");
					}
				}

				// set view status to get finish
				setScreenState(ScreenState.GET_FINISH);
			} else {
				setScreenState(ScreenState.NO_DATA);
			}
		} catch (Exception ex) {
			Logger.logException(TAG, ex);
			setScreenState(ScreenState.NO_DATA);
		}
	}

	/**
	 * Swaps the state view and the profile layout. Only GET_FINISH returns early, which leaves the
	 * swipe layout shown and stops its spinner. Every other case breaks out to the final line,
	 * which hides the profile layout.
	 */
	private void setScreenState(ScreenState screenState) {
		switch (screenState) {
		case LOADING:
			stateView.setVisibility(View.VISIBLE);
			stateView.setMessage("");
			stateView.setViewState(ScreenState.LOADING);
			break;
		case GET_FINISH:
			stateView.setVisibility(View.GONE);
			stateView.setViewState(ScreenState.GET_FINISH);

			// Show profile layout
			swipeRefresh.setVisibility(View.VISIBLE);

			swipeRefresh.setRefreshing(false);
			return;
		case NO_CONNECTION:
			stateView.setVisibility(View.VISIBLE);
			stateView.setMessage(R.string.zad__mess_no_connection);
			// No connection reuses the NO_DATA view state and differs only in its message.
			stateView.setViewState(ScreenState.NO_DATA);
			break;
		case NO_DATA:
			stateView.setVisibility(View.VISIBLE);
			stateView.setMessage(R.string.zad__mess_no_data);
			stateView.setViewState(ScreenState.NO_DATA);
			break;
		default:
			stateView.setVisibility(View.VISIBLE);
			stateView.setMessage("");
			stateView.setViewState(ScreenState.NO_DATA);
			break;
		}
		// Hide profile layout
		swipeRefresh.setVisibility(View.GONE);
	}

	/**
	 * Sends the edited profile JSON on the thread pool. While the task runs, the update item is
	 * hidden and a loading dialog is shown. Afterwards the edit item returns whatever the outcome,
	 * and only a true result triggers a fresh fetch. Without network nothing is sent, and the
	 * screen switches to the no-connection state, which hides the profile layout.
	 */
	private void updateProfile(final String profileJson) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					updateMenuItem.setVisible(false);

					showLoadingDialog();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean success = false;
					try {
						// Any exception from the manager is logged and leaves success false, so
						// onPostExecute treats it as a failed save and does not refetch.
						success = UserProfileManager.getInstance().updateProfile(profileJson);
					} catch (Exception ex) {
						Logger.logException(TAG, "doInBackground", ex);
					}
					return success;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);

					try {
						hideLoadingDialog();
						editMenuItem.setVisible(true);

						if (success) {
							// clear userProfile cache - to have available
							// manager fetch data from api
							UserProfileManager.getInstance().clearUserProfileCache();

							// Refresh profile
							fetchProfile();
						}
					} catch (Exception e) {
						Logger.logException(TAG, e);
					}
				}
			};

			// Run in multi-thread
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			setScreenState(ScreenState.NO_CONNECTION);
		}
	}

	/**
	 * Binds every view field from the profile layout. It needs setContentLayout to have run first.
	 * setListeners and showProfile in turn depend on it, because every field starts out null.
	 */
	private void initDialogs() {
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.zad__aup_swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.zad__colorPrimary);

		stateView = (ScreenStateView) findViewById(R.id.zad__aup_v_state);
		avatar = (CircleImageView) findViewById(R.id.zad__aup_iv_avatar);
		userName = (TextView) findViewById(R.id.zad__aup_tv_user_name);
		balance = (TextView) findViewById(R.id.zad__aup_tv_balance);

		// contract
		userId = (TextView) findViewById(R.id.zad__aup_tv_user_id);
		contractId = (TextView) findViewById(R.id.zad__aup_tv_contract_id);
		shortName = (TextView) findViewById(R.id.zad__aup_tv_short_name);
		companyName = (TextView) findViewById(R.id.zad__aup_tv_company_name);
		email = (TextView) findViewById(R.id.zad__aup_tv_email);
		phoneNumber = (TextView) findViewById(R.id.zad__aup_tv_phone_number);
		address = (TextView) findViewById(R.id.zad__aup_tv_address);
		addressReceiveBill = (TextView) findViewById(R.id.zad__aup_tv_address_receive_bill);
		taxCode = (TextView) findViewById(R.id.zad__aup_tv_tax_code);

		shortNameInput = (ZadEditText) findViewById(R.id.zad__aup_et_short_name);
		companyNameInput = (ZadEditText) findViewById(R.id.zad__aup_et_company_name);
		emailInput = (ZadEditText) findViewById(R.id.zad__aup_et_email);
		phoneNumberInput = (ZadEditText) findViewById(R.id.zad__aup_et_phone_number);
		addressInput = (ZadEditText) findViewById(R.id.zad__aup_et_address);
		addressReceiveBillInput = (ZadEditText) findViewById(R.id.zad__aup_et_address_receive_bill);
		taxCodeInput = (ZadEditText) findViewById(R.id.zad__aup_et_tax_code);
	}

	private void setListeners() {
		// Tapping the state view retries the fetch without clearing the cache, unlike the swipe
		// refresh below.
		stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
			@Override
			public void onStateViewClick(View v) {
				fetchProfile();
			}
		});

		// Swipe refresh
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// clear userProfile cache - to have available manager fetch
				// data from api
				UserProfileManager.getInstance().clearUserProfileCache();

				// Refresh
				fetchProfile();
			}
		});
	}

	/**
	 * The first load takes the same fetchProfile path as refresh and retry.
	 */
	private void loadData() {
		fetchProfile();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the layout must be set before views are bound, and both the
		// listeners and the first fetch use the bound fields.
		super.onCreate(savedInstanceState);

		setActionBarTitle(R.string.zad__nav_profile);
		setContentLayout(R.layout.zad__activity_profile);

		initDialogs();
		setListeners();
		loadData();
	}

	/**
	 * Returns true without inflating anything; the edit menu is inflated in onPrepareOptionsMenu
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Edit sets editing to true and falls through to toggleEditMode, which shows the inputs and
	 * flips editing to false. Update clears the flag and calls saveProfile without toggling, so
	 * the inputs stay shown. Home while the inputs are shown (editing false) toggles back to the
	 * read-only views. Otherwise Home goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int optionId = item.getItemId();

		switch (optionId) {
		case R.id.zad__mn_edit:
			editing = true;
			break;
		case R.id.zad__mn_update:
			editing = false;
			saveProfile();
			return false;
		case android.R.id.home:
			if (!editing) {
				editing = false;
				toggleEditMode();

				return false;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		toggleEditMode();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the menu, then chooses the visible item from editing. True (read-only views shown)
	 * offers edit; false (inputs shown) offers update. toggleEditMode calls invalidateOptionsMenu,
	 * so this runs again after each switch.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zad__edit_menu, menu);

		// findItem
		editMenuItem = menu.findItem(R.id.zad__mn_edit);
		updateMenuItem = menu.findItem(R.id.zad__mn_update);

		try {
			if (editing) {
				updateMenuItem.setVisible(false);
				editMenuItem.setVisible(true);
			} else {
				updateMenuItem.setVisible(true);
				editMenuItem.setVisible(false);
			}
		} catch (Exception e) {
			Logger.error(TAG, "BUGGGGGGGGGGGG");
		}

		return true;
	}

	/**
	 * Swaps every editable contract view for its input, or back again, and inverts editing each
	 * time. For example, after a fetch editing is set false, so this call shows the read-only
	 * views and leaves editing true. The user ID and contract ID views are not part of the swap
	 * and stay read-only.
	 */
	private void toggleEditMode() {
		// enable edit
		if (editing) {
			shortName.setVisibility(View.GONE);
			companyName.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
			phoneNumber.setVisibility(View.GONE);
			address.setVisibility(View.GONE);
			addressReceiveBill.setVisibility(View.GONE);
			taxCode.setVisibility(View.GONE);

			shortNameInput.setVisibility(View.VISIBLE);
			companyNameInput.setVisibility(View.VISIBLE);
			emailInput.setVisibility(View.VISIBLE);
			phoneNumberInput.setVisibility(View.VISIBLE);
			addressInput.setVisibility(View.VISIBLE);
			addressReceiveBillInput.setVisibility(View.VISIBLE);
			taxCodeInput.setVisibility(View.VISIBLE);

			editing = false;
		} else {
			shortName.setVisibility(View.VISIBLE);
			companyName.setVisibility(View.VISIBLE);
			email.setVisibility(View.VISIBLE);
			phoneNumber.setVisibility(View.VISIBLE);
			address.setVisibility(View.VISIBLE);
			addressReceiveBill.setVisibility(View.VISIBLE);
			taxCode.setVisibility(View.VISIBLE);

			shortNameInput.setVisibility(View.GONE);
			companyNameInput.setVisibility(View.GONE);
			emailInput.setVisibility(View.GONE);
			phoneNumberInput.setVisibility(View.GONE);
			addressInput.setVisibility(View.GONE);
			addressReceiveBillInput.setVisibility(View.GONE);
			taxCodeInput.setVisibility(View.GONE);

			editing = true;
		}

		invalidateOptionsMenu();
	}

	/**
	 * Loads the contract data on the thread pool and shows LOADING first. Non-null data forces the
	 * read-only mode: editing is set false, then toggled to true, before showProfile fills the
	 * views. As a result, a fetch after a successful save also leaves edit mode. Null data or an
	 * exception leads to NO_DATA, and no network leads to NO_CONNECTION.
	 */
	private void fetchProfile() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			AsyncTask<Void, Void, ContractInfo> asyncTask = new AsyncTask<Void, Void, ContractInfo>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// Show loading
					setScreenState(ScreenState.LOADING);
				}

				@Override
				protected ContractInfo doInBackground(Void... params) {
					ContractInfo data = null;

					try {
						// Exceptions are logged and turned into null, which onPostExecute reports
						// as no data.
						data = UserProfileManager.getInstance().getUserData();
					} catch (Exception e) {
						Logger.logException(TAG, "doInBackground", e);
					}

					return data;
				}

				@Override
				protected void onPostExecute(ContractInfo data) {
					super.onPostExecute(data);

					try {
						if (data != null) {
							editing = false;
							toggleEditMode();
							showProfile(data);
						} else {
							setScreenState(ScreenState.NO_DATA);

							// Show log
							Logger.debug(TAG, "Empty data");
						}
					} catch (Exception e) {
						Logger.logException(TAG, e);
						setScreenState(ScreenState.NO_DATA);
					}
				}
			};

			// Run in multiple thread
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// No connection
			setScreenState(ScreenState.NO_CONNECTION);
		}
	}

	/**
	 * Checks the inputs in order and stops at the first failure, showing a toast. Short name,
	 * company name and email must be non-blank, and the email must pass isValidEmail. The phone
	 * must start with 0 and have 10 or 11 characters, and the address must be non-blank. Bill
	 * address and tax code are sent even when blank. A ContractInfo is built from the trimmed
	 * values and sent as JSON only when every check passes.
	 */
	private void saveProfile() {
		String shortNameData = shortNameInput.getText().toString().trim();
		if (shortNameData == null || shortNameData.length() == 0) {
			ToastUtils.showToast(R.string.zad__mess_user_name_not_null);
		} else {
			String companyNameData = companyNameInput.getText().toString().trim();
			if (companyNameData == null || companyNameData.length() == 0) {
				ToastUtils.showToast(R.string.zad__mess_company_name_not_null);
			} else {
				String emailData = emailInput.getText().toString().trim();
				if (emailData == null || emailData.length() == 0) {
					ToastUtils.showToast(R.string.zad__mess_email_not_null);
				} else {
					if (!DateFormatter.isValidEmail(emailData)) {
						ToastUtils.showToast(R.string.zad__mess_email_invalid);
					} else {
						String phoneData = phoneNumberInput.getText().toString().trim();
						if (phoneData == null || phoneData.length() == 0) {
							ToastUtils.showToast(R.string.zad__mess_phone_not_null);
						} else {
							// start with 0
							if (!phoneData.startsWith("0") || phoneData.trim().length() > 11
									|| phoneData.trim().length() < 10) {
								// Example: "0912345678" has a leading 0 and 10 characters, so it
								// passes; "912345678" or a 12-character number ends here.
								ToastUtils.showToast(R.string.zad__mess_phone_invalid);
							} else {
								String addressData = addressInput.getText().toString().trim();
								if (addressData == null || addressData.length() == 0) {
									ToastUtils.showToast(R.string.zad__mess_address_not_null);
								} else {
									String addressReceiveBillData = addressReceiveBillInput.getText().toString().trim();
									String taxCodeData = taxCodeInput.getText().toString().trim();

									// Update user's profile
									ContractInfo newContract = new ContractInfo();
									// Only the seven editable fields are set; the contract code
									// shown on screen is not part of the payload.
									newContract.name = shortNameData;
									newContract.company = companyNameData;
									newContract.email = emailData;
									newContract.phone = phoneData;
									newContract.address = addressData;
									newContract.contractAddress = addressReceiveBillData;
									newContract.taxCode = taxCodeData;

									// update profile
									updateProfile(newContract.toJson());
								}
							}
						}
					}
				}
			}
		}
	}
}
