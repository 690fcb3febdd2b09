/*
 * Looks up resources by name in the host app's package and measures the screen. It uses the
 * application context from SdkConfig and the top activity from SdkContext. getIdentifier returns 0
 * for a name that does not exist, so each get...Id method yields 0 rather than throwing. Display
 * metrics come from the top activity's display when there is one and from the app resources
 * otherwise; dpToPx and the screen sizes are computed from them.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import cn.m4399.operate.provider.SdkContext;

public class ResUtils {

    private static Activity getTopActivity() {
        return SdkContext.getInstance().getActivity();
    }

    private static Context getAppContext() {
        return SdkConfig.getContext();
    }

    private static int getIdentifier(String name, String type) {
        // Searches the app's own package, so resources must be present in the host app under these
        // names.
        return getResources().getIdentifier(name, type, getAppContext().getPackageName());
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getViewId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getArrayId(String name) {
        return getIdentifier(name, "array");
    }

    public static int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Falls back to the resources' metrics when there is no top activity.
        if (getTopActivity() == null) {
            return getResources().getDisplayMetrics();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getTopActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static String getStringValue(int id) {
        return getAppContext().getString(id);
    }

    public static String getStringFormat(int id, Object... args) {
        return getAppContext().getString(id, args);
    }

    /**
     * For example, at density 2.75, 10 dp is 27.5 px, which the int cast truncates to 27.
     */
    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()
        );
    }

    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    public static int getDimensionOffset(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    /**
     * True when the top activity's window has a display cutout (a notch). Needs API 28 and an
     * attached window; otherwise false.
     */
    public static boolean isNotchScreen() {
        Activity activity = getTopActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The rotation (Surface.ROTATION_0 to ROTATION_270) of the display the window is on, which
     * is where the status bar sits.
     */
    public static int getStatusBarRotation(Window window) {
        return window.getWindowManager().getDefaultDisplay().getRotation();
    }
}
