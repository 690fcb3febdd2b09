/*
 * Works out how much bottom space the system navigation bar takes for the current activity.
 * getBottomInset returns 0 unless the layout is immersive or the real display is larger than the
 * app display on the bar's side. It also returns 0 when a brand-specific global setting reports
 * the bar hidden. Otherwise it reads the platform navigation_bar_height dimension, but only when
 * the bar is judged visible from the status bar mode or the navigation bar background view.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.GameSession;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.util.DeviceUtils;

public class NavigationBarHelper {

    /**
     * Fallback answer for isNavBarVisible when the activity has no navigation bar background view.
     */
    private static boolean navBarVisible;

    /**
     * 获取底部导航栏高度
     */
    private static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        if (isNavBarVisible(activity)) {
            // Looks up the framework's own dimension. A missing resource gives id 0 and therefore
            // a height of 0.
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static int getBottomInset(boolean isImmersive, Context context) {
        if (!isImmersive && !isNavBarSupported(context)) {
            return 0;
        }
        if (isNavBarHidden(context)) {
            // 底部导航栏隐藏
            return 0;
        }
        // context must be an Activity here and in isNavBarSupported; any other Context makes the
        // cast throw ClassCastException.
        return getNavigationBarHeight((Activity) context);
    }

    /**
     * 判断底部导航栏是否存在
     */
    private static boolean isNavBarSupported(Context context) {
        // getRealSize needs API 17 (JELLY_BEAN_MR1), so older devices report no bar.
        if (DeviceUtils.sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Activity activity = (Activity) context;
        // The bar takes its room from the real screen: the app's display is shorter than the
        // screen in portrait, narrower in landscape (the bar sits at the side there).
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        GameSession config = OperateCore.getInstance().getConfig();
        // Without a session config the portrait comparison is used. For example, a real size of
        // 1080x2340 against an app display of 1080x2210 in portrait gives true.
        return config != null && config.isLandscape() ? real.x > width : real.y > height;
    }

    private static String getNavBarSettingKey() {
        // Each brand reads a different Settings.Global key. An empty or unknown brand falls back
        // to navigationbar_is_min.
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 底部导航栏是否隐藏
     */
    private static boolean isNavBarHidden(Context context) {
        int status = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A missing setting reads as 0, which means not hidden.
            status = Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0);
        }
        return status != 0;
    }

    /**
     * 底部导航栏是否可见
     */
    private static boolean isNavBarVisible(Activity activity) {
        // Any status bar mode other than 0 counts as visible without checking views.
        if (StatusBarHelper.getCurrentMode() != 0) {
            return true;
        }
        View navigationBarBg = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationBarBg = activity.findViewById(android.R.id.navigationBarBackground);
        }
        if (navigationBarBg == null) {
            return navBarVisible;
        }
        // Only VISIBLE counts as shown.
        return navigationBarBg.getVisibility() != View.GONE && navigationBarBg.getVisibility() != View.INVISIBLE;
    }
}
