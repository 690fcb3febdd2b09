package cn.m4399.operate.support.network;

import cn.m4399.operate.util.ResultCallback;

import com.android.volley.Request;
import com.android.volley.Response;

public class ResponseRequestDispatcher {
    /**
     * The request is logged here, then wrapped and queued on the shared queue.
     */
    public void send(HttpRequest request, ResultCallback<HttpResponse> caller) {
        request.logRequest();
        NetworkConfig.requestQueue.a(new ResponseTask(request, caller));
    }

    private static class ResponseTask extends Request<HttpResponse> {
        final HttpRequest request;
        final ResultCallback<HttpResponse> callback;

        ResponseTask(HttpRequest request, ResultCallback<HttpResponse> callback) {
            super(request.getTimeout(), request.getFullUrl(), new Response.ErrorListener() {
            });
            this.request = request;
            this.callback = callback;
            // Shares the same retry policy object as JsonTask.
            h(NetworkConfig.retryPolicy);
        }
    }
}
