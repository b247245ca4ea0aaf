package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;

/**
 * Shows a link from a notification, an ad's feedback or the survey sheet in a web view. The survey
 * page ends by navigating to zads://submit_survey_done, which is answered to the listing screen
 * as SURVEY_RESPONSE.
 */
public class ZaloAdsLinkPreviewScreen extends BaseActivity {
	private static final String TAG = ZaloAdsLinkPreviewScreen.class.getSimpleName();

	private ScreenStateView stateView = null;
	private AdWebView webView = null;

	private boolean canGoBack = false;
	/**
	 * Set when the page fails to load, so the page-finished call that follows keeps NO_DATA.
	 */
	private boolean loadFailed = false;
	/**
	 * Filled from the PREVIEW_LINK_DATA extra and loaded as the page URL.
	 */
	private String previewLink = "";
	/**
	 * The screen that opened this one, from the SOURCE_NAME extra.
	 */
	private String sourceName = "";
	private String pageTitle = "";

	private void setScreenState(ScreenState screenState) {
		switch (screenState) {
		case LOADING:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenState.LOADING);
			break;
		case NO_CONNECTION:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenState.NO_CONNECTION);
			stateView.setMessage(R.string.zad__mess_no_connection);
			break;
		case NO_DATA:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenState.NO_CONNECTION);
			stateView.setMessage(R.string.zad__mess_no_data);
			break;
		case GET_FINISH:
			webView.setVisibility(View.VISIBLE);
			stateView.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	private void loadLink() {
		if (previewLink != null && previewLink.trim().length() != 0) {
			loadFailed = false;
			setScreenState(ScreenState.LOADING);
			webView.loadUrl(previewLink);
		} else {
			setScreenState(ScreenState.NO_DATA);
		}
	}

	private void setListeners() {
		stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
			@Override
			public void onStateViewClick(View v) {
				if (NetworkUtils.isNetworkAvailable(ZaloAdsLinkPreviewScreen.this)) {
					loadLink();
				} else {
					setScreenState(ScreenState.NO_CONNECTION);
				}
			}
		});

		webView.setOnWebViewLoadingListener(new AdWebView.WebViewLoadingListener() {
			@Override
			public void onLoadingProgress() {
			}

			@Override
			public void onReceivedError2(String error) {
				Logger.error(TAG, "onReceiveError " + error);
				loadFailed = true;
				setScreenState(ScreenState.NO_DATA);
			}

			@Override
			public void onPageFinished2() {
				if (!loadFailed) {
					setScreenState(ScreenState.GET_FINISH);
				}

				canGoBack = webView.canGoBack();
				invalidateOptionsMenu();

				// Without a PAGE_TITLE extra the page's own title is shown.
				if (pageTitle == null || pageTitle.trim().length() == 0) {
					String title = webView.getTitle();
					if (title != null) {
						setActionBarTitle(title);
					}
				}
			}

			@Override
			public void onUrlOverride(String url) {
				if ("zads://submit_survey_done".equals(url)) {
					Intent data = new Intent();
					data.putExtra("SURVEY_RESPONSE", true);
					setResult(RESULT_OK, data);
					finish();
				}
			}

			@Override
			public void onConsoleMessage2(String message) {
				Logger.log(TAG, message);
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			// A missing link leaves the URL empty, so loadLink shows NO_DATA.
			previewLink = data.getString("PREVIEW_LINK_DATA", "");
			sourceName = data.getString("SOURCE_NAME", "");
			pageTitle = data.getString("PAGE_TITLE", "");
		} else {
			Logger.debug(TAG, "Can not receive extras data");
		}

		setActionBarTitle(pageTitle);
		setContentLayout(R.layout.activity_webview);

		stateView = (ScreenStateView) findViewById(R.id.zad__wv_state_view);
		webView = (AdWebView) findViewById(R.id.zad__wv_ad_packages_view);

		// allow touches on webview
		webView.setDisableTouch(false);
		webView.initChromeClient();
		// Only the survey page answers back to its opener through an app URL.
		webView.setInterceptUrls("CAMPAIGN_LISTING_SCREEN".equals(sourceName));

		setListeners();

		if (!NetworkUtils.isNetworkAvailable(this)) {
			setScreenState(ScreenState.NO_CONNECTION);
		} else {
			loadLink();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zad__close_wap_menu, menu);
		MenuItem closeMenuItem = menu.findItem(R.id.zad__mn_close);
		// The close item appears only when the page has back history.
		closeMenuItem.setVisible(canGoBack);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.zad__mn_close:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
