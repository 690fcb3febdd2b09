/*
 * Registers this dialog as the phone page's script interface, so calls from the page write
 * resultCode on this instance, where code holding the dialog can read it after the window closes.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * User centre window with the phone binding page at url. The page reports through
 * bindPhoneCallback: codes 1 and 2 mean the phone is bound.
 */
public class BindPhoneDialog extends PersonInfoDialog {
    /**
     * The page's last code; 0 while it has reported none.
     */
    public int resultCode;

    public BindPhoneDialog(Activity activity, String title, String url, boolean closeVisible) {
        super(activity, url, new DialogBuilder().setTitle(title), closeVisible);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Added after super.initViews so webView exists. Script interface methods are called on a
        // WebView background thread, not the main thread.
        webView.addJavascriptInterface(this, "bindPhoneCallback");
    }

    /**
     * Keeps the code; the page stays open.
     */
    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        // The message argument is dropped; only the code is kept.
        resultCode = code;
    }

    /**
     * Keeps the code and closes the window.
     */
    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        dismiss();
    }
}
