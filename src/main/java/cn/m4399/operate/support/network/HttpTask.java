/*
 * Adapts an HttpRequest to Volley: the constructor passes its method code and full url, and Volley
 * later reads params, headers and content type through the overrides, straight from the held
 * request. Subclasses add response parsing and delivery; failure builds the failed Result for a
 * code.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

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
        super(request.getMethodCode(), request.getFullUrl(), listener);
        this.request = request;
    }

    /**
     * A failed request: code is one of HttpExecutor's codes 181 to 187, with its message.
     */
    static <D> Result<D> failure(int code, D data) {
        // The code's string resource comes from errorMessages and is turned into text here.
        String message = ResUtils.getStringValue(HttpResponse.errorMessages.get(code));
        return new Result<>(code, false, message, data);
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
