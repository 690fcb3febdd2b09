/*
 * Gives a WebView page, through a JavaScript interface, a JSON description of the client. It
 * covers platform, device model, Android release, SDK name and version, and the payload as appId.
 * @Keep keeps the bridge method through shrinking, because WebView calls it by name.
 */
package cn.m4399.operate.ui.anti;

import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.provider.SdkContext;

import org.json.JSONException;
import org.json.JSONStringer;

@Keep
class Negotiation {

    private Negotiation() {
    }

    @JavascriptInterface
    public String getClient() {
        JSONStringer client = new JSONStringer();

        try {
            return client.object()
                    .key("platform").value("Android")
                    .key("model").value(Build.MODEL)
                    .key("version").value(Build.VERSION.RELEASE)
                    .key("sdkName").value("op")
                    .key("sdkVersion").value(SdkContext.getSdkVersion())
                    .key("appId").value(SdkContext.getInstance().getPayload()).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSON error yields "{}", so the page always receives an object.
        return "{}";
    }
}
