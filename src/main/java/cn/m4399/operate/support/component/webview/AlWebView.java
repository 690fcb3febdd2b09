/*
 * initSettings configures the WebView. prepare stores the entry url and installs clients for url
 * interception and load errors. loadContent loads that url once, after copying JsBridge's
 * interfaces onto the view. reload(String) resets the loaded flag to load a new entry. All script
 * calls go through runOnMainThread.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.extension.index.JsBridge;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.SdkConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WebView of the SDK's pages. The host (a dialog or fragment) gives it its entry url with
 * prepare, then loadContent loads it once. Script calls may come from any thread; they run on the
 * main thread.
 */
public class AlWebView extends WebView {

    private String entryUrl;
    /**
     * Set by the first loadContent that actually loads; only reload(String) clears it.
     */
    private boolean contentLoaded;

    public AlWebView(Context context) {
        super(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        // Fixed at 100 so the system font size does not scale the pages.
        settings.setTextZoom(100);

        // Pages tell the SDK's requests apart by the same suffix the network requests carry
        String suffix = SdkConfig.getOptions().userAgentSuffix;
        String agent = settings.getUserAgentString();
        // The endsWith check stops a repeated initSettings from appending the suffix twice; an
        // empty suffix changes nothing.
        if (!TextUtils.isEmpty(suffix) && agent != null && !agent.endsWith(suffix)) {
            settings.setUserAgentString(agent + ' ' + suffix);
        }
    }

    /**
     * Sets the page loadContent loads. A url one of the interceptors matches goes to it; a main
     * page that fails to load is reported to errorListener (code: the WebView error, message: its
     * description, data: the failing url).
     */
    public void prepare(String url, final ResultCallback<String> errorListener,
                        final UrlInterceptor... interceptors) {
        this.entryUrl = url;
        // Fresh clients replace any set earlier, so each prepare call installs its own
        // interceptors and listener.
        setWebChromeClient(new ChromeClient(this));
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first matching interceptor wins, and its return value decides whether the
                // WebView skips the load; with no match, false lets the WebView load the url.
                for (UrlInterceptor interceptor : interceptors) {
                    if (interceptor.matches(url)) {
                        return interceptor.intercept(view, url);
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This form is called for the main page only
                if (errorListener != null) {
                    errorListener.onResult(new Result<>(errorCode, false, description, failingUrl));
                }
            }
        });
    }

    /**
     * Loads the entry page, with the JsBridge interfaces added first. Only the first call loads;
     * later calls leave the page as it is.
     */
    public void loadContent() {
        // Without an entry url, for example before prepare, nothing loads and the flag stays
        // false, so a call after prepare still loads.
        if (contentLoaded || TextUtils.isEmpty(entryUrl)) {
            return;
        }
        contentLoaded = true;
        // addJavascriptInterface applies to pages loaded after it, so it has to come before
        // loadUrl.
        JsBridge.applyTo(this);
        loadUrl(entryUrl);
    }

    /**
     * Makes url the entry page and loads it again.
     */
    public void reload(String url) {
        entryUrl = url;
        // Clearing the flag lets loadContent pass its guard; an empty url is stored but nothing
        // loads.
        contentLoaded = false;
        loadContent();
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    /**
     * Calls function with the arguments as JS values: strings quoted, numbers, booleans and JSON
     * as they are, null as null. For example callJs("opeApi.net", "wifi", true) runs
     * javascript:opeApi.net("wifi",true).
     */
    public void callJs(String function, Object... args) {
        StringBuilder js = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            // Each argument goes through toJsValue and the results are joined with commas; with no
            // arguments the call becomes function().
            js.append(toJsValue(args[i]));
        }
        js.append(')');
        loadJavascript(js.toString());
    }

    private static String toJsValue(Object arg) {
        if (arg == null) {
            return "null";
        }
        if (arg instanceof Number || arg instanceof Boolean
                || arg instanceof JSONObject || arg instanceof JSONArray) {
            // Numbers print in Java form, for example 3 or 1.5, and JSON objects and arrays print
            // as their JSON text.
            return arg.toString();
        }
        // Anything else is turned into a string and quoted with JSON escaping, so a"b becomes
        // "a\"b".
        return JSONObject.quote(arg.toString());
    }

    /**
     * Runs a "javascript:" url.
     */
    public void loadJavascript(final String js) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadUrl(js);
            }
        });
    }

    /**
     * Evaluates js in the page; callback (may be null) gets the result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void evaluateJs(final String js, final ValueCallback<String> callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The callback is called on the main thread with the result as JSON text.
                evaluateJavascript(js, callback);
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, keeping order with the caller; on any
        // other thread it is posted to the main looper, which runs posts in order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Base of the SDK's chrome clients, bound to the view it serves.
     */
    public static class ChromeClient extends WebChromeClient {
        protected final AlWebView alWebView;

        public ChromeClient(AlWebView alWebView) {
            this.alWebView = alWebView;
        }
    }
}
