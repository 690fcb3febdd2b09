/*
 * Gates a flow on the user's privacy consent, which is remembered in Preferences under
 * key_need_agree. The default is true, so a fresh install always asks. check answers through the
 * callback on every path: at once when consent is stored or the activity is inactive, otherwise
 * from one of the dialog's two buttons. The single instance holds no state of its own; all state
 * lives in Preferences.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.CommonDialog;

/**
 * The privacy agreement after a login. Once agreed, key_need_agree is stored false and the
 * dialog is not shown again; the full device body is sent from then on.
 */
public class AgreementChecker {

    private static final AgreementChecker instance = new AgreementChecker();

    private AgreementChecker() {
    }

    public static AgreementChecker getInstance() {
        return instance;
    }

    /**
     * Agreed before: SUCCESS at once. Otherwise the dialog asks; agreeing reports SUCCESS, refusing
     * FAILED. An inactive activity reports FAILED without a dialog.
     */
    public void check(Activity activity, final ResultCallback<Void> callback) {
        if (!Preferences.getBoolean("key_need_agree", true)) {
            callback.onResult(Result.SUCCESS);
            return;
        }
        if (!EnvUtils.isActive(activity)) {
            callback.onResult(Result.FAILED);
            return;
        }

        // Not cancelable, so back or an outside tap cannot close the dialog without a callback;
        // the flow resumes only through one of the two buttons.
        new CommonDialog(activity, new BaseDialog.DialogBuilder()
                .setCancelable(false)
                .setTitle(ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_privacy_title")))
                .setMessage(ResUtils.getStringId("m4399_ope_privacy_message"))
                .setPositive(ResUtils.getStringId("m4399_ope_privacy_agree"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Stored before the callback, so a check made from inside the callback
                        // already gets SUCCESS at once.
                        Preferences.putBoolean("key_need_agree", false);
                        callback.onResult(Result.SUCCESS);
                    }
                })
                .setNegative(ResUtils.getStringId("m4399_ope_privacy_disagree"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Refusal is not stored, so the next check shows the dialog again.
                        callback.onResult(Result.FAILED);
                    }
                }))
                .show();
    }
}
