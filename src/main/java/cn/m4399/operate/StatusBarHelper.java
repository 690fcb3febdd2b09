/*
 * Decides whether the SDK's windows draw under the status bar and, when they do, pushes their top
 * bar or web container down by the status-bar height. A window counts as fullscreen from either of
 * two static sources: the flag from setFullscreenEnabled together with StatusBarCompat.available,
 * or, on Android 9 and later where a compat object exists, a landscape game config read by
 * checkRuntime, which also records currentMode. applyForDialog and applyForActivity first require
 * the owner activity to be immersive, then applyToWindow adjusts the views. applyToLayoutParams
 * and adjustActivity hand over to the compat object only while fullscreen holds.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.Activities;

/**
 * 沉浸式状态栏适配
 */
public class StatusBarHelper {

  // 沉浸状态
  private static boolean fullscreenEnabled;
  // SDK 当前的状态：1 随横屏游戏全屏（checkRuntime 设置），0 不沉浸
  private static int currentMode = 0;
  // 缓存状态栏高度
  private static int cachedBarHeight = 0;
  // 根据版本选取状态栏控制器
  private static final StatusBarCompat compat = createCompat();

  /**
   * Reads the platform dimen "status_bar_height" and caches it for the process. A result of 0 is
   * never cached, so in that case the lookup repeats on every call.
   */
  public static int getStatusBarHeight(Context context) {
    if (cachedBarHeight != 0) {
      return cachedBarHeight;
    }

    Resources resources = context.getResources();
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    cachedBarHeight = resources.getDimensionPixelSize(resourceId);
    return cachedBarHeight;
  }

  public static void applyForDialog(Dialog dialog) {
    if (!Activities.isImmersive(dialog.getOwnerActivity())) {
      return;
    }

    applyToWindow(dialog.getWindow());
  }

  public static void applyForActivity(Activity activity) {
    if (!Activities.isImmersive(activity)) {
      return;
    }

    applyToWindow(activity.getWindow());
  }

  private static void applyToWindow(Window window) {
    // 沉浸下执行不同的 margin 设置
    if ((fullscreenEnabled && StatusBarCompat.available) || (isFullscreen() && currentMode != 0)) {
      View layout = window.findViewById(android.R.id.content);
      // A found navigation bar takes precedence: the web container views are then left untouched.
      View navigationBar = layout.findViewById(ResUtils.getViewId("m4399_navigation_bar"));
      if (null != navigationBar) {
        applyTopMargin(navigationBar, window);
      } else {
        // 网页容器
        View webviewParent = layout.findViewById(ResUtils.getViewId("m4399_webview_parent"));
        // The web container and its error view are shifted independently, and either one may be
        // absent.
        View webviewError = layout.findViewById(ResUtils.getViewId("m4399_webview_stub_error_view"));
        if (null != webviewParent) {
          applyTopMargin(webviewParent, window);
        }

        if (null != webviewError) {
          applyTopMargin(webviewError, window);
        }
      }
    }
  }

  /**
   * Linear and relative params get a top margin equal to the bar height, and setMargins also sets
   * the left, right and bottom margins to 0. Frame params grow taller and take top padding
   * instead. Views with any other params type are left as they are.
   */
  private static void applyTopMargin(View view, Window window) {
    if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
      params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
      view.setLayoutParams(params);
    } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      // 高度增加状态栏高度，并以内边距让出状态栏区域
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
      // For example, if dpToPx(56) gives 168px and the bar is 72px, the view becomes 240px tall
      // with 72px of top padding, so 168px remains for its content.
      params.height = ResUtils.dpToPx(56.0F) + getStatusBarHeight(window.getContext());
      view.setLayoutParams(params);
      view.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
    } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
      params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
      view.setLayoutParams(params);
    }
  }

  /**
   * Hands the params to the compat controller only while isFullscreen holds; otherwise they are
   * left unchanged.
   */
  public static void applyToLayoutParams(WindowManager.LayoutParams params) {
    if (isFullscreen()) {
      compat.applyLayoutParams(params);
    }
  }

  /**
   * Counts only together with StatusBarCompat.available, both in applyToWindow and in
   * isFullscreen.
   */
  public static void setFullscreenEnabled(boolean enabled) {
    fullscreenEnabled = enabled;
  }

  @SuppressLint("AnnotateVersionCheck")
  private static boolean isApiSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
  }

  public static void adjustActivity(Activity activity) {
    if (isFullscreen()) {
      compat.applyActivity(activity);
    }
  }

  /**
   * Runs once, in the static initializer. Below Android 9 it gives null, and isFullscreen then
   * never calls checkRuntime.
   */
  private static StatusBarCompat createCompat() {
    return isApiSupported() ? new StatusBarCompat() : null;
  }

  /**
   * Has a side effect: when a compat object exists and the first clause fails, it updates
   * currentMode.
   */
  private static boolean isFullscreen() {
    return (fullscreenEnabled && StatusBarCompat.available) || (compat != null && checkRuntime());
  }

  /**
   * Returns the value from the last checkRuntime run; it stays 0 until isFullscreen runs with a
   * compat object.
   */
  public static int getCurrentMode() {
    return currentMode;
  }

  /**
   * Android 9 and later only (compat exists). The game's orientation sets the SDK's mode: a
   * landscape game runs fullscreen, over the cutout, and the SDK's windows follow it (mode 1); a
   * portrait game keeps its status bar (mode 0). Before init there is no game: mode 0.
   */
  private static boolean checkRuntime() {
    // The config is null before init, which gives mode 0.
    GameSession config = OperateCore.getInstance().getConfig();
    currentMode = config != null && config.isLandscape() ? 1 : 0;
    return currentMode != 0;
  }
}
