/*
 * Opens the feedback page through HtmlFragment's builder, as a TransparentFragment hosted in
 * OperateActivity.
 */
package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.HtmlFragment;

/**
 * The platform's feedback page, shown like the other platform pages in OperateActivity.
 */
public class FeedbackPage {
    private static final String URL = "https://m.service.example/feedback.html";

    /**
     * Full screen: the page draws its own bar, so the navigation bar is hidden. Otherwise the
     * navigation bar shows the feedback title.
     */
    public static void open(Activity activity, boolean fullscreen) {
        // The title resource is passed even when fullscreen hides the navigation bar.
        HtmlFragment.newBuilder().fragment(TransparentFragment.class)
                .navigation(fullscreen ? 1 : 0)
                .title(ResUtils.getStringId("m4399_ope_feedback_title"))
                .url(URL)
                .start(activity, OperateActivity.class);
    }
}
