/*
 * Shows a fixed-width prompt with a title, body text, an optional close icon and an optional
 * confirm button. The confirm button opens BindPhoneFullScreenDialog at bindUrl. When that screen
 * closes with result code 1 or 2, the prompt reports SUCCESS to the callback and closes itself.
 * initViews wires the views and subscribes the prompt to SdkContext. The overriding dismiss
 * unsubscribes it, and update closes the prompt when a UserModel is published while it is showing.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.BaseDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * Prompt whose confirm button opens the phone-binding screen at the given address. It also watches
 * SdkContext and closes itself when any UserModel is published.
 */
public class CouponVerifyDialog extends BaseDialog implements Observer {

    private final String title;
    private final String content;
    private final String confirmText;
    private final String bindUrl;
    private final boolean closable;
    /**
     * Called only from the bind screen's dismiss listener, with SUCCESS. Closing the prompt any
     * other way leaves it uncalled.
     */
    private final ResultCallback<Void> callback;
    /**
     * Epoch milliseconds of the last accepted confirm tap. It starts at 0, so the first tap always
     * passes the 2000 ms check.
     */
    private long lastClickTime;

    public CouponVerifyDialog(
            Activity activity,
            String title,
            String content,
            String confirmText,
            String bindUrl,
            boolean closable,
            ResultCallback<Void> callback) {
        super(
                activity,
                new DialogBuilder()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_coupon_verify_dialog"))
                        .setCancelable(true)
                        .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304")));
        // Taps outside the prompt leave it open. The close icon, a completed binding and a user
        // change all close it.
        setCanceledOnTouchOutside(false);
        // Stored because the confirm handler later passes getOwnerActivity() to the bind screen.
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.bindUrl = bindUrl;
        this.closable = closable;
        this.callback = callback;
    }

    @Override
    protected void preInit() {}

    @Override
    protected void initViews() {
        View closeView = findViewById(ResUtils.getViewId("m4399_ope_id_iv_close"));
        // INVISIBLE keeps the icon's space in the layout, so the rest of the prompt is laid out
        // the same whether or not it can be closed.
        closeView.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        closeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        AlignTextView titleView =
                (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView contentView =
                (AlignTextView)
                        findViewById(ResUtils.getViewId("m4399_ope_id_atv_coupon_verify_content"));
        Button confirmButton =
                (Button) findViewById(ResUtils.getViewId("m4399_ope_id_btn_coupon_verify_confirm"));

        titleView.setAlignText(
                title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        contentView.setAlignText(
                content, ResUtils.getColorId("m4399_ope_color_666666"), 2, 14);
        // Without both a label and an address the button is removed entirely and only the text
        // remains.
        if (TextUtils.isEmpty(confirmText) || TextUtils.isEmpty(bindUrl)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(confirmText);
            confirmButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long timeNow = System.currentTimeMillis();
                            // Taps within 2000 ms of the last accepted tap are dropped. For
                            // example, after an accepted tap at 10000, a tap at 11500 is ignored.
                            // A tap at 12000 opens a second bind screen, because 12000 - 10000 =
                            // 2000 is not below 2000.
                            if (timeNow - lastClickTime < 2000) {
                                return;
                            }
                            lastClickTime = timeNow;
                            final BindPhoneFullScreenDialog dialog =
                                    new BindPhoneFullScreenDialog(getOwnerActivity(), bindUrl);
                            dialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Only codes 1 and 2 lead to success. Any other code
                                            // at dismissal leaves this prompt showing and the
                                            // callback unnotified, so the user can try again.
                                            if (dialog.resultCode == 1
                                                    || dialog.resultCode == 2) {
                                                callback.onResult(Result.SUCCESS);
                                                CouponVerifyDialog.this.dismiss();
                                            }
                                        }
                                    });
                            dialog.show();
                        }
                    });
        }
        // The subscription is taken when the views are built and released in dismiss. Every
        // closing path, including cancel, passes through dismiss.
        SdkContext.getInstance().addObserver(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The observer is removed after the window is gone. Because update checks isShowing first,
        // an update that arrives after closing does not dismiss the prompt twice.
        SdkContext.getInstance().removeObserver(this);
    }

    @Override
    public void update(Observable o, Object token) {
        if (token instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
