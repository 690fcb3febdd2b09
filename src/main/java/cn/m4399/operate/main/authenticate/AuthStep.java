/*
 * Maps a StepInfo's type to a runnable step. "phone" opens PhoneStepDialog on the data string,
 * "idcard" opens the id-card binding page, and any other type yields null, which LogicDialog turns
 * into a 57 step error. Each step reports through the ResultCallback it was started with, using 50
 * for passed and 55 for closed without a pass. A started flag on each step drops a second start
 * while one is still running. PhoneStepDialog clears that flag on dismiss, and the id-card step
 * clears it after reloading the user.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.BaseDialog;

public class AuthStep {

    /**
     * @return null means WRONG type
     */
    static Step createStep(AuthConfig.StepInfo si) {
        // The type must be non-null, since equals is called on it. StepGroup.isValid checks this
        // only for a group's first step.
        final String type = si.type;

        // Bind a phone number
        if (type.equals("phone")) {
            return new PhoneStep();
        }

        // Authenticate with an id card
        if (type.equals("idcard")) {
            return new IdCardStep();
        }

        return null;
    }

    interface Step {

        void start(Activity activity, String data, ResultCallback callback);
    }

    static class PhoneStep implements Step {

        /**
         * Package-private so that PhoneStepDialog can reset it when it is dismissed.
         */
        boolean started;

        @Override
        public void start(final Activity activity, String data, ResultCallback cb) {
            // A second start while the dialog is up is dropped without calling cb, so only the
            // open dialog's result reaches a caller.
            if (started) {
                Logger.logError("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;

            // data serves as the dialog's page URL; theme 2 and a default builder go to the web
            // dialog base.
            new PhoneStepDialog(this, activity, data, 2, new BaseDialog.DialogBuilder(), cb).show();
        }
    }

    static class IdCardStep implements Step {

        private boolean started;

        @Override
        public void start(Activity activity, String data, final ResultCallback callback) {
            final int status = SdkContext.getInstance().getUser().validateState;
            // This is checked before the started guard, so an already verified user gets 50 at
            // once, even while a page is open.
            if (status == 1) {
                callback.onResult(50, ResUtils.getStringValue(
                        ResUtils.getStringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (started) {
                Logger.logError("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            started = true;

            // The page follows the game's orientation: 0 landscape, 1 portrait.
            final int orientation = OperateCore.getInstance().getConfig().isLandscape() ? 0 : 1;
            BindIdCardFragment.open(activity, true, orientation, null, data,
                    new cn.m4399.operate.util.ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> closed) {
                            // The page records the real name with the platform. Once it closes, the
                            // user is loaded again: validateState 1 answers 50, anything else 55.
                            SdkContext.getInstance().loadUser(new cn.m4399.operate.util.ResultCallback<UserModel>() {
                                @Override
                                public void onResult(Result<UserModel> user) {
                                    // The flag is cleared before answering, so the callback may
                                    // start the step again, for example after a 55.
                                    started = false;
                                    if (SdkContext.getInstance().getUser().validateState == 1) {
                                        callback.onResult(50, ResUtils.getStringValue(
                                                ResUtils.getStringId("m4399_ope_auth_logic_passed")));
                                    } else {
                                        callback.onResult(55, "");
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
