/*
 * Shows the one-key login screen. It reads the masked phone number and access code from the
 * intent, and the LoginConfig and listener from the session held by SessionManager. onCreate runs
 * readIntent, inflates config's layout, then initViews binds the buttons, logo, privacy text and
 * labels. Every outcome passes through onLoginResult. It resets the loading state, reports code 0
 * with the access code or a failure to the listener, and finishes the screen for codes 0, 80201
 * and 80200. Tapping login needs the privacy box ticked or confirmed through a CarrierDialog.
 */
package cn.m4399.operate.account.onekey.wo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ExtendViews;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.account.carrier.ui.Carrier;
import cn.m4399.operate.account.carrier.ui.CarrierDialog;
import cn.m4399.operate.account.carrier.ui.PrivacyTextBuilder;
import cn.m4399.operate.account.carrier.ui.SessionManager;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.BaseDialog;

public class WoLoginActivity extends FragmentActivity {
    // Extras: the masked phone number and the carrier's access code from the pre-login.
    public static final String KEY_DESENSITISED_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";
    public static final String KEY_DESENSITISED_ACCESS_CODE = "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    /**
     * Set in readIntent, which must run before any method that reads it.
     */
    private LoginConfig config;

    /**
     * Passed to the listener on success; null if the intent carried no such extra.
     */
    private String accessCode;
    private String phoneNo;
    private ResultCallback<String> loginListener;
    /**
     * Time of the last accepted login tap, used to drop repeated taps.
     */
    private long lastClickTime;


    /**
     * Drops taps within 500 ms of the last accepted one. Taps at 1000, 1300 and 1600 ms accept the
     * first and third, since 1600 − 1000 = 600 > 500. The result is reported right away, so the
     * loading state shown here is cleared in the same call.
     */
    private void onLoginClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime > 500) {
            lastClickTime = time;
            showLoading();
            onLoginResult(Result.SUCCESS);
        }
    }

    /**
     * Throws if the layout lacks the view, since findViewById then returns null.
     */
    private void bindClick(int viewId, View.OnClickListener onClickListener) {
        View view = findViewById(viewId);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(onClickListener);
    }

    /**
     * Opens the link's URL in a SupportHtmlDialog titled with the link's title.
     */
    private void showLinkDialog(PrivacyText.PrivacyLink link) {
        new SupportHtmlDialog(
                this,
                link.getUrl(),
                new BaseDialog.DialogBuilder().setTitle(link.getTitle()))
                .show();
    }

    private void onLoginResult(Result<Void> result) {
        // Undoes each step of showLoading, so the button works again whatever the outcome.
        findViewById(ResUtils.getViewId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils.getViewId("ct_account_login_text")).setVisibility(View.VISIBLE);

        ImageView ivLoading = findViewById(ResUtils.getViewId("ct_account_login_loading"));
        ivLoading.clearAnimation();
        ivLoading.setVisibility(View.GONE);

        long retCode = result.getCode();
        final ResultCallback<String> listener = loginListener;
        // With no listener, only a toast is shown; the finish check below still applies.
        if (listener == null) {
            Toast.makeText(this, ResUtils.getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (retCode == 0) {
            listener.onResult(new Result<>(result.getCode(), true, "success", accessCode));
        } else {
            // Failures carry the result's code and message, with empty data instead of the access
            // code.
            listener.onResult(new Result<>(result.getCode(), false, result.getMessage(), ""));
        }

        // && binds tighter than ||, so any other code finishes only when auto-finish is on and the
        // other-way view is hidden. For example, 80201 from the other-way link always finishes.
        if (retCode == 0 || retCode == 80201
                || retCode == 80200
                || config.isAutoFinish() && !isOtherWayVisible()) {
            finish();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }
        // Covers both a missing extra and an empty one.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(ResUtils.getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        // CarrierLogin stores the WoSession before it starts this screen.
        WoSession session = (WoSession) SessionManager.getInstance().getSession();
        // The layout comes from this config, which is why onCreate calls readIntent before
        // setContentView.
        config = session.getConfig();
        loginListener = session.getLoginListener();
    }

    /**
     * LinkMovementMethod lets the link spans receive taps, and the transparent highlight hides the
     * tap flash.
     */
    private void setupPrivacyText() {
        TextView tvPrivacy = findViewById(ResUtils.getViewId("ct_auth_privacy_text"));
        tvPrivacy.setText(
                new PrivacyTextBuilder() {
                    @Override
                    public Activity getActivity(View view) {
                        return WoLoginActivity.this;
                    }

                    @Override
                    protected void onLinkClick(Activity activity, PrivacyText.PrivacyLink linkInfo) {
                        showLinkDialog(linkInfo);
                    }
                }.buildSpannable(config));
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void initViews() {
        bindClick(
                ResUtils.getViewId("ct_account_nav_return"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
        bindClick(
                ResUtils.getViewId("ct_account_other_login_way"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports 80201 as a failure, which makes onLoginResult finish the screen.
                        onLoginResult(new Result<>(80201, false, ResUtils.getStringId("unicom_message_80201")));
                    }
                });

        ImageView ivLogo = findViewById(ResUtils.getViewId("ct_account_app_logo"));
        // A configured logo wins. Otherwise the carrier logo is used only if the layout gave the
        // ImageView no drawable. For Other, that id is 0 and shows nothing.
        if (config.getLogoRes() != 0) {
            ivLogo.setImageResource(config.getLogoRes());
        } else if (ivLogo.getDrawable() == null) {
            ivLogo.setImageResource(Carrier.detect().getLogoRes());
        }

        TextView tvPhone = findViewById(ResUtils.getViewId("ct_account_insensitive_phone"));
        tvPhone.setText(phoneNo);

        TextView tvBrandLabel = findViewById(ResUtils.getViewId("ct_account_brand_view"));
        tvBrandLabel.setText(ResUtils.getStringId("unicom_label_service_provider"));
        Drawable drawable = getResources().getDrawable(ResUtils.getDrawableId("unicom_account_brand_logo"));
        tvBrandLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        bindClick(
                ResUtils.getViewId("ct_account_login_btn"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CheckBox ckv =
                                findViewById(ResUtils.getViewId("ct_auth_privacy_checkbox"));
                        // A ticked box logs in directly. Otherwise the CarrierDialog asks first,
                        // and confirming both logs in and ticks the box, so later taps skip the
                        // dialog.
                        if (ckv.isChecked()) {
                            onLoginClick();
                        } else {
                            new CarrierDialog(WoLoginActivity.this, config) {
                                @Override
                                public void onConfirm() {
                                    onLoginClick();
                                    ckv.setChecked(true);
                                }

                                @Override
                                public void onPrivacyClick(Activity activity, PrivacyText.PrivacyLink link) {
                                    showLinkDialog(link);
                                }
                            }.show();
                        }
                    }
                });

        setupPrivacyText();
        ExtendViews.attach((ViewGroup) findViewById(ResUtils.getViewId("ct_account_extend_view_container")), config.getExtendLayout());

        ((CheckBox)findViewById(ResUtils.getViewId("ct_auth_privacy_checkbox"))).setChecked(config.isPrivacyChecked());

        SessionManager.getInstance().getLabelBinder().bindLabels(this);
    }

    /**
     * Disables the button so it cannot be tapped again while the spinner runs.
     */
    private void showLoading() {
        findViewById(ResUtils.getViewId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.getViewId("ct_account_login_text")).setVisibility(View.GONE);

        ImageView ivLoading = findViewById(ResUtils.getViewId("ct_account_login_loading"));
        ivLoading.setVisibility(View.VISIBLE);
        ivLoading.startAnimation(AnimationUtils.loadAnimation(this, ResUtils.getAnimId("ct_account_rotate_anim_iv")));
    }

    private boolean isOtherWayVisible() {
        View viewOtherWay = findViewById(ResUtils.getViewId("ct_account_other_login_way"));
        // False when the layout has no such view.
        return viewOtherWay != null && viewOtherWay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // Must come right after finish so the config's animations apply to this exit.
        overridePendingTransition(config.getEnterAnim(), config.getExitAnim());
    }

    @Override
    public void onBackPressed() {
        // super runs first. The listener then hears 80200, and onLoginResult calls finish because
        // 80200 is a finishing code.
        super.onBackPressed();
        onLoginResult(new Result<>(80200, false, ResUtils.getStringId("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        setContentView(config.getLayout());
        initViews();
    }
}
