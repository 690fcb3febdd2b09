/*
 * Builds and fires the Intent for a HostActivity: of picks the starting activity and host class,
 * fragment and args or extra fill in the page, and start or startForResult sends it. The fragment
 * class travels by name, and the arguments as a Bundle under HostActivity's keys.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.util.UiUtils;

/**
 * Starts a HostActivity that shows a fragment class with its arguments.
 */
public class ActivityLauncher {

    private final Activity from;
    private final Class<? extends HostActivity> host;
    /**
     * Must be set before start or startForResult, as buildIntent reads its name.
     */
    private Class<? extends BaseFragment> fragment;
    private Bundle args = new Bundle();

    private ActivityLauncher(Activity from, Class<? extends HostActivity> host) {
        this.from = from;
        this.host = host;
    }

    public static ActivityLauncher of(Activity from, Class<? extends HostActivity> host) {
        return new ActivityLauncher(from, host);
    }

    public ActivityLauncher fragment(Class<? extends BaseFragment> fragment) {
        this.fragment = fragment;
        return this;
    }

    /**
     * Replaces the fragment's arguments.
     */
    public ActivityLauncher args(Bundle args) {
        // Strings added with extra before this call are dropped; later extra calls write into the
        // new bundle.
        this.args = args;
        return this;
    }

    /**
     * Adds one string to the fragment's arguments.
     */
    public ActivityLauncher extra(String key, String value) {
        args.putString(key, value);
        return this;
    }

    private Intent buildIntent() {
        return new Intent(from, host)
                .putExtra(HostActivity.KEY_FRAGMENT_CLASS, fragment.getName())
                .putExtra(HostActivity.KEY_FRAGMENT_ARGS, args);
    }

    public void start() {
        UiUtils.startActivityWithAnim(from, buildIntent());
    }

    public void startForResult(int requestCode) {
        // Goes past startActivityWithAnim; the result returns to from's onActivityResult.
        from.startActivityForResult(buildIntent(), requestCode);
    }
}
