/*
 * Holds the outcome of one request, filled through package-private chained setters by HttpExecutor
 * and ResponseRequestDispatcher. statusCode is the SDK's code: 0 on success, otherwise 181 to 187,
 * which errorMessages maps to string resources. httpStatus is the HTTP status. Callers read the
 * body as bytes, as text decoded with the Content-Type charset (UTF-8 by default), or as a
 * JSONObject. The JSONObject is available only once the response has been marked valid.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.util.FluentMap;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object.
 */
public class HttpResponse {

    // Error code -> string resource id of its message
    public static final FluentMap<Integer, Integer> errorMessages = new FluentMap<Integer, Integer>()
            .with(181, ResUtils.getStringId("m4399_network_error_auth_failure"))
            .with(182, ResUtils.getStringId("m4399_network_error_client"))
            .with(184, ResUtils.getStringId("m4399_network_error_no_connection"))
            .with(183, ResUtils.getStringId("m4399_network_error_network"))
            .with(185, ResUtils.getStringId("m4399_network_error_parse"))
            .with(186, ResUtils.getStringId("m4399_network_error_server"))
            .with(187, ResUtils.getStringId("m4399_network_error_timeout"));

    private Map<String, String> headers;
    /**
     * Stays false for every failure path. Only a response whose headers, and any body, were read
     * is set to true.
     */
    private boolean valid = false;
    private int statusCode;
    private int httpStatus;
    private long contentLength = 0;
    /**
     * Starts as an empty array, so logResponse's body.length works on responses that never
     * received a body.
     */
    private byte[] body = new byte[0];

    /**
     * Looks up the key spelled exactly "Content-Type" in the stored map. A missing header or no
     * headers at all gives "".
     */
    private String getContentType() {
        if (null != headers) {
            final String ct = headers.get("Content-Type");
            return TextUtils.isEmpty(ct) ? "" : ct;
        }
        return "";
    }

    HttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    HttpResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    HttpResponse setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    /**
     * For "application/json; charset=utf-8", the split on ';' leaves " charset=utf-8". That is
     * trimmed and split on '=' into charset and utf-8, so "utf-8" is returned. The match on
     * "charset" is case-sensitive, and the value is returned as written. When there is no charset
     * parameter, the result is UTF-8.
     */
    String getCharset() {
        final String contentType = getContentType();
        if (null == contentType || TextUtils.isEmpty(contentType)) {
            // Default utf-8, if content type error.
            return "UTF-8";
        }
        // Content-Type: type/subtype;[other-info=] e.g. application/json; charset=utf-8
        String[] ss = contentType.split(";", 0);
        for (int i = 1; i < ss.length; i++) {
            String[] kv = ss[i].trim().split("=", 0);
            if (kv.length == 2 && kv[0].equals("charset")) {
                return kv[1];
            }
        }
        return "UTF-8";
    }

    HttpResponse setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    /**
     * Returns null, after printing the stack trace, when the charset name is not supported; it
     * also returns null for a null body.
     */
    public String getText() {
        try {
            if (null != body) {
                return new String(body, getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hands out the stored array itself, so changes made by the caller show up in this response.
     */
    public final byte[] getBody() {
        return body;
    }

    /**
     * Returns null for a response that was never marked valid, for a body with no text in its
     * charset and for text that does not parse as JSON.
     */
    public JSONObject toJsonObject() {
        if (isValid()) {
            try {
                String text = getText();
                return text == null ? null : new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public void logResponse() {
        // Image responses log only sizes and headers, which skips decoding binary data as text.
        if (getContentType().contains("image")) {
            Logger.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, headers);
        } else {
            Logger.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, headers, getText());
        }
    }

    boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        // The body and the HTTP status are left out.
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }
}
