package cn.m4399.operate.support.network;

/**
 * Both dispatchers enqueue directly on requestQueue, and ImageCache.create passes it on, so it
 * must be set before any of them run.
 */
public class NetworkConfig {
    static b.a.b.d requestQueue;
    /**
     * One policy instance is applied to every JsonTask and ResponseTask.
     */
    static b.a.b.b_2 retryPolicy = new b.a.b.b_2(15000, 0, 1.0F);
}
