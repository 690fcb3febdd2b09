/*
 * An ImageView that runs every non-null bitmap set on it through an array of BitmapTransforms and
 * shows the last transform's drawable. Detaching from the window cancels the pending loader
 * request and clears the image. The default image and the error image can each be held as a
 * resource id, a drawable or a bitmap. Each setter clears the other two forms, so only the most
 * recently set form is kept.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * {@link ImageView} that applies {@link ImageCache.BitmapTransform}s to the bitmaps set on it.
 */
public class AllowSameURLNetworkImageView extends ImageView {
    /**
     * The in-flight loader request. onDetachedFromWindow cancels it and drops it.
     */
    private ImageLoader.ImageContainer request;

    // The default image ID that is set by {@link #setDefaultImageResId(int)}.
    private int defaultImageResId;
    // The error image ID that is set by {@link #setErrorImageResId(int)}.
    private int errorImageResId;

    /**
     * Together with defaultImageResId, at most one of these default forms is set at a time,
     * because each default setter zeroes or nulls the other two. The two error fields below follow
     * the same rule with errorImageResId.
     */
    private Drawable defaultImageDrawable;
    private Bitmap defaultImageBitmap;
    private Drawable errorImageDrawable;
    private Bitmap errorImageBitmap;
    /**
     * Applied in array order by setImageBitmap. When this is null, bitmaps are shown
     * untransformed.
     */
    private ImageCache.BitmapTransform[] transformers;

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws, so a change of drawable state shows without waiting for another layout or draw
        // request.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (null != request) {
            request.cancelRequest();
            // With a null bitmap, setImageBitmap skips the transforms and clears the ImageView
            // directly.
            setImageBitmap(null);
            // Dropping the reference makes a second detach skip the cancel.
            request = null;
        }
        super.onDetachedFromWindow();
    }

    public void setDefaultImageBitmap(Bitmap bitmap) {
        defaultImageResId = 0;
        defaultImageDrawable = null;
        defaultImageBitmap = bitmap;
    }

    public void setDefaultImageDrawable(Drawable drawable) {
        defaultImageResId = 0;
        defaultImageBitmap = null;
        defaultImageDrawable = drawable;
    }

    /**
     * Sets the default image resource ID.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageBitmap = null;
        defaultImageDrawable = null;
        defaultImageResId = defaultImage;
    }

    public void setErrorImageBitmap(Bitmap bitmap) {
        errorImageResId = 0;
        errorImageDrawable = null;
        errorImageBitmap = bitmap;
    }

    public void setErrorImageDrawable(Drawable drawable) {
        errorImageResId = 0;
        errorImageBitmap = null;
        errorImageDrawable = drawable;
    }

    /**
     * Sets the error image resource ID.
     */
    public void setErrorImageResId(int errorImage) {
        errorImageBitmap = null;
        errorImageDrawable = null;
        errorImageResId = errorImage;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Each transformer gets the latest BitmapDrawable in the chain. For example, with [A, B],
        // if A returns a BitmapDrawable a, then B transforms a. If A returns some other Drawable,
        // B still gets the original bitmap's drawable.
        if (null != bitmap && null != transformers) {
            Drawable result = null;
            BitmapDrawable source = new BitmapDrawable(bitmap);
            // Each transformer works on what the one before made, while that is a bitmap.
            for (ImageCache.BitmapTransform t : transformers) {
                result = t.transform(source);
                if (result instanceof BitmapDrawable) {
                    source = (BitmapDrawable) result;
                }
            }
            // Only the last transformer's output counts. If it returns null, or the array is
            // empty, the untouched bitmap is shown even when earlier transformers produced
            // drawables.
            if (null != result) {
                super.setImageDrawable(result);
                return;
            }
        }
        super.setImageBitmap(bitmap);
    }
}
