package cn.m4399.operate.support.network;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

/**
 * The Volley request both dispatchers queue: it sends the HttpRequest's body, headers and
 * content type to the request's full url.
 */
abstract class HttpTask<T> extends Request<T> {
    final HttpRequest request;

    HttpTask(HttpRequest request, Response.ErrorListener listener) {
        // Uses getFullUrl, which includes params but not the body map.
        super(request.getTimeout(), request.getFullUrl(), listener);
        this.request = request;
    }

    @Override
    protected Map<String, String> getParams() {
        return request.body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return request.headers.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return request.getContentType();
    }
}
