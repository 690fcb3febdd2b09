/*
 * Builds the authentication dialog that matches the server config's dialogType, and defines the
 * four dialog variants on top of LogicDialog. Each variant wires its main button to
 * LogicDialog.useFirstStep or useSecondStep. The Or variant also wires a second button. Each
 * button passes a callback that sorts the step results: 50 and 54 end the dialog through finish,
 * 55 leaves it open quietly, and any other code shows the message as a toast while the dialog
 * stays up. An unknown dialogType yields a plain message dialog that reports 57 when it goes away.
 * Every result reaches the callback handed to createDialog.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.MessageDialog;

/**
 * A static factory only; the dialog classes are private, so createDialog is the only way to build
 * them from outside.
 */
class AuthDialogFactory {

    /**
     * Default dialog if the config error.
     */
    private static BaseDialog createMissingConfigDialog(
            Activity activity, final ResultCallback callback) {
        // Shows the miss-config text and runs no step.
        MessageDialog dialog = new MessageDialog(activity,
                new BaseDialog.DialogBuilder().setMessage(
                        ResUtils.getStringId("m4399_ope_auth_logic_miss_config")));
        // The result is reported when the dialog goes away, so the caller hears 57 however the
        // user closes it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ignored) {
                callback.onResult(
                        57,
                        ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    /**
     * Generate a dialog to show for different configs.
     *
     * @param activity A valid activity is a must.
     * @param config   The server config.
     * @param callback Caller's callback object.
     * @return The dialog to show.
     */
    static BaseDialog createDialog(
            Activity activity, AuthConfig config, ResultCallback callback) {

        // The values are distinct, so the order of the checks doesn't change the outcome: 3 And, 4
        // Or, 2 Unary, 1 Auditing. For example, dialogType 0 or 5 falls through to the miss-config
        // dialog.
        if (config.dialogType == 3) {
            return new AndDialog(activity, config, callback);
        }

        if (config.dialogType == 4) {
            return new OrDialog(activity, config, callback);
        }

        if (config.dialogType == 2) {
            return new UnaryDialog(activity, config, callback);
        }

        if (config.dialogType == 1) {
            return new AuditingDialog(activity, config, callback);
        }

        return createMissingConfigDialog(activity, callback);
    }

    // Two buttons, each starting one step
    private static class OrDialog extends LogicDialog {

        public OrDialog(Activity activity, AuthConfig config, ResultCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void onPrepare() {
            // super.onPrepare sets the title, main button label, tip, close and skip buttons
            // before this class adds its own listeners.
            super.onPrepare();

            bindOtherButton();
            setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The main button runs the first step of secondStepGroup through LogicDialog's
                    // firstStep slot, which keeps the Step it creates for later clicks.
                    useFirstStep(config.secondStepGroup.first, createCallback());
                }
            });
        }

        /**
         * The other button shows firstStepGroup's name and is hidden when that group is null. When
         * it is shown, the main button gets a 4dp top margin to space the two.
         */
        private void bindOtherButton() {
            setButtonText(ResUtils.getViewId("m4399_ope_auth_logic_other_btn"), config.firstStepGroup);
            if (config.firstStepGroup != null) {
                final TextView tvContent = (TextView) findViewById(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"));
                final ViewGroup.LayoutParams lp = tvContent.getLayoutParams();

                // The margin can only be set when the parent layout gives margin params; otherwise
                // the spacing is left as laid out.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lpm = (ViewGroup.MarginLayoutParams) lp;
                    lpm.topMargin = ResUtils.dpToPx(4.0F);
                    tvContent.setLayoutParams(lpm);
                }
            }

            setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs firstStepGroup's first step in the secondStep slot, so the two buttons
                    // hold separate cached Step objects, each with its own started guard.
                    useSecondStep(config.firstStepGroup.first, createCallback());
                }
            });
        }

        /**
         * A fresh callback per click; both buttons share the same handling.
         */
        private ResultCallback createCallback() {
            return new ResultCallback() {
                @Override
                public void onResult(int code, String message) {
                    Logger.debugFormat("///=== OrDialog AuthStep: %s, %s", code, message);

                    switch (code) {
                        case 50:
                        case 54:
                            finish(code, message);
                            break;

                        // For example, the id-card step answers 55 when its page closes without a
                        // pass, so the user can click again or pick the other button.
                        case 55:
                            // Keep the dialog open
                            break;

                        default:
                            // A toast only; the dialog stays, so the user can retry.
                            UiUtils.showToast(message);
                    }
                }
            };
        }
    }

    // Both steps, one after the other
    private static class AndDialog extends LogicDialog {

        public AndDialog(Activity activity, AuthConfig config, ResultCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void onPrepare() {
            super.onPrepare();

            setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first step of secondStepGroup must pass before the second step of the
                    // same group starts.
                    useFirstStep(config.secondStepGroup.first, new ResultCallback() {
                        @Override
                        public void onResult(int code, String message) {
                            Logger.debugFormat(
                                    "///=== AndDialog AuthStep useFirstStep: %s, %s", code, message);

                            // Only 50 moves on. 54 ends the dialog at once, and 55 waits for
                            // another click, which begins again from the first step.
                            if (code == 50) {
                                // This uses the secondStep slot, so a Step of a different type
                                // from the first can be held at the same time.
                                useSecondStep(config.secondStepGroup.second, new ResultCallback() {
                                    @Override
                                    public void onResult(int code, String message) {
                                        Logger.debugFormat(
                                                "///=== AndDialog AuthStep useSecondStep: %s, %s",
                                                code, message);

                                        // Once both steps have run, the result is sorted the same
                                        // way as in the other variants.
                                        if (code == 50
                                                || code == 54) {
                                            finish(code, message);
                                        } else if (code != 55) {
                                            UiUtils.showToast(message);
                                        }
                                    }
                                });
                            } else if (code == 54) {
                                finish(54, message);

                            } else if (code != 55) {
                                UiUtils.showToast(message);
                            }
                        }
                    });
                }
            });
        }
    }

    // 单个步骤
    private static class UnaryDialog extends LogicDialog {

        public UnaryDialog(Activity activity, AuthConfig config, ResultCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void onPrepare() {
            super.onPrepare();
            setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first step of secondStepGroup runs; its second StepInfo is not read
                    // here.
                    useFirstStep(config.secondStepGroup.first, new ResultCallback() {
                        @Override
                        public void onResult(int code, String message) {
                            Logger.debugFormat(
                                    "///=== UnaryDialog AuthStep firstStep: %s, %s", code, message);

                            if (code == 50
                                    || code == 54) {
                                finish(code, message);
                            } else if (code != 55) {
                                UiUtils.showToast(message);
                            }
                        }
                    });
                }
            });
        }
    }

    // Under review: both the main button and closing finish as auditing
    private static class AuditingDialog extends LogicDialog {

        public AuditingDialog(Activity activity, AuthConfig config, ResultCallback callback) {
            super(activity, config, callback);
        }

        @Override
        protected void onPrepare() {
            super.onPrepare();

            // No step runs. The main button just answers 54, and AuthManager turns that into a
            // fresh start when secondStepGroup has no runnable step.
            setClickListener(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithCode(54,
                            ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }

        /**
         * Replaces the default 52 deny result, so the close button also reports 54.
         */
        @Override
        protected void onDeny() {
            finishWithCode(54,
                    ResUtils.getStringId("m4399_ope_auth_logic_auditing"));
        }
    }
}
