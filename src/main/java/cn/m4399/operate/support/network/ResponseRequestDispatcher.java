package cn.m4399.operate.support.network;

import cn.m4399.operate.util.ResultCallback;

public class ResponseRequestDispatcher {
    /**
     * The request is logged here, then wrapped and queued on the shared queue.
     */
    public void send(HttpRequest request, ResultCallback<HttpResponse> caller) {
        request.logRequest();
        NetworkConfig.requestQueue.a(new ResponseTask(request, caller));
    }

    private static class ResponseTask extends b.a.b.c<HttpResponse> {
        final HttpRequest request;
        final ResultCallback<HttpResponse> callback;

        ResponseTask(HttpRequest request, ResultCallback<HttpResponse> callback) {
            super(request.getTimeout(), request.getFullUrl(), new b.a.b.e() {
            });
            this.request = request;
            this.callback = callback;
            // Shares the same retry policy object as JsonTask.
            h(NetworkConfig.retryPolicy);
        }
    }
}
