/*
 * Modal spinner: show builds the dialog with a fixed layout, displays it right away and returns
 * it, and the caller keeps it to dismiss it.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;

/**
 * A spinner with a message. It cannot be cancelled: the caller dismisses it when its work ends.
 */
public class LoadingDialog extends BaseDialog {

    private final CharSequence message;

    private LoadingDialog(Activity activity, CharSequence message) {
        // Not cancelable, and canceledOnTouchOutside is false below, so neither back nor a tap
        // outside closes it.
        super(activity, new DialogBuilder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_loading_dialog"))
                .setCancelable(false));
        this.message = message;
        setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a loading dialog with the message of messageRes and returns it.
     */
    public static LoadingDialog show(Activity activity, int messageRes) {
        LoadingDialog dialog = new LoadingDialog(activity, ResUtils.getStringValue(messageRes));
        dialog.show();
        return dialog;
    }

    @Override
    protected void bindViews() {
        // The message was resolved from its resource when the dialog was built.
        setViewText(ResUtils.getViewId("m4399_ope_id_loading_message"), message);
    }
}
