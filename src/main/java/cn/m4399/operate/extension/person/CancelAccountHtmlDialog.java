/*
 * Builds a PersonInfoDialog with navigation 0, so the bar shows this title, and with auto off, so
 * closing reports nothing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * User centre window with the account cancelling page at url.
 */
public class CancelAccountHtmlDialog extends PersonInfoDialog {

    public CancelAccountHtmlDialog(Activity activity, String title, String url, boolean closeVisible) {
        super(activity, url, new DialogBuilder().setTitle(title), closeVisible);
    }
}
