package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Immersive status bar for Android 9 (API 28) and later: the window also lays out into the
 * display cutout, and the content runs under a transparent status bar. StatusBarHelper creates it
 * only on those versions.
 */
@TargetApi(Build.VERSION_CODES.P)
class StatusBarCompat {

    // 系统版本是否支持
    static final boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * The window may use the cutout area on the short edges (a notch at the top in portrait).
     */
    void applyLayoutParams(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    void applyActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        applyLayoutParams(params);
        window.setAttributes(params);

        // 内容延伸到透明状态栏下，StatusBarHelper 再为导航栏让出状态栏高度
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
