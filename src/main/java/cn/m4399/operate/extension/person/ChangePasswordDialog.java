/*
 * Builds a PersonInfoDialog that shows the navigation bar with the given title and reports nothing
 * when closed.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * User centre window with the password changing page at url.
 */
public class ChangePasswordDialog extends PersonInfoDialog {

    public ChangePasswordDialog(Activity activity, String title, String url, boolean closeVisible) {
        super(activity, url, new DialogBuilder().setTitle(title), closeVisible);
    }
}
