/*
 * Once the base dialog has prepared its web view, registers this dialog as the full screen page's
 * bindPhoneCallback, so codes from the page land on this instance for the code that holds it.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.SupportHtmlDialog;

/**
 * Full screen phone binding page at url. The page reports through bindPhoneCallback: codes 1 and
 * 2 mean the phone is bound.
 */
public class BindPhoneFullScreenDialog extends SupportHtmlDialog {
    /**
     * The page's last code; 0 while it has reported none.
     */
    public int resultCode;

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        super(activity, url, new DialogBuilder());
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        // Registered in onPrepare after super so webView is set; calls from the page arrive on a
        // WebView background thread.
        webView.addJavascriptInterface(this, "bindPhoneCallback");
    }

    /**
     * Keeps the code; the page stays open.
     */
    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
        resultCode = code;
    }

    /**
     * Keeps the code and closes the page.
     */
    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        // message is ignored; a later result call would overwrite this code.
        resultCode = code;
        dismiss();
    }
}
