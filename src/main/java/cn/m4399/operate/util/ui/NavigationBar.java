/*
 * Thin wrapper over a view that holds the bar. Each method looks up its child afresh by id and
 * returns this, so calls chain in any order. A child missing from the root is skipped instead of
 * failing, which lets the same code serve layouts with only part of the bar.
 */
package cn.m4399.operate.util.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * The navigation bar of a page (layout m4399_ope_navigation_bar): a return button
 * (m4399_nav_return), a title (m4399_nav_title) and a slot for tools on the right
 * (m4399_nav_tools). It works on any view that contains the bar.
 */
public class NavigationBar {

    private final View root;

    public NavigationBar(View root) {
        this.root = root;
    }

    public NavigationBar onBack(View.OnClickListener listener) {
        View back = root.findViewById(ResUtils.getViewId("m4399_nav_return"));
        if (back != null) {
            back.setOnClickListener(listener);
        }
        return this;
    }

    public NavigationBar title(CharSequence title) {
        // The title view must be a TextView, or the cast fails.
        TextView view = (TextView) root.findViewById(ResUtils.getViewId("m4399_nav_title"));
        if (view != null) {
            view.setText(title);
        }
        return this;
    }

    /**
     * Puts the tools layout in the tool slot, replacing earlier tools, and binds each item's click
     * to the view of its id.
     */
    public NavigationBar tools(int layout, ToolItem... items) {
        ViewGroup slot = (ViewGroup) root.findViewById(ResUtils.getViewId("m4399_nav_tools"));
        if (slot == null) {
            return this;
        }
        // Clearing the slot first keeps repeated calls from stacking tool layouts.
        slot.removeAllViews();
        // Inflated with the slot as parent but not attached, so the slot's layout params apply,
        // then added explicitly.
        View tools = LayoutInflater.from(root.getContext()).inflate(layout, slot, false);
        slot.addView(tools);
        // Ids are looked up only inside the new tools layout; an id it lacks is skipped, and with
        // no items the layout shows without listeners.
        for (ToolItem item : items) {
            View view = tools.findViewById(item.viewId);
            if (view != null) {
                view.setOnClickListener(item.listener);
            }
        }
        return this;
    }

    /**
     * Pairs a view id in the tools layout with its click listener.
     */
    public static class ToolItem {
        final int viewId;
        final View.OnClickListener listener;

        public ToolItem(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
