/*
 * Shows up to two extra text labels on a login screen, with a divider only when both are present.
 */
package cn.m4399.operate.account.carrier.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

public class LoginLabels {
    // Nothing supplies label texts: both labels stay hidden.
    private LabelTexts labels = new LabelTexts();

    /**
     * Returns without changes if either label view is missing from the activity's layout. Each
     * label is shown only when its text is non-empty. For example, left "A" and right null shows
     * the left label and hides both the right label and the divider.
     */
    public void bindLabels(Activity activity) {
        TextView tvLabelLeft = activity.findViewById(ResUtils.getViewId("m4399_ope_extra_login_left"));
        TextView tvLabelRight = activity.findViewById(ResUtils.getViewId("m4399_ope_extra_login_right"));

        if (tvLabelLeft == null || tvLabelRight == null) {
            return;
        }

        boolean hasLeft = !TextUtils.isEmpty(labels.left);
        if (hasLeft) {
            tvLabelLeft.setText(labels.left);
        }
        tvLabelLeft.setVisibility(hasLeft ? View.VISIBLE : View.GONE);

        boolean hasRight = !TextUtils.isEmpty(labels.right);
        int visible;
        if (hasRight) {
            tvLabelRight.setText(labels.right);
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }
        tvLabelRight.setVisibility(visible);

        final int lineVisibility = !hasRight || !hasLeft ? View.GONE : View.VISIBLE;
        // The divider view must exist once both labels are found, or this call throws.
        activity.findViewById(ResUtils.getViewId("m4399_ope_id_line")).setVisibility(lineVisibility);
    }

    public static class LabelTexts {
        public String left;
        public String right;
    }
}
