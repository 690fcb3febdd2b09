/*
 * Base dialog for every authentication variant. It lays out the title, main button, tip, close and
 * skip buttons from the AuthConfig, runs steps on request, and gives its callback at most one
 * result through finish. It also listens for outside events: a UserModel notice from SdkContext
 * ends it with 56, a close broadcast ends it with 55, and showing a later LogicDialog of the same
 * game dismisses it without a result. Subclasses bind the main button in onPrepare and call
 * useFirstStep or useSecondStep. These create a Step lazily for each slot and reuse it until
 * finish clears both slots.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.extension.index.UserCenterHtmlUtils;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.CommonDialog;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends CommonDialog {
    /**
     * The action carries the game key, so only dialogs of the same game dismiss one another.
     */
    private static final String actionName = "cm.m4399.operate.LogicDialog."
            + OperateCore.getInstance().getConfig().getGameKey();

    AuthConfig config;
    ResultCallback callback;

    /**
     * Set only by a UserModel notice. Once it is true, both step methods return without acting, so
     * no step starts after that result.
     */
    private boolean finished;
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;

    /**
     * A callback to observe state changes.
     */
    private final Observer userObserver = new Observer() {
        @Override
        public void update(Observable observable, Object userModel) {
            // Any UserModel notice ends the dialog with 56; notices carrying other objects are
            // ignored.
            if (userModel instanceof UserModel) {
                finished = true;
                finishWithCode(56, ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any throw while finishing is swallowed here, so receiving the broadcast itself
                // never fails.
                finishWithCode(55, ResUtils.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };

    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.debugObject("Authentication dialog REPEAT, just dismiss this");
                // A plain dismiss, not finish, so the replaced dialog's callback is never called.
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    };

    private static IntentFilter buildFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(actionName);
        return filter;
    }

    public LogicDialog(Activity activity, AuthConfig config, ResultCallback callback) {
        // The back key can cancel only when the config has a firstStep, the same condition that
        // shows the skip button; a touch outside never cancels.
        super(activity, new DialogBuilder()
                .setTitle(config.appId)
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setCancelable(config.hasFirstStep())
                .setContentLayout(ResUtils.getLayoutId("m4399_ope_auth_logic_dialog")));
        setCanceledOnTouchOutside(false);

        this.config = config;
        this.callback = callback;
        setOwnerActivity(activity);

        Logger.debugFormat("///=== user LogicDialog: %s", getClass().getName());

        // Observe the state change
        SdkContext.getInstance().addObserver(userObserver);
        // Registered on the activity, so dismiss has to run to unregister it.
        activity.registerReceiver(closeReceiver, UserCenterHtmlUtils.buildCloseFilter());
    }

    @Override
    public void dismiss() {
        // Both receivers are unregistered inside one try. repeatReceiver is registered only by
        // show, and unregistering a receiver that isn't registered throws, which is swallowed
        // here.
        SdkContext.getInstance().removeObserver(userObserver);

        try {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }

        super.dismiss();
    }

    @Override
    protected void onPrepare() {
        final AlignTextView mainTv = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_auth_logic_msg_tv"));
        mainTv.setAlignText(config.title,
                ResUtils.getColorId("m4399_ope_color_de000000"), 3.0F, 14);
        mainTv.setOnALabelClick(new cn.m4399.operate.util.ResultCallback<String>() {
            @Override
            public void onResult(Result<String> url) {
                // Links in the title open through JumpRouter with the owner activity.
                JumpRouter.handleJumpUrl(getOwnerActivity(), this, url.getData());
            }
        });

        // secondStepGroup must be non-null here; AuthManager builds a dialog only when it is.
        setViewText(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"), config.secondStepGroup.name);

        initTipText();
        initCloseButton();
        initSkipButton();
    }

    void useFirstStep(AuthConfig.StepInfo info, ResultCallback callback) {
        if (finished) return;

        // A null info, or a type that createStep doesn't know, ends the dialog with 57. Once
        // created, the Step in this slot is reused even if a later call passes a different
        // StepInfo; only info.data is read again.
        if (info != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(info);
            }

            Logger.debugFormat("///=== Authenticate use firstStep: %s", firstStep);
            if (firstStep != null) {
                firstStep.start(getOwnerActivity(), info.data, callback);
                return;
            }
        }
        finishWithStepError();
    }

    void useSecondStep(AuthConfig.StepInfo info, ResultCallback callback) {
        if (finished) {
            return;
        }

        // Works like useFirstStep but with its own slot, so two different steps can be held at
        // once.
        if (info != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(info);
            }

            Logger.debugFormat("///=== Authenticate use secondStep: %s", secondStep);
            if (secondStep != null) {
                secondStep.start(getOwnerActivity(), info.data, callback);
                return;
            }
        }
        finishWithStepError();
    }

    protected final void finishWithStepError() {
        finishWithCode(57, ResUtils.getStringId("m4399_ope_auth_logic_error_step"));
    }

    protected void finish(int code, String message) {
        Logger.debugFormat("===== Authenticate finished with result: %d, %s", code, message);
        // callback is nulled after its first call, so later finishes, such as a close broadcast
        // after a passed step, only dismiss. The step slots are cleared along with it.
        if (callback != null) {
            callback.onResult(code, message);

            firstStep = secondStep = null;
            callback = null;
        }
        dismiss();
    }

    protected void finishWithCode(int code, int resMessage) {
        finish(code, ResUtils.getStringValue(resMessage));
    }

    protected void onDeny() {
        // The close button's result; AuditingDialog overrides it.
        finishWithCode(52, ResUtils.getStringId("m4399_ope_auth_logic_deny"));
    }

    @Override
    public void show() {
        super.show();

        // The broadcast goes out before this dialog registers its own repeatReceiver, so it
        // reaches only dialogs shown earlier. For example, showing B while A is up dismisses A,
        // and B stays.
        try {
            // Dismiss other shown authentication dialogs
            getOwnerActivity().sendBroadcast(new Intent(actionName));

            // Dismiss this one when a later dialog shows
            getOwnerActivity().registerReceiver(repeatReceiver, buildFilter());
        } catch (Throwable ignored) {
        }
    }

    void setButtonText(int viewId, AuthConfig.BaseStepGroup step) {
        // A missing view is skipped. A null group hides the view, so a group the config lacks has
        // no button.
        final TextView tvContent = (TextView) findViewById(viewId);
        if (tvContent == null) {
            return;
        }

        if (step != null) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(step.name);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    private void initSkipButton() {
        setButtonText(ResUtils.getViewId("m4399_ope_auth_logic_skip_btn"), config.firstStep);

        setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the state in AuthManager.skippedStates, so the next start for the same
                // state ends with 53 without a request.
                AuthManager.skippedStates.add(SdkContext.getInstance().getUser().state);
                finish(53,
                        ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    private void initTipText() {
        final TextView tvTip = (TextView) findViewById(ResUtils.getViewId("m4399_ope_auth_logic_tip_tv"));

        if (tvTip == null) {
            return;
        }

        // The tip is rendered as HTML from the config; a null or empty tip hides the view.
        if (!TextUtils.isEmpty(config.tip)) {
            tvTip.setVisibility(View.VISIBLE);
            tvTip.setText(Html.fromHtml(config.tip));
        } else {
            tvTip.setVisibility(View.GONE);
        }
    }

    private void initCloseButton() {
        // The close button shows only when config.secondStep is set; pressing it calls onDeny,
        // which subclasses may override.
        final boolean hasDenyButton = config.secondStep != null;
        final ImageView ivClose = (ImageView) findViewById(ResUtils.getViewId("m4399_ope_auth_logic_close_btn"));

        if (hasDenyButton) {
            ivClose.setVisibility(View.VISIBLE);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            ivClose.setVisibility(View.GONE);
        }
    }
}
