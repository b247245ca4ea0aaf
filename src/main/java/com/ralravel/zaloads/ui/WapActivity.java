/*
 * Displays a web page inside an AdWebView, taking its URL and title from the launching intent's
 * extras, and swaps it with a ScreenStateView while loading, offline or failed. initDialogs starts
 * the load together with a one-second timer that holds the LOADING state and then reveals the web
 * view. If the load-error listener fires first, it cancels the timer and shows the no-data state.
 * The chrome client tracks whether the page has history, which controls the close menu item, and
 * returns file chooser results to the page through filePathCallback. Back and home step back
 * through web history before leaving.
 */
package com.ralravel.zaloads.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.NetworkUtils;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.ui.baseui.BaseActivity;
import com.ralravel.zaloads.uicomponent.AdWebView;
import com.ralravel.zaloads.uicomponent.ScreenStateView;
import com.ralravel.zaloads.uicomponent.ScreenStateView.ScreenState;

/**
 * Display WAP content to client
 */
public class WapActivity extends BaseActivity {
	private static final String TAG = WapActivity.class.getSimpleName();

	private ScreenStateView stateView;
	/**
	 * Pending callback from the page's file chooser; it is held until onActivityResult answers it,
	 * then cleared.
	 */
	private ValueCallback<Uri[]> filePathCallback;

	private AdWebView webView = null;

	/**
	 * Copied from webView.canGoBack() when a page reaches full progress; decides whether the close
	 * item is visible.
	 */
	private boolean canGoBack = false;
	/**
	 * Used as the chosen file when the chooser returns OK without intent data; a null value yields
	 * no result.
	 */
	private String defaultFileUri;
	private String sourceName = "";
	private String pageTitle = "";
	/**
	 * Set when a load error is reported, so a retry loads the page again.
	 */
	private boolean loadFailed = false;
	/**
	 * Kept so that a load error can cancel the timer before it reveals the web view.
	 */
	private CountDownTimer countDown;

	/**
	 * Configure web view
	 * 
	 * @param webview
	 *            - web view
	 */
	private void configureWebView(AdWebView webview) {
		// JavaScript and the wide viewport are on. Pinch zoom stays available, while the on-screen
		// zoom buttons are hidden above API 11. Remote web debugging is turned on only for
		// debuggable builds on API 19 or later.
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);

		if (android.os.Build.VERSION.SDK_INT > 11) {
			ws.setDisplayZoomControls(false);
		}

		if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Set view state
	 * 
	 * @param screenState
	 *            - new screen state
	 */
	private void setScreenState(ScreenState screenState) {
		// NO_DATA reuses the NO_CONNECTION view state and changes only the message; any other
		// state leaves visibility as it is.
		switch (screenState) {
		case LOADING:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenStateView.ScreenState.LOADING);
			break;
		case NO_CONNECTION:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
			stateView.setMessage(R.string.zad__mess_no_connection);

			break;
		case NO_DATA:
			webView.setVisibility(View.GONE);
			stateView.setVisibility(View.VISIBLE);
			stateView.setViewState(ScreenStateView.ScreenState.NO_CONNECTION);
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

	/**
	 * Start the loading timer and load the source URL
	 */
	private void initDialogs() {
		// Loads only when the URL is non-blank and the view has not loaded anything yet or the last
		// load failed, so a retry after a page was loaded does not reload it.
		if (sourceName != null && sourceName.trim().length() != 0 && (webView.getUrl() == null || loadFailed)) {
			loadFailed = false;
			startLoadingTimer();

			// start loading source URL to web view
			webView.loadUrl(sourceName);
		} else {
			setScreenState(ScreenState.NO_DATA);
		}
	}

	/**
	 * Set listeners action
	 */
	private void setListeners() {
		configureWebView(webView);

		stateView.setOnClickListener(new ScreenStateView.ScreenStateClickListener() {
			@Override
			public void onStateViewClick(View v) {
				// Retry checks the network first; a tap while offline just shows the no-connection
				// state again.
				if (NetworkUtils.isNetworkAvailable(WapActivity.this)) {
					setScreenState(ScreenState.LOADING);
					initDialogs();
				} else {
					setScreenState(ScreenState.NO_CONNECTION);
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// At full progress the history state is captured and the menu rebuilt, so
				// onCreateOptionsMenu shows the close item once the user has navigated within the
				// page.
				if (newProgress >= 100) {
					if (webView != null) {
						canGoBack = webView.canGoBack() ? true : false;
						invalidateOptionsMenu();

						String title = webView.getTitle();
						Logger.debug(TAG + "Title", title);
					}
				}
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
					WebChromeClient.FileChooserParams fileChooserParams) {
				// A chooser request that is still waiting gets null first, so the page is not left
				// with an unanswered request.
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
				}
				filePathCallback = filePath;

				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				galleryIntent.setType("*/*");

				Intent[] intentArray = new Intent[0];
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.zad__mess_select_file));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

				// Request code 1 is what onActivityResult matches to route the result back to
				// filePathCallback.
				startActivityForResult(chooserIntent, 1);
				return true;
			}
		});

		webView.setOnWebViewLoadingListener(new AdWebView.WebViewLoadingListener() {

			@Override
			public void onConsoleMessage2(String message) {
				// Do nothing here.
			}

			@Override
			public void onPageFinished2() {
				String contentTitle = webView.getTitle();
				Logger.debug(TAG, contentTitle);
			}

			@Override
			public void onReceivedError2(String url) {
				Logger.error(TAG, "onReceiveError " + url);
				// The flag lets a retry reload the page. Cancelling the timer stops its onFinish
				// from switching back to GET_FINISH over the no-data state.
				loadFailed = true;
				if (countDown != null) {
					countDown.cancel();
				}
				setScreenState(ScreenState.NO_DATA);
			}

			@Override
			public void onLoadingProgress() {
			}

			@Override
			public void onUrlOverride(String url) {
			}
		});
	}

	/**
	 * Synchronize loading view - ensure load web view firstly then load web
	 * content
	 */
	private synchronized void startLoadingTimer() {
		// Runs for 1000 ms with a tick every 100 ms. Each tick reasserts LOADING, and onFinish
		// shows the web view after one second whether or not the page has finished.
		countDown = new CountDownTimer(1000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				setScreenState(ScreenState.LOADING);
			}

			@Override
			public void onFinish() {
				// Show data
				setScreenState(ScreenState.GET_FINISH);
			}
		};

		countDown.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result of the file chooser started from onShowFileChooser
		if (requestCode == 1 && filePathCallback != null) {
			// results stays null on cancel or when there is no data, which tells the page that no
			// file was picked.
			Uri[] results = null;
			// Check that the response is a good one
			if (resultCode == RESULT_OK) {
				if (data == null) {
					if (defaultFileUri != null) {
						results = new Uri[] { Uri.parse(defaultFileUri) };
					}
				} else {
					String dataString = data.getDataString();
					if (dataString != null) {
						results = new Uri[] { Uri.parse(dataString) };
					}
				}
			}

			filePathCallback.onReceiveValue(results);
			// Cleared so the next chooser request starts without a stale callback.
			filePathCallback = null;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Steps back through web history before leaving the activity.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_webview);

		Bundle data = this.getIntent().getExtras();
		if (data != null) {
			// Missing extras leave sourceName empty, which makes initDialogs show the no-data
			// state.
			sourceName = data.getString("SOURCE_NAME", "");
			pageTitle = data.getString("PAGE_TITLE", "");
		} else {
			Logger.debug(TAG, "Can not receive extras data");
		}

		// set action bar
		setActionBarTitle(pageTitle);

		// Assign views
		stateView = (ScreenStateView) findViewById(R.id.zad__wv_state_view);
		webView = (AdWebView) findViewById(R.id.zad__wv_ad_packages_view);

		// allow touches on webview
		webView.setDisableTouch(false);
		webView.scrollTo(0, 0);

		// Listeners are attached before initDialogs so that a load error is caught from the first
		// request.
		setListeners();

		if (!NetworkUtils.isNetworkAvailable(this)) {
			setScreenState(ScreenState.NO_CONNECTION);
		} else {
			initDialogs();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zad__close_wap_menu, menu);
		MenuItem closeMenuItem = menu.findItem(R.id.zad__mn_close);
		// Close stays hidden until the loaded page has history; onProgressChanged invalidates the
		// menu to refresh this.
		closeMenuItem.setVisible(canGoBack);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			// Home mirrors onBackPressed, but when there is no history it calls the superclass
			// back handler directly.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}

			return true;
		case R.id.zad__mn_close:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
