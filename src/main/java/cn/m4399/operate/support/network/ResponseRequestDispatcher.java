/*
 * Adds an HttpRequest to the shared Volley queue and hands the raw result to a ResultCallback.
 * Volley parses on its network thread and delivers on the main thread. Success and failure both
 * arrive as a Result.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ResponseRequestDispatcher {
    public void send(HttpRequest request, ResultCallback<HttpResponse> caller) {
        request.logRequest();
        // Needs NetworkConfig.init to have run first. Each send creates a new task.
        NetworkConfig.requestQueue.add(new ResponseTask(request, caller));
    }

    /**
     * Delivers the raw answer on the main thread: success with the HttpResponse (status 0, the
     * HTTP status, headers and body), or a failure whose code and HttpResponse status are one of
     * HttpExecutor's codes 181 to 187, with its message.
     */
    private static class ResponseTask extends HttpTask<HttpResponse> {
        final ResultCallback<HttpResponse> callback;

        ResponseTask(HttpRequest request, final ResultCallback<HttpResponse> callback) {
            super(request, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int code = HttpExecutor.toErrorCode(error);
                    // A failure response carries only its code and, when Volley received an
                    // answer, the HTTP status. Its valid flag stays false, so toJsonObject returns
                    // null.
                    HttpResponse response = new HttpResponse().setStatusCode(code);
                    if (null != error.networkResponse) {
                        response.setHttpStatus(error.networkResponse.statusCode);
                    }
                    callback.onResult(failure(code, response));
                }
            });
            this.callback = callback;
            setRetryPolicy(NetworkConfig.retryPolicy);
        }

        @Override
        protected Response<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            // Missing headers or data are replaced with empty values, so HttpResponse's charset
            // lookup and logging never see null.
            Map<String, String> headers = null == response.headers
                    ? new HashMap<String, String>() : response.headers;
            byte[] body = null == response.data ? new byte[0] : response.data;
            HttpResponse httpResponse = new HttpResponse()
                    .setStatusCode(0)
                    .setHeaders(headers)
                    .setHttpStatus(response.statusCode)
                    .setBody(body, body.length)
                    .setValid(true);
            httpResponse.logResponse();
            return Response.success(httpResponse, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(HttpResponse response) {
            // The status code stays 0 inside the response, while the Result carries
            // Result.SUCCESS.
            callback.onResult(new Result<>(Result.SUCCESS, response));
        }
    }
}
