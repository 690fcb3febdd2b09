package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image loader configured by a cache mode: modes 0 and 1 keep no bitmaps in memory,
 * modes 2 and 3 use an LRU memory cache.
 */
public class ImageCache extends ImageLoader {
    static ImageCache instance;
    private int cacheMode;

    private ImageCache(RequestQueue queue, BitmapCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Lazily built with mode 2, an LRU memory cache, on first call.
     */
    public static ImageCache getInstance() {
        if (null == instance) {
            instance = create(2);
        }
        return instance;
    }

    /**
     * Mode chooses two things independently. 0 and 1 get no memory cache, and any other value gets
     * the LRU. 1 and 3 pass true to the request flag set in e.
     */
    public static ImageCache create(int cacheMode) {
        BitmapCache cache;
        if (cacheMode == 0
                || cacheMode == 1) {
            cache = new NullBitmapCache();
        } else {
            cache = new LruBitmapCache();
        }
        ImageCache instance = new ImageCache(NetworkConfig.requestQueue, cache);
        instance.cacheMode = cacheMode;
        return instance;
    }

    public interface BitmapCache extends ImageLoader.ImageCache {
    }

    static class NullBitmapCache implements BitmapCache {
        @Override
        public Bitmap a(String key) {
            return null;
        }
    }

    /**
     * Budget 8 * 1024 * 1024 = 8388608 bytes, measured by sizeOf. A 100x100 ARGB_8888 bitmap costs
     * 400 * 100 = 40000 bytes, so about 209 fit before eviction.
     */
    public static class LruBitmapCache extends LruCache<String, Bitmap> implements BitmapCache {
        public LruBitmapCache() {
            super(8 * 1024 * 1024);
        }

        @Override
        public Bitmap a(String url) {
            return get(url);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    @Override
    protected Request<Bitmap> e(
            String requestUrl,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
        };
        Request<Bitmap> request = new ImageRequest(
                requestUrl, listener, maxWidth, maxHeight,
                scaleType, Bitmap.Config.ARGB_8888, errorListener) {
        };
        // Modes 1 and 3 pass true, modes 0 and 2 pass false.
        request.i(cacheMode == 1 || cacheMode == 3);
        return request;
    }

    public interface BitmapTransform {
        Drawable transform(BitmapDrawable resource);
    }
}
