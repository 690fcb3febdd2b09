/*
 * Builds one HTTP request: a factory picks GET, HEAD or POST, then chained setters give the URL
 * and body parameters. From there the request either goes asynchronously through the shared Volley
 * queue (as a raw HttpResponse or as a JSON-mapped object) or runs blocking through HttpExecutor.
 * Headers start from RequestHeaders' defaults, including the User-Agent. getFullUrl joins url with
 * the params map, while addParam and addParams fill the separate body map.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResultCallback;

/**
 * Request object, provides GET, HEAD and POST APIs
 */
public class HttpRequest {
    final HttpMethod method;
    String url;
    final RequestHeaders headers;
    Map<String, String> params;
    Map<String, String> body;

    private HttpRequest(HttpMethod method) {
        this.method = method;
        headers = RequestHeaders.createDefault();
    }

    /**
     * Renders the body map as JSON-like text for the request log. Empty or null values become "",
     * digits-only values stay bare, and other values are wrapped in quotes as they are. For
     * example, a=x, n=12 gives {"a":"x", "n":12}. A null or empty map gives {}.
     */
    private static String encodeBody(HttpRequest request) {
        String json;
        if (null == request.body) {
            json = "{}";
        } else {
            StringBuilder jsonBuilder = null;
            boolean first = true;
            for (Map.Entry<String, String> entry : request.body.entrySet()) {
                String value = entry.getValue();
                if (TextUtils.isEmpty(value)) {
                    value = "\"\"";  // [null]: ""
                } else if (!TextUtils.isDigitsOnly(value)) {
                    value = "\"" + value + "\"";  // 是数字的话，不用双引号
                }
                // The first entry opens the builder with '{'. Every later entry finds the builder
                // non-null and first false, so it appends ", " before its key.
                jsonBuilder = (null == jsonBuilder)
                        ? new StringBuilder(128).append('{')
                        : first ? jsonBuilder : jsonBuilder.append(", ");
                jsonBuilder.append('"')
                        .append(entry.getKey()).append('"')
                        .append(':')
                        .append(value)
                ;
                first = false;
            }
            json = (null == jsonBuilder) ? "{}" : jsonBuilder.append('}').toString();
        }
        return json;
    }

    /**
     * Callers must keep the returned map, because a null input gets a fresh HashMap. An empty key
     * is ignored, an empty or null value is stored as "", and a repeated key overwrites the
     * earlier value.
     */
    static Map<String, String> putParam(Map<String, String> params, String key, String value) {
        Map<String, String> params1 = params;
        if (null == params) params1 = new HashMap<>();
        if (!TextUtils.isEmpty(key)) {
            params1.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
        return params1;
    }

    /**
     * Follows the same null-map rule as putParam. A null extra leaves the map as it is, and keys
     * already present are overwritten by extra.
     */
    static Map<String, String> putAllParams(Map<String, String> params, Map<String, String> extra) {
        Map<String, String> params1 = params;
        if (null == params) params1 = new HashMap<>();
        if (null != extra) params1.putAll(extra);
        return params1;
    }

    public static HttpRequest newGet() {
        return new HttpRequest(HttpMethod.GET);
    }

    public static HttpRequest newHead() {
        return new HttpRequest(HttpMethod.HEAD);
    }

    public static HttpRequest newPost() {
        return new HttpRequest(HttpMethod.POST);
    }

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest addParam(String key, String value) {
        // A null value is dropped here, while an empty string passes through and is stored as "".
        if (!TextUtils.isEmpty(key) && null != value) {
            body = putParam(body, key, value);
        }
        return this;
    }

    public HttpRequest addParams(Map<String, String> params) {
        body = putAllParams(body, params);
        return this;
    }

    public void send(ResultCallback<HttpResponse> caller) {
        // Asynchronous: the dispatcher adds the request to NetworkConfig.requestQueue, so
        // NetworkConfig.init must have run first.
        new ResponseRequestDispatcher().send(this, caller);
    }

    public <T> void sendJson(Class<T> clazz, ResultCallback<T> caller) {
        new JsonRequestDispatcher().send(this, clazz, caller);
    }

    String getContentType() {
        // The same form content type is reported for every method.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public HttpResponse execute() {
        // Runs on the calling thread and returns only after the whole body has been read or the
        // request has failed.
        return new HttpExecutor().execute(this);
    }

    public int getMethodCode() {
        return method.getCode();
    }

    public void logRequest() {
        HashMap<String, String> headers = this.headers.getHeaders();
        // Only POST logs its body, and encodeBody is used for nothing but this log line.
        if (method.equals(HttpMethod.POST)) {
            Logger.debugFormat("\n%s %s\n \tHeaders:%s\n \tBody: %s",
                    method.label, getFullUrl(), headers, encodeBody(this));
        } else {
            // GET/HEAD
            Logger.debugFormat("\n%s %s\n \tHeaders:%s",
                    method.label, getFullUrl(), headers);
        }
    }

    public String getFullUrl() {
        return HttpMethod.buildUrl(url, params);
    }
}
