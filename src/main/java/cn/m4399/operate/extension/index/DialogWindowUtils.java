/*
 * Static helpers shared by the floating SDK dialogs. They cover sizing from visible display
 * frames, close broadcasts keyed by the game key, window flags and style for landscape or
 * portrait, notch filling and placeholder visibility. getVisibleEdge caches the measured width and
 * height in static fields and re-measures only when the cache is empty or a dirty flag is set.
 * setLayoutDirty sets that flag, and getVisibleEdge clears it. registerCloseReceiver hands back a
 * receiver that the caller must later pass to unregisterCloseReceiver. registerDisplayListener is
 * paired with unregisterDisplayListener in the same way.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.ResUtils;

public class DialogWindowUtils {

    /**
     * Last accepted visible width and screen height, in pixels. A value of 0 means nothing has
     * been measured yet, which forces a measurement.
     */
    private static int cachedWidth;
    private static int cachedHeight;
    private static boolean sizeDirty;
    /**
     * Set through setLayoutDirty and cleared by the next re-measure in getVisibleEdge. Each
     * setLayoutDirty(true) therefore buys one fresh measurement.
     */
    private static boolean layoutDirty;

    /**
     * Both actions end with the game key, so receivers of another game do not match. These static
     * initialisers run at class load, so OperateCore's config must be ready before this class is
     * first used.
     */
    private static final String userCenterAction =
            "new.handler.close.user.center"
                    + OperateCore.getInstance().getConfig().getGameKey();

    /**
     * A separate action, so the secondary window can be closed without sending the user-centre
     * action.
     */
    private static final String viceAction =
            "for.other.component.new.handler.close.user.center."
                    + OperateCore.getInstance().getConfig().getGameKey();

    /**
     * A no-op base listener. Subclasses override only the callbacks they need, as UserCenterDialog
     * does for onDisplayChanged.
     */
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int i) {}

        @Override
        public void onDisplayChanged(int i) {}

        @Override
        public void onDisplayRemoved(int i) {}
    }

    /**
     * Returns the cached width for type "right" and the cached height for any other type. It
     * returns 0 when there is no current activity, dialog window or decor view. With a landscape
     * config, the larger cached value is the width and the smaller is the height. For example, a
     * cache of 1080 x 2340 gives "right" = 2340 and "height" = 1080. In portrait the cache is
     * returned as stored.
     */
    public static int getVisibleEdge(Window dialogWindow, String type) {
        Activity activity = SdkContext.getInstance().getActivity();
        if (activity == null || dialogWindow == null) {
            return 0;
        }

        Window activityWindow = activity.getWindow();
        if (activityWindow == null) {
            return 0;
        }
        View decorView = activityWindow.getDecorView();
        if (decorView == null) {
            return 0;
        }
        Rect dialogRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(dialogRect);
        int activityLeft = dialogRect.left;
        // This holds the frame's right edge, not yet a width.
        int activityWidth = dialogRect.right;

        decorView = dialogWindow.getDecorView();
        dialogRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(dialogRect);
        int dialogWidth = dialogRect.right;

        if (cachedWidth == 0 || sizeDirty || layoutDirty) {
            // Below API 28, the right edge becomes a width by subtracting the activity frame's
            // left edge; on API 26 the dialog frame's right edge is used in its place. From API 28
            // on, the right edge is taken as the width directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    // API 26 上改用 Dialog 窗口的可见宽度
                    activityWidth = dialogWidth;
                }
                activityWidth = Math.abs(activityWidth) - activityLeft;
            }
            // 滤除 50dp 以内的误差
            if (Math.abs(activityWidth - cachedWidth) > ResUtils.dpToPx(50)) {
                // The cache only moves on large changes. At density 3, 50dp is 150 px: a cache of
                // 1080 stays put when 1200 is measured (a difference of 120) but becomes 1300 when
                // 1300 is measured (a difference of 220).
                cachedWidth = activityWidth;
            }
            // The height comes from the full screen height, not from a visible frame, and follows
            // the same 50dp rule.
            int screenHeight = ResUtils.getScreenHeight();
            if (Math.abs(screenHeight - cachedHeight) > ResUtils.dpToPx(50)) {
                cachedHeight = screenHeight;
            }
            // After this, calls reuse the cache until setLayoutDirty(true) is called again.
            layoutDirty = false;
        }

        boolean landscape = OperateCore.getInstance().getConfig().isLandscape();

        int landscapeWidth =
                cachedWidth > cachedHeight ? cachedWidth : cachedHeight;
        int landscapeHeight =
                cachedHeight < cachedWidth ? cachedHeight : cachedWidth;

        int width = landscape ? landscapeWidth : cachedWidth;
        int height = landscape ? landscapeHeight : cachedHeight;

        return "right".equals(type) ? width : height;
    }

    /**
     * The returned receiver cancels the dialog, or finishes the activity when the dialog is null.
     * Anything thrown while closing is printed and swallowed. dialogType selects the action
     * through buildFilter. The caller must keep the returned receiver for unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(
            final Activity activity, final Dialog dialog, String dialogType) {
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (dialog == null) {
                                activity.finish();
                            } else {
                                dialog.cancel();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };

        // Registered on the Application, so unregisterCloseReceiver must also go through the
        // Application.
        activity.getApplication().registerReceiver(receiver, buildFilter(dialogType));

        return receiver;
    }

    /**
     * "userCenter" and "vice" each add their own action. Any other type yields a filter with no
     * action, whose receiver never fires. A null type throws NullPointerException, as a switch on
     * a String does.
     */
    public static IntentFilter buildFilter(String type) {
        IntentFilter intentFilter = new IntentFilter();
        switch (type) {
            case "userCenter":
                intentFilter.addAction(userCenterAction);
                break;

            case "vice":
                // 关闭副窗口，使用另外一个Action
                intentFilter.addAction(viceAction);
                break;
        }

        return intentFilter;
    }

    /**
     * Sends both close actions, so dialogs registered as "userCenter" and as "vice" close
     * together. The broadcasts reach the receivers registered on the Application.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterBroadcast(activity);

        sendViceBroadcast(activity);
    }

    private static void sendUserCenterBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterAction));
    }

    /**
     * Null arguments are ignored. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is printed and ignored here, so a repeated call does no
     * harm.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }

        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 17 nothing is registered. The Handler is bound to the calling thread's Looper, so
     * this must run on a Looper thread such as the main thread.
     */
    public static void registerDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            dm.registerDisplayListener(listener, new Handler());
        }
    }

    /**
     * Tints the shared dialog drawables and hides the placeholder parent. In landscape, it
     * disables the normal close icon and enables the placeholder close icon, which cancels on
     * touch-down; a tap on a CornerLinearLayout container also cancels. In portrait, it disables
     * the placeholder close icon and returns before the container is touched. closeView must exist
     * in the layout, because it is used without a null check in landscape.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setupDialogViews(final Dialog dialog) {
        View container = dialog.findViewById(ResUtils.getViewId("m4399_ope_id_container"));
        View closeView = dialog.findViewById(ResUtils.getViewId("m4399_ope_id_iv_close"));
        // 此控件可能在 ide 中不存在，因为有不同的浮窗样式
        View placeholderContainer =
                dialog.findViewById(ResUtils.getViewId("m4399_ope_id_placeholder_container"));
        // 可能为空.
        View placeholderCloseView =
                dialog.findViewById(ResUtils.getViewId("m4399_ope_id_iv_placeholder_close"));
        OperateCore operateCore = OperateCore.getInstance();

        int theme = operateCore.getConfig().getTheme();
        Integer[] drawables =
                {
                        ResUtils.getDrawableId("m4399_ope_background_rounded_dialog"),
                        ResUtils.getDrawableId("m4399_ope_close_dialog"),
                        ResUtils.getDrawableId("m4399_ope_close_dialog_touch_bg")
                };
        // Each drawable id is passed to ThemeSwitcher.tintDrawable with the configured theme.
        for (Integer drawable : drawables) {
            ThemeSwitcher.tintDrawable(drawable, theme);
        }

        setPlaceholderVisibility(dialog, View.GONE);

        if (operateCore.getConfig().isLandscape()) {
            closeView.setVisibility(View.INVISIBLE);
            closeView.setEnabled(false);

            if (placeholderCloseView != null) {
                placeholderCloseView.setVisibility(View.VISIBLE);
                placeholderCloseView.setEnabled(true);
                placeholderCloseView.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // The dialog cancels on the first finger-down, not on a completed
                                // click. Returning true consumes that down event.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    dialog.cancel();

                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
            }
        } else {
            if (placeholderCloseView != null) {
                placeholderCloseView.setVisibility(View.INVISIBLE);
                placeholderCloseView.setEnabled(false);
            }
            // Portrait stops here, so the container keeps whatever click behaviour it already had.
            return;
        }

        if (container instanceof CornerLinearLayout) {
            final CornerLinearLayout ll = (CornerLinearLayout) container;
            ll.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
            // Only landscape reaches this line, so setNoClip always receives true here.
            ll.setNoClip(operateCore.getConfig().isLandscape());
        }
    }

    /**
     * Update the view displaying when web browser load content, and hiding when it finishes.
     *
     * @param dialog dialog to show
     * @param progress loading progress
     */
    public static void updatePlaceholder(final Dialog dialog, int progress) {
        View placeholderContainer =
                dialog.findViewById(
                        ResUtils.getViewId("m4399_ope_id_placeholder_container"));
        if (placeholderContainer != null) {
            // The threshold is strict: 99 still counts as loading and only 100 finishes. While
            // loading, the close icon is INVISIBLE, so it takes no taps.
            placeholderContainer.setVisibility(progress > 99 ? View.GONE : View.VISIBLE);
        }

        View closeView = dialog.findViewById(ResUtils.getViewId("m4399_ope_id_iv_close"));
        if (closeView != null) {
            closeView.setVisibility(progress > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 设置状态栏的显示状态。
     *
     * @param dialog 要设置的 Dialog
     * @param hideTitle 是否隐藏标题栏
     * @param isTranslucent 是否全屏显示
     */
    @SuppressLint("RtlHardcoded")
    public static void applyWindowFlags(
            Dialog dialog, boolean hideTitle, boolean isTranslucent) {
        // Without a window there is nothing to flag, and the method returns.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        OperateCore.getInstance().getConfig();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);

            // When translucent, the window may draw past the screen limits. On M and above, the
            // status and navigation bars are also made translucent, and the navigation bar is
            // coloured transparent. When not translucent, only the translucent-status flag is
            // cleared.
            if (isTranslucent) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // These bits are set on lp and also through setFlags. lp is written back with
                    // setAttributes at the end, so it must carry them too.
                    lp.flags |=
                            (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    window.setNavigationBarColor(Color.TRANSPARENT);
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // hideTitle toggles FLAG_FULLSCREEN, which hides the status bar.
        if (hideTitle) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (isTranslucent) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }

        // On KitKat and above the navigation bar is made translucent whatever isTranslucent is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        window.setAttributes(lp);
    }

    /**
     * Sets the SDK's window animation. In landscape, the window docks at the right edge,
     * vertically centred, wraps its width, spans the screen height, and pads its decor by the
     * status bar height so content starts below the bar. In portrait, it is centred with wrapped
     * height, and its width is the dialog width plus the close button's right shift.
     */
    public static void applyWindowStyle(Window window) {
        if (window == null) return;

        OperateCore operateCore = OperateCore.getInstance();

        WindowManager.LayoutParams attr = window.getAttributes();
        attr.windowAnimations = operateCore.getWindowAnimation();

        if (operateCore.getConfig().isLandscape()) {
            attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attr.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            attr.height = ResUtils.getScreenHeight();

            window.getDecorView()
                    .setPadding(0, StatusBarHelper.getStatusBarHeight(window.getContext()), 0, 0);
        } else {
            attr.width =
                    ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_dialog_width"))
                            + ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_dialog_close_btn_right_shift"));
            attr.gravity = Gravity.CENTER;
            attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        window.setAttributes(attr);
    }

    public static void setLayoutDirty(boolean dirty) {
        layoutDirty = dirty;
    }

    /**
     * Only receivers registered with type "vice" answer this action.
     */
    public static void sendViceBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(viceAction));
    }

    /**
     * In landscape, shows the notch view as a strip the width of the screen and the height of the
     * status bar, aligned to the end edge. It is also top-aligned on notched screens when the
     * status bar rotation is not ROTATION_0. In portrait, or when the view is absent, nothing
     * changes. The strip is black from Lollipop on and light grey before.
     */
    public static void applyNotch(Window window) {
        if (window == null) {
            return;
        }

        // 适配刘海屏等，填充刘海等状态栏
        final View notch = window.findViewById(ResUtils.getViewId("m4399_ope_id_notch"));
        if (notch == null) {
            return;
        }

        OperateCore operateCore = OperateCore.getInstance();

        // Every path that continues past the branches below assigns gravity again.
        int gravity = Gravity.END;
        if (operateCore.getConfig().isLandscape()
                && ResUtils.isNotchScreen()
                && ResUtils.getStatusBarRotation(window) != Surface.ROTATION_0) {
            gravity = Gravity.END | Gravity.TOP;
        } else if (operateCore.getConfig().isLandscape()) {
            gravity = Gravity.END;
        } else {
            return;
        }

        notch.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ResUtils.getScreenWidth(),
                        StatusBarHelper.getStatusBarHeight(window.getContext()));
        params.gravity = gravity;
        notch.setLayoutParams(params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notch.setBackgroundColor(Color.BLACK);
        } else {
            notch.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * The null checks let callers pass a listener that was never created, as happens below API 17.
     */
    public static void unregisterDisplayListener(
            final Activity activity, DisplayChangeListener displayListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity != null && displayListener != null) {
            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            dm.unregisterDisplayListener(displayListener);
        }
    }

    /**
     * Layouts without the placeholder parent are left unchanged.
     */
    public static void setPlaceholderVisibility(final Dialog dialog, int visibility) {
        View placeholderParent =
                dialog.findViewById(
                        ResUtils.getViewId("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }
}
