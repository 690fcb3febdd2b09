/*
 * Posts the status, type, user state and device body, plus any extra parameters, and hands the
 * parsed PopupData or the failure to the callback.
 */
package cn.m4399.operate.popup;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResultCallback;

import java.util.Map;

/**
 * Asks the platform which popup to show for a status.
 */
public class PopupHelper {

    /**
     * Where the popup shows; sent as the request's type.
     */
    public enum Type {
        /**
         * The only location defined, sent as 1 through code.
         */
        setting(1);

        public final int code;

        Type(int code) {
            this.code = code;
        }
    }

    /**
     * extra holds further request parameters, null for none.
     */
    public static void request(Map<String, String> extra, String status, int type, ResultCallback<PopupData> callback) {
        // type is a plain int, so callers pass Type.setting.code; extra is added after the fixed
        // parameters.
        HttpRequest.newPost()
                .setUrl("https://m.service.example/openapiv2/popup-status.html")
                .addParam("state", SdkContext.getInstance().getUser().state)
                .addParam("device", SdkContext.getInstance().getUserRequestBody())
                .addParam("status", status)
                .addParam("type", String.valueOf(type))
                .addParams(extra)
                .sendJson(PopupData.class, callback);
    }
}
