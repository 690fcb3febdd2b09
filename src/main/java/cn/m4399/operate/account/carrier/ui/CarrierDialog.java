/*
 * Shows a privacy confirmation dialog over an owner activity, using the dialog layout and privacy
 * text from a LoginConfig. Subclasses decide what confirming does and how a tapped privacy link
 * opens. onCreate wires two buttons and fills a privacy text view with clickable spans from
 * PrivacyTextBuilder. Link taps are routed back to onPrivacyClick with the owner activity set in
 * the constructor.
 */
package cn.m4399.operate.account.carrier.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.util.ResUtils;

public abstract class CarrierDialog extends Dialog {
    private final int layoutRes;
    private final LoginConfig config;

    /**
     * Runs when the user taps confirm, before the dialog is dismissed.
     */
    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity activity, PrivacyText.PrivacyLink link);

    public CarrierDialog(Activity activity, LoginConfig config) {
        // The theme and the layout both come from resources looked up by name, so they must exist
        // in the host app.
        super(activity, ResUtils.getStyleId("ct_account_dialog_theme"));
        layoutRes = config.getDialogLayout();
        this.config = config;
        // The privacy spans fetch their activity through getOwnerActivity(), so this must be set
        // before onCreate builds the text.
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must hold views with the cancel, confirm and privacy ids used below, or
        // findViewById returns null and the listener calls throw.
        setContentView(layoutRes);

        findViewById(ResUtils.getViewId("ct_account_dialog_cancel"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });

        findViewById(ResUtils.getViewId("ct_account_dialog_confirm"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // onConfirm runs first, so the subclass acts while the dialog is
                                // still showing.
                                onConfirm();

                                dismiss();
                            }
                        });

        TextView tvPrivacy = findViewById(ResUtils.getViewId("ct_account_dialog_privacy"));
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped link from flashing a background colour.
        tvPrivacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        tvPrivacy.setText(
                new PrivacyTextBuilder() {
                    @Override
                    public Activity getActivity(View view) {
                        return getOwnerActivity();
                    }

                    @Override
                    protected void onLinkClick(Activity activity, PrivacyText.PrivacyLink link) {
                        onPrivacyClick(activity, link);
                    }
                }.buildSpannable(config));
    }
}
