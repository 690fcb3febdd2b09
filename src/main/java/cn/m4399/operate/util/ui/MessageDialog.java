/*
 * Dialog that adds a default confirm button before CommonDialog builds its buttons.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;

/**
 * CommonDialog that shows a message; without a button from the builder it gets one confirm button
 * that closes it.
 */
public class MessageDialog extends CommonDialog {

    public MessageDialog(Activity activity, DialogBuilder builder) {
        super(activity, withConfirm(builder));
    }

    private static DialogBuilder withConfirm(DialogBuilder builder) {
        // Only when both are null: a builder with just a negative button keeps it alone, and the
        // caller's builder is changed in place.
        if (builder.positiveText == null && builder.negativeText == null) {
            builder.setPositive(ResUtils.getStringId("m4399_ope_dialog_confirm"), null);
        }
        return builder;
    }
}
