package cn.m4399.operate.support.network;

import org.json.JSONObject;

import cn.m4399.operate.util.ResultCallback;

import com.android.volley.Request;
import com.android.volley.Response;

public class JsonRequestDispatcher {

    /**
     * Logs before queueing, so the log line appears even if the request never runs.
     */
    public <T> void send(HttpRequest request, Class<T> clazz, ResultCallback<T> caller) {
        request.logRequest();
        NetworkConfig.requestQueue
                .a(new JsonTask<T>(request, clazz, caller));
    }

    private static class JsonTask<T> extends Request<JSONObject> {
        final HttpRequest request;
        final Class<T> responseType;
        final ResultCallback<T> callback;

        JsonTask(HttpRequest request, Class<T> responseType, ResultCallback<T> callback) {
            // Uses getFullUrl, which includes params but not the body map.
            super(request.getTimeout(), request.getFullUrl(), new Response.ErrorListener() {
            });
            this.request = request;
            this.responseType = responseType;
            this.callback = callback;
            // Every JSON task uses the single shared retry policy from NetworkConfig.
            h(NetworkConfig.retryPolicy);
        }
    }
}
