/*
 * Uses application-wide lifecycle callbacks to track which bound activities are in front, and
 * pauses or resumes one web view when that set becomes empty or non-empty. Callbacks only arrive
 * between attach and detach. An activity should be bound while it is in front, because bind counts
 * it as resumed at once. Destroyed activities are unbound automatically.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the page's video playing while one of the bound activities is in front, and pauses the
 * page when the last of them leaves the front. The user centre binds the game's activity, the
 * fullscreen video screen binds its own, so the page keeps playing when one hands over to the other.
 */
public class VideoController implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> bound = new HashSet<>();
    /**
     * Bound activities in front. An activity counts as in front from the moment it is bound.
     */
    private final Set<Activity> resumed = new HashSet<>();
    /**
     * Guards against registering twice, which would deliver every lifecycle event twice.
     */
    private boolean attached;

    public VideoController(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void attach() {
        if (!attached) {
            application.registerActivityLifecycleCallbacks(this);
            attached = true;
        }
    }

    public void detach() {
        if (attached) {
            application.unregisterActivityLifecycleCallbacks(this);
            attached = false;
        }
    }

    public void bind(Activity activity) {
        // add returns false for a duplicate, so binding an activity that is already bound does not
        // mark it as in front again, even if it is paused.
        if (activity != null && bound.add(activity)) {
            resumed.add(activity);
        }
    }

    public void unbind(Activity activity) {
        bound.remove(activity);
        // Leaves the view playing even when this empties resumed; only onActivityPaused pauses it.
        resumed.remove(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (bound.contains(activity)) {
            // Resumes only when the set goes from empty to non-empty, for example after the last
            // bound activity paused; later activities are just added.
            if (resumed.isEmpty()) {
                webView.resume();
            }
            resumed.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // remove returns false for unbound or already paused activities, so those never pause the
        // view.
        if (resumed.remove(activity) && resumed.isEmpty()) {
            webView.pause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the destroyed activity from both sets; because unbind never pauses, the view stays
        // in whatever state it was.
        unbind(activity);
    }
}
