package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image loader configured by a cache mode: modes 0 and 1 keep no bitmaps in memory,
 * modes 2 and 3 use an LRU memory cache.
 */
public class ImageCache extends ImageLoader {
    // Inside this class the simple name ImageCache is ImageLoader's inherited ImageCache
    // interface, so the class itself is named in full.
    static cn.m4399.operate.support.network.ImageCache instance;
    private int cacheMode;

    private ImageCache(RequestQueue queue, BitmapCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Lazily built with mode 2, an LRU memory cache, on first call.
     */
    public static cn.m4399.operate.support.network.ImageCache getInstance() {
        if (null == instance) {
            instance = create(2);
        }
        return instance;
    }

    /**
     * Mode chooses two things independently. 0 and 1 get no memory cache, and any other value gets
     * the LRU. 1 and 3 pass true to the request flag set in makeImageRequest.
     */
    public static cn.m4399.operate.support.network.ImageCache create(int cacheMode) {
        BitmapCache cache;
        if (cacheMode == 0
                || cacheMode == 1) {
            cache = new NullBitmapCache();
        } else {
            cache = new LruBitmapCache();
        }
        cn.m4399.operate.support.network.ImageCache instance =
                new cn.m4399.operate.support.network.ImageCache(NetworkConfig.requestQueue, cache);
        instance.cacheMode = cacheMode;
        return instance;
    }

    public interface BitmapCache extends ImageLoader.ImageCache {
    }

    static class NullBitmapCache implements BitmapCache {
        @Override
        public Bitmap getBitmap(String key) {
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Keeps nothing.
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
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    @Override
    protected Request<Bitmap> makeImageRequest(
            String requestUrl,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            final String cacheKey) {
        // The loader's own callbacks cache the bitmap and hand it to every waiting view.
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };
        Request<Bitmap> request = new ImageRequest(
                requestUrl, listener, maxWidth, maxHeight,
                scaleType, Bitmap.Config.ARGB_8888, errorListener);
        // Modes 1 and 3 pass true, modes 0 and 2 pass false.
        request.setShouldCache(cacheMode == 1 || cacheMode == 3);
        return request;
    }

    public interface BitmapTransform {
        Drawable transform(BitmapDrawable resource);
    }
}
