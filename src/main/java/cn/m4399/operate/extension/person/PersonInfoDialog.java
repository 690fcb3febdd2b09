/*
 * Sets up an IndexDialog with the general user centre layout at full width, and initViews shows or
 * hides the navigation bar by the navigation value. The public constructors fix the defaults. With
 * a builder, the bar shows and auto is off. Without a builder, the bar is hidden unless navigation
 * 0 is passed. dismiss reports coupon state only for windows the SDK opened by itself.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.ViewGroup;

import cn.m4399.operate.coupon.CouponStateReporter;
import cn.m4399.operate.extension.index.IndexDialog;
import cn.m4399.operate.util.ResUtils;

/**
 * A user centre window over the game showing one platform page. Navigation 0 shows the
 * navigation bar with the builder's title, any other value hides it (the page draws its own).
 */
public class PersonInfoDialog extends IndexDialog {
    private final int navigation;
    /**
     * Set when the SDK opened the window by itself: closing it then reports the user's state.
     */
    private final boolean auto;

    public PersonInfoDialog(Activity activity, String url, DialogBuilder builder, boolean closeVisible) {
        this(activity, url, builder, closeVisible, 0, false);
    }

    public PersonInfoDialog(Activity activity, String url, boolean closeVisible) {
        this(activity, url, new DialogBuilder(), closeVisible, 1, false);
    }

    public PersonInfoDialog(Activity activity, String url, boolean closeVisible, int navigation, boolean auto) {
        this(activity, url, new DialogBuilder(), closeVisible, navigation, auto);
    }

    private PersonInfoDialog(Activity activity, String url, DialogBuilder builder, boolean closeVisible,
                             int navigation, boolean auto) {
        // Changes the given builder in place: the layout and width the caller set are overwritten.
        super(activity, url, builder
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT), closeVisible);
        this.navigation = navigation;
        this.auto = auto;
    }

    @Override
    protected void initViews() {
        super.initViews();

        setViewVisible(ResUtils.getViewId("m4399_navigation_bar"), navigation == 0);
    }

    @Override
    public void dismiss() {
        // Read before super.dismiss, which would make isShowing false; dismissing a window that is
        // already closed therefore reports nothing.
        boolean showing = isShowing();
        super.dismiss();

        // Reported once, for the window that was showing.
        if (auto && showing) {
            CouponStateReporter.report();
        }
    }
}
