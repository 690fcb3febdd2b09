/*
 * Shows a view as a floating panel window over the current SDK activity, one banner at a time.
 * Builder-style setters fill this banner's WindowManager.LayoutParams. show attaches the view, or
 * queues this banner in BannerQueue while another is on screen, as tracked by the static isShowing
 * flag. dismiss removes the view, clears the flags and shows the next queued banner on the last
 * side used, adding a 5-second auto-dismiss for banners started through showDelayed. Delayed show
 * and dismiss calls are posted to the main looper.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;

public class FloatBanner {

    /**
     * Static, so they describe all banners: isShowing gates the queue, and isLeftSide is the side
     * last passed to show, which is reused for queued banners.
     */
    private static boolean isShowing, isLeftSide;
    private final WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View bannerView;

    /**
     * isMarginFixed marks banners started via showDelayed, which skip the dimension margin for x
     * and get the 5-second auto-dismiss when shown from the queue. isAttached is this instance's
     * own window state and guards dismiss.
     */
    private boolean isMarginFixed, isAttached;


    private FloatBanner() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.windowAnimations = ResUtils.getStyleId("m4399AnimBanner");
    }

    public static FloatBanner create() {
        return new FloatBanner();
    }

    /**
     * 设置显示的WindowManager位置
     */
    public FloatBanner setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    /**
     * 延迟隐藏
     */
    public FloatBanner dismissDelayed(long delay) {
        // Posted even if the banner never shows; dismiss then returns at once because this
        // instance is not attached.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, delay);
        return this;
    }

    /**
     * 设置宽度
     */
    public FloatBanner setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    /**
     * 设置Banner内容视图
     */
    public FloatBanner setView(View bannerView) {
        this.bannerView = bannerView;
        return this;
    }

    /**
     * 显示Banner，已有Banner显示时放入队列
     */
    @SuppressLint("WrongConstant")
    public FloatBanner show(boolean isLeftSide) {
        try {
            FloatBanner.isLeftSide = isLeftSide;
            Activity activity = SdkContext.getInstance().getActivity();
            // Without a view or an active activity the banner is neither shown nor queued.
            if (bannerView != null && EnvUtils.isActive(activity)) {
                windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // While another banner is on screen this one is queued; windowManager is already
                // stored so a later dismiss can remove the view.
                if (isShowing) {
                    BannerQueue.getInstance().addBanner(this);
                    return this;
                }
                if (windowManager != null) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    // A panel window attaches to the activity window through its decor view token.
                    layoutParams.token = activity.getWindow().getDecorView().getWindowToken();
                    int bannerWidth = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width"));
                    // x starts at 0, so the margin dimension is read only when x is unset and the
                    // banner was not started via showDelayed; a nonzero x set earlier is kept.
                    if (layoutParams.x == 0 && !isMarginFixed) {
                        // 如果x值为默认值，则从dimension里面获取
                        layoutParams.x = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
                    }
                    if (FloatBanner.isLeftSide) {
                        // 设为负数可将Banner置于屏幕左侧
                        layoutParams.x = -bannerWidth;
                    }
                    // y is recomputed from the dimension on every show, so the status bar height
                    // below is added once per show and never accumulates.
                    layoutParams.y = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
                    // A landscape game runs fullscreen: the banner may lay out over the cutout
                    // as the game does. A portrait game keeps its status bar: the banner goes
                    // below it.
                    if (OperateCore.getInstance().getConfig().isLandscape()) {
                        StatusBarHelper.applyToLayoutParams(layoutParams);
                    } else {
                        layoutParams.y += StatusBarHelper.getStatusBarHeight(activity);
                    }
                    // The flags are set only after addView returns. If it throws, the catch leaves
                    // isShowing false and the banner is neither shown nor queued.
                    windowManager.addView(bannerView, layoutParams);
                    isShowing = true;
                    isAttached = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置显示动画
     */
    public FloatBanner setAnimations(int windowAnimations) {
        layoutParams.windowAnimations = windowAnimations;
        return this;
    }

    /**
     * 延迟显示
     */
    public FloatBanner showDelayed(long delay) {
        // Set at once, before the delayed show runs.
        isMarginFixed = true;
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Always shows on the right side, because show(false) overwrites the
                        // static isLeftSide.
                        show(false);
                    }
                }, delay);
        return this;
    }

    /**
     * 隐藏弹出Banner
     */
    public FloatBanner dismiss() {
        // Repeated or early calls return here, so each show removes the view and advances the
        // queue at most once.
        if (!isAttached) return this;
        if (windowManager != null && bannerView != null) {
            try {
                windowManager.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // isShowing is cleared before polling so that next.show attaches its view instead of
        // queuing it again.
        isShowing = false;
        isAttached = false;
        FloatBanner next = BannerQueue.getInstance().pollBanner();
        if (next != null) {
            // Queued banners reuse the side from the most recent show call. next.show can still
            // fail and leave that banner unattached.
            next.show(isLeftSide);
            if (next.isMarginFixed) {
                // Only queued banners from showDelayed get this dismissal after 5000 ms. The
                // isAttached check skips it if the banner was already dismissed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.isAttached) next.dismiss();
                    }
                }, 5000);
            }
        }
        return this;
    }
}
