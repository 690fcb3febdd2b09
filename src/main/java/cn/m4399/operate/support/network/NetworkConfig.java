package cn.m4399.operate.support.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;

/**
 * Both dispatchers enqueue directly on requestQueue, and ImageCache.create passes it on, so it
 * must be set before any of them run.
 */
public class NetworkConfig {
    static RequestQueue requestQueue;
    /**
     * One policy instance is applied to every JsonTask and ResponseTask.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0F);
}
