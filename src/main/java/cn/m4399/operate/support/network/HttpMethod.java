/*
 * Maps each supported verb to its wire name and its Volley method code, and opens blocking
 * HttpURLConnections for the same requests. openConnection sets SSL handling, the shared retry
 * timeout, caching and headers before any bytes go out, and for POST writes the encoded body last,
 * since writing opens the connection. buildUrl and openConnection share encodeParams, so query
 * strings and form bodies are encoded the same way.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The request methods the SDK sends. The code is Volley's Request.Method value, so a request's
 * method can be handed to Volley as it is.
 */
public enum HttpMethod {
    GET("GET", Request.Method.GET),
    HEAD("HEAD", Request.Method.HEAD),
    POST("POST", Request.Method.POST);

    /**
     * The verb string handed to setRequestMethod, so it must match the HTTP name exactly.
     */
    final String label;
    private final int code;

    HttpMethod(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Opens the connection for a blocking request: the full URL, the request's headers, the
     * shared timeout, and for POST the form-encoded body, already written. HTTPS trusts any
     * certificate and host while Options.ignoreSslError is set.
     */
    HttpURLConnection openConnection(HttpRequest request) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        NetworkConfig.applySslOption(connection);

        // Connect and read both use the retry policy's current timeout, so each phase may wait
        // that long on its own.
        int timeout = NetworkConfig.retryPolicy.getCurrentTimeout();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(label);
        for (Map.Entry<String, String> header : request.headers.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // Only POST sends a body; GET and HEAD carry their params in the full URL alone.
        if (this == POST) {
            // The length must count encoded bytes, not characters, because fixed-length streaming
            // refuses a body of any other size.
            byte[] body = encodeParams(request.body).getBytes("UTF-8");
            // Every property has to be set here, before getOutputStream connects; after that it
            // can no longer change.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    /**
     * Appends the params as a URL-encoded query, after "&" when the URL already has one. No
     * params leaves the URL unchanged. Example: ("https://h/p", {a=1}) gives "https://h/p?a=1".
     */
    public static String buildUrl(String url, Map<String, String> params) {
        String query = encodeParams(params);
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * key=value pairs joined by "&", both URL-encoded in UTF-8; "" for a null or empty map.
     */
    private static String encodeParams(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            // Pairs follow the map's iteration order. Example: {"a b"="c&d"} gives "a+b=c%26d",
            // and a null value for "a b" gives "a+b=".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(
                                entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
