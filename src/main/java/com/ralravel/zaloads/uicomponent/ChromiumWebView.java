/*
 * An ad WebView that blocks touches by default and turns on JavaScript, DOM storage and cookies
 * when built. Each loadUrl(String) call adds signed session headers. It can fix its height to an
 * ad's aspect ratio: setAdSize stores the ratio and forces a new measure pass, and onMeasure
 * derives the height from the measured width. A LoadingListener, if set, is told about each load
 * before it starts.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.SignatureUtil;

import java.util.HashMap;
import java.util.Map;

public class ChromiumWebView extends WebView {
    private static final String TAG = ChromiumWebView.class.getSimpleName();

    public interface LoadingListener {
        void onLoading();
    }

    /**
     * Only compared with zero in onMeasure; while it is nonzero, the ad-size height rule applies.
     */
    private float zoomRatio = 10.0f;
    private LoadingListener loadingListener = null;
    private IntPair adSize = null;
    /**
     * The touch listener reads this on every event, so a change takes effect at once without
     * swapping listeners.
     */
    private boolean touchBlocked = true;
    private boolean ready = false;

    public ChromiumWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Setup runs only on a device, not in the layout editor preview.
        if (!isInEditMode()) {
            setupWebView();
        }

    }

    private void setupWebView() {
        // Touches start blocked, so callers must call setDisableTouch(false) before users can
        // interact with the page.
        this.setDisableTouch(true);
        final CookieManager cookieManager = CookieManager.getInstance();
        // From API 21, third-party cookies are allowed per WebView; earlier versions only have the
        // global accept flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport together with overview mode zooms the page out to fit the view's width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
    }

    @Override
    public void loadUrl(final String url) {
        // The listener runs before the request is issued, on the caller's thread.
        if (this.loadingListener != null) {
            this.loadingListener.onLoading();
        }

        Logger.log(TAG, url);
        // The session secret goes out as the oa header and its signature as the sig header.
        // Calling loadUrl(url, headers) directly bypasses this override and sends neither.
        final String sessionSecret = UserProfileManager.getInstance().getSessionSecret();
        final String signature = SignatureUtil.sign(sessionSecret);

        final Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("sig", signature);
        extraHeaders.put("oa", sessionSecret);
        extraHeaders.put("tk", "");

        super.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height is replaced only when an ad size with a positive first value is set.
        // Otherwise the WebView's own measurement stands, which also avoids dividing by zero.
        if (this.zoomRatio != 0) {
            if ((this.adSize != null) && (this.adSize.first > 0)) {
                final int width = getMeasuredWidth();
                // Integer math keeps the second:first ratio. For adSize (320, 50) at width 1080,
                // the height is 50*1080/320 = 168, with the fraction dropped.
                final int height = (this.adSize.second * width) / this.adSize.first;
                this.setMeasuredDimension(width, height);
            }
        }
    }

    public void setAdSize(final IntPair adSize) {
        this.adSize = adSize;
        // requestLayout reruns onMeasure so the new ratio is applied, and invalidate redraws the
        // view.
        this.requestLayout();
        this.invalidate();
    }

    public void setCustomWebChromeClient(final WebChromeClient webChromeClient) {
        this.setWebChromeClient(webChromeClient);
    }

    public void setDisableTouch(final boolean blocked) {
        this.touchBlocked = blocked;
        // Returning true consumes the event before WebView handles it, so the page gets no taps or
        // scrolls while blocked.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return ChromiumWebView.this.touchBlocked;
            }
        });
    }

    public void setOnWebViewLoadingListener(final LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }
}
