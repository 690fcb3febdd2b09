/*
 * Keeps one request's header map, which starts with a User-Agent: the system http.agent property
 * plus the configured suffix. HttpRequest creates one per request.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import java.util.HashMap;

import cn.m4399.operate.util.SdkConfig;

/**
 * Default request headers, including the User-Agent.
 */
public class RequestHeaders {
    private HashMap<String, String> headers;

    static RequestHeaders createDefault() {
        RequestHeaders defaultHeaders = new RequestHeaders();
        defaultHeaders.headers = new HashMap<>();
        return defaultHeaders
                .add("User-Agent", userAgent())
        ;
    }

    public static String userAgent() {
        String os = System.getProperty("http.agent");
        String extend = SdkConfig.getOptions().userAgentSuffix;
        // 不为空的话, 则插入 os + extend 中
        if (!TextUtils.isEmpty(extend)) {
            // A space separates the suffix from the system agent, so a suffix X gives "<agent> X".
            os = os + ' ' + extend;
        }
        return os;
    }

    public RequestHeaders add(String key, String value) {
        // The returned map is ignored, which is correct only because createDefault has already
        // made headers non-null.
        HttpRequest.putParam(headers, key, value);
        return this;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
