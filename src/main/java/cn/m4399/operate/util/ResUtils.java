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

    private static int getIdentifier2(String name, String type) {
        return getResources2().getIdentifier(name, type, getAppContext().getPackageName());
    }

    public static int getLayoutId(String name) {
        return getIdentifier2(name, "layout");
    }

    public static int getColorId(String name) {
        return getIdentifier2(name, "color");
    }

    public static int getStringId(String name) {
        return getIdentifier2(name, "string");
    }

    public static int getStyleId(String name) {
        return getIdentifier2(name, "style");
    }

    public static int getDrawableId(String name) {
        return getIdentifier2(name, "drawable");
    }

    public static int getAnimId(String name) {
        return getIdentifier2(name, "anim");
    }

    public static int getViewId(String name) {
        return getIdentifier2(name, "id");
    }

    public static int getArrayId(String name) {
        return getIdentifier2(name, "array");
    }

    public static int getDimenId(String name) {
        return getIdentifier2(name, "dimen");
    }

    public static int getScreenWidth() {
        return getDisplayMetrics2().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    public static int getColor2(int id) {
        return getResources2().getColor(id);
    }

    public static Resources getResources2() {
        return getAppContext().getResources();
    }

    public static DisplayMetrics getDisplayMetrics2() {
        // Falls back to the resources' metrics when there is no top activity.
        if (getTopActivity() == null) {
            return getResources2().getDisplayMetrics();
        }

        DisplayMetrics debugMetrics = new DisplayMetrics();
        getTopActivity().getWindowManager().getDefaultDisplay().getMetrics(debugMetrics);
        return debugMetrics;
    }

    public static String getStringValue(int id) {
        return getAppContext().getString(id);
    }

    public static String getStringFormat(int id, Object... args) {
        return getAppContext().getString(id, args);
    }

    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics2()
        );
    }

    public static Drawable getDrawable2(int id) {
        return getResources2().getDrawable(id);
    }

    public static int getDimensionOffset(int id) {
        return (int) getResources2().getDimensionPixelOffset(id);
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
