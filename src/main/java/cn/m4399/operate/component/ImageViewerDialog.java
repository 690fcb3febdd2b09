/*
 * Full-screen viewer for one image. The constructor resolves the image address against the page's
 * address, onCreateContent fills the black panel with a NetworkImageView that loads it, and a tap
 * or the back key dismisses the dialog.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.support.network.NetworkImageView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows one image of a page full screen. A tap or the back key closes it.
 */
public class ImageViewerDialog extends ContainerDialog {
    private final String imageUrl;

    /**
     * A relative imageUrl is resolved against pageUrl, the page that shows the image.
     */
    public ImageViewerDialog(Activity activity, String pageUrl, String imageUrl) {
        super(activity);
        setOwnerActivity(activity);
        this.imageUrl = resolve(pageUrl, imageUrl);
    }

    private static String resolve(String pageUrl, String imageUrl) {
        try {
            // Relative addresses resolve like links in the page: pic.png on a page at
            // /news/item.html becomes /news/pic.png on the same host, and an absolute imageUrl
            // stays as it is.
            return new URL(new URL(pageUrl), imageUrl).toString();
        } catch (MalformedURLException e) {
            // When pageUrl or the combination is malformed, imageUrl is used unchanged.
            return imageUrl;
        }
    }

    @Override
    protected void onCreateContent(FrameLayout panel) {
        NetworkImageView image = new NetworkImageView(getContext(), null);
        // FIT_CENTER scales the image to show all of it inside the screen, keeping its
        // proportions.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        panel.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Loading starts once the view is in the panel, and the address was already resolved in
        // the constructor.
        image.load(imageUrl);
    }

    @Override
    protected void onCloseRequested() {
        dismiss();
    }
}
