/*
 * Fills BaseDialog's layout with builder content through one hook: withDefaults sets the layout
 * and width before the base constructor reads them, and bindViews then writes title, message,
 * optional content layout and both buttons. Text views hide on empty text, buttons only on null
 * text. Missing ids are skipped, so a custom layout may carry any subset of them.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * Dialog with a title, a message or a content layout, and up to two buttons, all from the builder.
 * Without a layout of its own it uses m4399_ope_common_dialog; a layout of its own binds the same
 * ids where it has them.
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(Activity activity, DialogBuilder builder) {
        // withDefaults writes into the caller's builder, which must not be null.
        super(activity, withDefaults(builder));
    }

    private static DialogBuilder withDefaults(DialogBuilder builder) {
        if (builder.layout == 0) {
            builder.setLayout(ResUtils.getLayoutId("m4399_ope_common_dialog"));
        }
        // Only 0 is replaced; passing WRAP_CONTENT (-2) keeps it, and BaseDialog then wraps the
        // layout.
        if (builder.width == 0) {
            builder.setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"));
        }
        return builder;
    }

    @Override
    protected void bindViews() {
        bindText(ResUtils.getViewId("m4399_ope_id_dialog_title"), builder.title);
        bindText(ResUtils.getViewId("m4399_ope_id_dialog_message"), builder.message);

        ViewGroup content = (ViewGroup) findViewById(ResUtils.getViewId("m4399_ope_id_dialog_content"));
        if (content != null && builder.contentLayout != 0) {
            // attachToRoot true appends the inflated views to whatever the content area already
            // holds.
            LayoutInflater.from(getContext()).inflate(builder.contentLayout, content, true);
        }

        bindButton(ResUtils.getViewId("m4399_ope_id_dialog_positive"), builder.positiveText,
                builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(ResUtils.getViewId("m4399_ope_id_dialog_negative"), builder.negativeText,
                builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * An empty text hides its view.
     */
    private void bindText(int viewId, CharSequence text) {
        // A view with this id must be a TextView, or the cast throws.
        TextView view = (TextView) findViewById(viewId);
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void bindButton(int viewId, CharSequence text,
                            final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(viewId);
        if (button == null) {
            return;
        }
        // Only null hides the button; an empty string shows it with no text.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener decides whether the dialog closes
                if (listener != null) {
                    // Each button passes its own which, so one listener can serve both.
                    listener.onClick(CommonDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
