/*
 * Wraps a WebView for ad pages. It turns on JavaScript, DOM storage and cookies, and sends a
 * signed session header with every loadUrl. It can size itself to an ad's aspect ratio, block
 * touches, and run page JavaScript through a try/catch wrapper. Page events flow out through one
 * WebViewLoadingListener: load start and progress, page finished, errors, intercepted URLs and
 * console output. Console and progress callbacks arrive only after initChromeClient has been
 * called. URL interception is off until setInterceptUrls(true).
 */
package com.ralravel.zaloads.uicomponent;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravel.zaloads.entity.IntPair;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.SignatureUtil;
import com.ralravel.zaloads.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdWebView extends WebView {
    private static final String TAG = AdWebView.class.getSimpleName();
    /**
     * onMeasure only checks that this is non-zero; the height comes from adSize, not from this
     * value.
     */
    private float heightRatio = 10f;
    private WebViewLoadingListener loadingListener = null;
    private IntPair adSize = null;
    /**
     * Starts true and configure sets it true again, so touches are blocked until
     * setDisableTouch(false).
     */
    private boolean disableTouch = true;
    private boolean interceptUrls = false;

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) configure();
    }

    /**
     * Builds a call such as buildJavaScript("window.zaAppListener", "") giving
     * "try{window.zaAppListener('')}catch(error){console.error(error.message);}". Strings are
     * wrapped in single quotes as given, and other values are appended via toString with commas
     * between them. An exception while building is logged and yields "".
     */
    private String buildJavaScript(String jsMethod, Object... params) {
        String jsString = "";
        try {
            StringBuilder jsBuilder = new StringBuilder();
            jsBuilder.append("try{");
            jsBuilder.append(jsMethod).append("(");
            if (params != null) {
                String comma = "";
                for (Object obj : params) {
                    jsBuilder.append(comma);
                    comma = ",";
                    if (obj instanceof String) {
                        jsBuilder.append("'");
                    }
                    jsBuilder.append(obj);
                    if (obj instanceof String) {
                        jsBuilder.append("'");
                    }
                }
            }
            // Errors thrown in the page are sent to console.error, which AdChromeClient forwards
            // to onConsoleMessage2 once installed.
            jsBuilder.append(")}catch(error){console.error(error.message);}");
            jsString = jsBuilder.toString();
            Logger.log(TAG, "buildJavaScriptString: " + jsString);
        } catch (Exception e) {
            Logger.log(TAG, "buildJavaScriptString", e);
        }
        return jsString;
    }

    /**
     * Runs only outside the layout editor, where WebView settings and CookieManager are used.
     * Third-party cookies need the per-view call on Lollipop and later; earlier versions only have
     * the global accept flag.
     */
    private void configure() {
        setDisableTouch(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        setWebViewClient(new AdViewClient());
    }

    /**
     * Not called by the constructor, so console and progress callbacks are off until the owner
     * calls this.
     */
    public void initChromeClient() {
        setWebChromeClient(new AdChromeClient());
    }

    /**
     * evaluateJavascript needs KitKat or later. Older versions go through the overridden loadUrl,
     * which also fires onLoadingProgress and attaches the signed headers.
     */
    public void callJavascript(String jsMethod, Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(buildJavaScript(jsMethod, params), null);
        } else {
            loadUrl(buildJavaScript(jsMethod, params));
        }
    }

    public void setInterceptUrls(boolean enable) {
       this.interceptUrls=enable;
    }
    @Override
    public void loadUrl(String url) {
        if(loadingListener!=null){
            loadingListener.onLoadingProgress();
        }
       Logger.log(TAG,url) ;
        String oauth = UserProfileManager.getInstance().getSessionSecret();
        String sig = SignatureUtil.sign(oauth);
        Map<String,String> headers=new HashMap<>();
        headers.put("sig",sig);
        headers.put("oa",oauth);
        headers.put("tk","");
        super.loadUrl(url, headers);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height follows the ad's ratio: adSize (320, 50) at a measured width of 640 gives 50
        // * 640 / 320 = 100. Multiplying before dividing keeps integer precision, and first > 0
        // avoids division by zero.
        if (heightRatio != 0 && adSize != null && adSize.first > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, adSize.second * width / adSize.first);
        }
    }

    /**
     * requestLayout makes onMeasure run again with the new ratio; null returns to the normal
     * measured height.
     */
    public void setAdSize(IntPair size) {
        this.adSize = size;
        requestLayout();
        invalidate();
    }

    /**
     * Returning true from the touch listener consumes every event, so the page never sees taps or
     * scrolls while disabled. The listener reads the field at each event, so later calls take
     * effect at once.
     */
    public void setDisableTouch(boolean disable) {
        this.disableTouch = disable;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return disableTouch;
            }
        });
    }

    public void setOnWebViewLoadingListener(WebViewLoadingListener l) {
        this.loadingListener = l;
    }

    private class AdViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            callJavascript("window.zaAppListener", "");
            if (loadingListener != null) loadingListener.onPageFinished2();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.info(TAG, "Load url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (loadingListener != null) loadingListener.onReceivedError2(error.toString());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                if(!interceptUrls){
                    return super.shouldOverrideUrlLoading(view, request);
                }
                if (request != null) {
                    String url = request.getUrl().toString();
                    if (url != null && url.trim().length() != 0) {
                        switch (url) {
                            case "zads://submit_contract_done":
                                if (loadingListener != null) {
                                    loadingListener.onUrlOverride(url);
                                }
                                return true;
                            default:
                                if(!interceptUrls){
                                    return super.shouldOverrideUrlLoading(view, request);
                                }
                                if(loadingListener!=null){
                                    loadingListener.onUrlOverride(url);
                                }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {

                if(!interceptUrls){
                    return super.shouldOverrideUrlLoading(view, url);
                }
                if (url != null && url.trim().length() != 0) {
                    switch (url) {
                        case "zads://submit_contract_done":
                            if (loadingListener != null) {
                                loadingListener.onUrlOverride(url);
                            }
                            return true;
                        default:
                            if(!interceptUrls){
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                            if(loadingListener!=null){
                                loadingListener.onUrlOverride(url);
                            }
                    }
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class AdChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.log(TAG, "Data: " + consoleMessage.message());
            if (loadingListener != null) {
                loadingListener.onConsoleMessage2(consoleMessage.message());
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if(loadingListener!=null){
                loadingListener.onLoadingProgress();
            }
            Logger.log(TAG, "OnProgressChange " + newProgress);
        }
    }
    /**
     * A single listener receives every event; the methods are called on the WebView's callback
     * thread.
     */
    public interface WebViewLoadingListener {
        void onLoadingProgress();
        void onReceivedError2(String error);
        void onPageFinished2();
        void onUrlOverride(String url);
        void onConsoleMessage2(String data);
    }
}
