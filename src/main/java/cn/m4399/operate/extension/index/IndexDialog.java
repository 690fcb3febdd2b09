/*
 * Base of the full-screen HTML dialogs of the user center. onCreate styles the window. initViews
 * exposes the account JS interface, binds the parent layout and routes taps on it to
 * onParentClick. show() applies the notch handling and registers a close receiver and, on API 17
 * and up, a display listener. dismiss() removes both again, so the two registrations live exactly
 * from show() to dismiss().
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.HtmlDialog;

/** Base of the full screen user center dialogs. */
public abstract class IndexDialog extends HtmlDialog {
    private BroadcastReceiver receiver;
    private boolean closeVisible;
    private DialogWindowUtils.DisplayChangeListener displayListener;
    @Override
    public void dismiss() {
        super.dismiss();

        // Clearing the field lets a later show() register again, since show() registers only while
        // the receiver is null.
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        // This also runs below API 17, where no listener was ever set, so it may pass a null
        // listener.
        DialogWindowUtils.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    protected void initViews() {
        super.initViews();

        JsBridge.addJavascriptInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(ResUtils.getViewId("m4399_ope_id_rl_parent"));
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onParentClick();
            }
        });
        // closeVisible is passed on as given at construction; the no-argument constructor leaves
        // it false.
        UserCenterHtmlUtils.bindContainer(
                getOwnerActivity(), relativeLayout, closeVisible);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogWindowUtils.applyWindowStyle(getWindow());
    }

    /**
     * By default a tap on the parent layout closes every user center window of the owner activity;
     * subclasses may override this.
     */
    protected void onParentClick() {
        UserCenterHtmlUtils.closeAll(getOwnerActivity());
    }

    @Override
    public void show() {
        super.show();
        DialogWindowUtils.applyNotch(getWindow());

        // A secondary window: the vice close broadcast (closeNewWindow, a new secondary window, a
        // user change) cancels it. dismiss() unregisters it.
        if (receiver == null) {
            receiver = DialogWindowUtils.registerCloseReceiver(getOwnerActivity(), this, "vice");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Re-apply the notch handling whenever the display changes
            DialogWindowUtils.registerDisplayListener(
                    getOwnerActivity(),
                    displayListener = new DialogWindowUtils.DisplayChangeListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            super.onDisplayChanged(displayId);

                            DialogWindowUtils.applyNotch(getWindow());
                        }
                    });
        }
    }

    /**
     * Passes nulls and 0 to HtmlDialog, so there is no activity, URL or builder, and closeVisible
     * stays false.
     */
    protected IndexDialog() {
        super(null, null, 0, null);
    }

    /**
     * The 0 handed to HtmlDialog is the same as in the no-argument constructor; only activity,
     * URL, builder and closeVisible vary.
     */
    protected IndexDialog(Activity activity, String url, DialogBuilder builder, boolean closeVisible) {
        super(activity, url, 0, builder);
        this.closeVisible = closeVisible;
    }
}
