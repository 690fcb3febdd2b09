/*
 * Web dialog for the phone step. The page reports through a JavaScript object named
 * bindPhoneCallback, and the dialog records the code and message it sends. The dismiss listener
 * then passes them to the step's callback. Dismissing also clears the owning PhoneStep's started
 * flag.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ui.BaseDialog;

class PhoneStepDialog extends SupportHtmlDialog {

    final AuthStep.PhoneStep phone;
    final ResultCallback callback;

    /**
     * The default is 55, so closing the page with no report answers 55 with an empty message.
     */
    int resultCode = 55;
    String resultMessage = "";

    PhoneStepDialog(
            AuthStep.PhoneStep phone,
            Activity activity, String url, int theme,
            BaseDialog.DialogBuilder builder, ResultCallback callback) {
        super(activity, url, theme, builder);
        this.phone = phone;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after dismissing so the owning PhoneStep can open a new dialog.
        phone.started = false;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        // APP 绑定手机号 (bindPhone)
        webView.addJavascriptInterface(new JsInterface(), "bindPhoneCallback");

        // 绑定 DialogCallback
        setOnDismissListener(new DismissListener());
    }

    class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            callback.onResult(resultCode, resultMessage);
        }
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int status, String msg) {
            Logger.debugFormat("///=== Authentication after phone: %d, %s", status, msg);

            // Status 1 leaves the dialog open and changes nothing.
            if (status == 1) {
                return;
            }

            // Status 2 marks the phone as bound on the current user and answers 50. Status -2
            // answers 55. Any other status keeps the current code but still takes msg and closes
            // the dialog.
            if (status == 2) {
                resultCode = 50;
                SdkContext.getInstance().getUser().phoneBound = 2;
            } else if (status == -2) {
                resultCode = 55;
            }

            resultMessage = msg;
            // The dismiss listener set in onPrepare delivers the recorded result.
            dismiss();
        }
    }

}
