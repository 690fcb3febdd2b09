/*
 * Inflates an optional extension layout into a login screen's container.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Extra views a login screen shows in its extension container.
 */
public class ExtendViews {

    /**
     * Inflates the layout into the container. Without a container or with layout 0 nothing is
     * added.
     */
    public static void attach(ViewGroup container, int layout) {
        if (container == null || layout == 0) {
            return;
        }

        // With attachToRoot true, the inflated views are added to container directly and use its
        // layout params.
        LayoutInflater.from(container.getContext()).inflate(layout, container, true);
    }
}
