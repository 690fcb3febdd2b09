/*
 * A Volley NetworkImageView that loads its URL through the SDK's configured image loader. Every
 * non-null bitmap it receives goes through the given BitmapTransforms, and the last transform's
 * drawable is shown.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.util.SdkConfig;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {
    private ImageCache.BitmapTransform[] transformers;

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void load(String url, ImageCache.BitmapTransform... transformers) {
        super.setImageUrl(url, SdkConfig.getImageLoader());
        this.transformers = transformers;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (null != bitmap && null != transformers) {
            Drawable result = null;
            BitmapDrawable source = new BitmapDrawable(bitmap);
            // Each transformer gets the latest BitmapDrawable in the chain. If the last one
            // returns null, or there are no transformers, the plain bitmap is shown.
            for (ImageCache.BitmapTransform t : transformers) {
                result = t.transform(source);
                if (result instanceof BitmapDrawable) {
                    source = (BitmapDrawable) result;
                }
            }
            if (null != result) {
                super.setImageDrawable(result);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }
}
