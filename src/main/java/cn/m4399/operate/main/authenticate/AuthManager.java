/*
 * Fetches the authentication config for the current user's state and routes it. A passed status
 * ends at once with 50, a config with a secondStepGroup opens the dialog from AuthDialogFactory,
 * and anything else ends with 57. States the user has skipped end with 53 before any request is
 * made; these are kept in the static skippedStates set, which LogicDialog's skip button fills. A
 * 54 from a group with no runnable step is not passed on; start runs again and fetches the config
 * anew.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.LoadingDialog;

import java.util.HashSet;

public class AuthManager {

    /**
     * Static, so every AuthManager instance sees the same skips. LogicDialog's skip button adds to
     * it and start reads it.
     */
    static final HashSet<String> skippedStates = new HashSet<>();

    private void handleConfig(
            final Activity activity, final AuthConfig config, final ResultCallback callback) {

        // Status 50 counts as passed here, and no dialog is shown.
        if (config.status == 50) {
            finish(callback, 50, ResUtils.getStringId(
                    "m4399_ope_auth_logic_passed"));
            return;
        }

        // At least one step
        if (config.secondStepGroup != null) {
            BaseDialog dialog = AuthDialogFactory.createDialog(
                    activity, config, new ResultCallback() {
                        @Override
                        public void onResult(int code, String message) {
                            Logger.debugFormat("///===/// Authentication: %d, %s", code, message);

                            // An auditing group only names its button (see isValid), so start
                            // fetches the config again, and the caller's callback gets the result
                            // of that later run instead of this 54.
                            if (code == 54
                                    && !config.secondStepGroup.isValid()) {
                                // Start over while the second step group is not valid
                                start(activity, callback);
                                return;
                            }
                            callback.onResult(code, message);
                        }
                    });
            dialog.show();
            return;
        }

        // The config is neither passed nor holding a secondStepGroup, so it can't drive a dialog.
        finish(callback, 57, ResUtils.getStringId(
                "m4399_ope_auth_logic_miss_config"));
    }

    private void finish(ResultCallback callback, int code, int resMessage) {
        callback.onResult(code, ResUtils.getStringValue(resMessage));
    }

    /**
     * Loads the authentication config and shows the matching dialog,
     * unless the current state has been skipped before.
     *
     * @param activity The owner activity of the dialog.
     * @param callback Receives the final result.
     */
    public void start(final Activity activity, final ResultCallback callback) {
        String state = SdkContext.getInstance().getUser().state;
        // Skips are keyed by the user's state string. For example, after a skip at state X, later
        // starts end with 53 while the state is still X.
        if (skippedStates.contains(state)) {
            finish(callback, 53, ResUtils.getStringId(
                    "m4399_ope_auth_logic_skip"));
            return;
        }

        // Request
        final LoadingDialog loading = LoadingDialog.show(
                activity, ResUtils.getStringId("m4399_ope_loading"));
        HttpRequest.newPost()
                .setUrl("https://api.example/openapiv2/flex-index.html")
                .addParam("device", SdkContext.getInstance().getUserRequestBody())
                .addParam("state", SdkContext.getInstance().getUser().state)
                .sendJson(AuthConfig.class,
                        new cn.m4399.operate.util.ResultCallback<AuthConfig>() {
                            @Override
                            public void onResult(Result<AuthConfig> data) {
                                // The loading dialog is dismissed before either branch, so it is
                                // gone before the auth dialog or the result appears.
                                loading.dismiss();
                                if (data.isSuccess()) {
                                    handleConfig(activity, data.getData(), callback);
                                    return;
                                }
                                // A failed request is reported with the request's own message
                                // under code 57.
                                callback.onResult(57, data.getMessage());
                            }
                        });
    }
}
