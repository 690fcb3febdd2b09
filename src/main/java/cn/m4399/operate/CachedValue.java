/*
 * Caches a loader's result for ttlMillis. Age is measured on elapsedRealtime, so changes to the
 * wall clock do not affect expiry. get is synchronized, so callers on different threads never run
 * the loader at the same time.
 */
package cn.m4399.operate;

import android.os.SystemClock;

import cn.m4399.operate.util.Logger;

import java.util.concurrent.Callable;

/**
 * A value computed by a Callable and reused until it is older than the time to live.
 */
public class CachedValue<T> {
    private final Callable<T> loader;
    private final long ttlMillis;
    private T value;
    private long loadedAt;
    private boolean loaded;

    public CachedValue(Callable<T> loader, long ttlMillis) {
        this.loader = loader;
        this.ttlMillis = ttlMillis;
    }

    /**
     * Recomputes when expired. If the Callable throws, the last value is kept (null before the
     * first success) and the next call tries again.
     */
    public synchronized T get() {
        long now = SystemClock.elapsedRealtime();
        // Example: with ttl 60000 and a load at 1000, a call at 60999 reuses the value and a call
        // at 61000 reloads. A failed load leaves loaded and loadedAt unchanged.
        if (!loaded || now - loadedAt >= ttlMillis) {
            try {
                value = loader.call();
                loadedAt = now;
                loaded = true;
            } catch (Exception e) {
                Logger.logFormatError("Loading value failed: %s", e.getMessage());
            }
        }
        return value;
    }
}
