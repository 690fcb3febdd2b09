/*
 * Makes a window immersive on Android 9 and later. applyLayoutParams only lets the window use the
 * cutout on the short edges. applyActivity adds that to the activity window's attributes, turns on
 * FLAG_FULLSCREEN, and adds the immersive system UI flags to the decor view.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Immersive status bar for Android 9 (API 28) and later: the window also lays out into the
 * display cutout, and hides the status bar the way a fullscreen game does. StatusBarHelper creates
 * it only on those versions.
 */
@TargetApi(Build.VERSION_CODES.P)
class StatusBarCompat {

    // 系统版本是否支持
    static final boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * The window may use the cutout area on the short edges (a notch at the top in portrait, at a
     * side in landscape).
     */
    void applyLayoutParams(WindowManager.LayoutParams params) {
        // Works on any LayoutParams passed in, and the caller must set the params on a window for
        // the change to apply.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * Cutout mode plus the fullscreen flags: the status bar hides (a swipe shows it for a moment),
     * so the activity counts as immersive afterwards (Activities.isImmersive).
     */
    void applyActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        // getAttributes is edited and then written back with setAttributes, which makes the window
        // apply the change.
        WindowManager.LayoutParams params = window.getAttributes();
        applyLayoutParams(params);
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);

        View decorView = window.getDecorView();
        // OR-ing with the current visibility keeps flags the host already set. LAYOUT_STABLE and
        // LAYOUT_FULLSCREEN let content draw under the status bar area, and IMMERSIVE_STICKY hides
        // the bar again after a swipe reveals it.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
