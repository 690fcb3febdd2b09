/*
 * Exposes to a WebView page, through a JavaScript interface, a JSON string with the current user's
 * uid and access token and the SDK payload as clientId. On a JSON error it writes a debug log
 * entry and returns an empty string. @Keep keeps the class and its bridge method intact through
 * code shrinking, because WebView finds them by name.
 */
package cn.m4399.operate.ui.anti;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

@Keep
class BBSJsInterface {

    private BBSJsInterface() {
    }

    @JavascriptInterface
    public String getUser() {
        UserModel u = SdkContext.getInstance().getUser();

        try {
            return new JSONStringer().object()
                    .key("uid").value(u.uid)
                    .key("accessToken").value(u.accessToken)
                    .key("clientId").value(SdkContext.getInstance().getPayload()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debugObject("");
        return "";
    }
}
