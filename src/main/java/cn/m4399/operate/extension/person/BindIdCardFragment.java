/*
 * open stores the corner visibility, orientation and callback in static fields, then starts
 * OperateActivity with this fragment, title and url. setupViews and onDestroy read those fields
 * later. A second open before the first page closes overwrites them, so the earlier callback is
 * never called.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.HtmlFragment;

/**
 * The platform's real-name page at url, in a corner window. The callback hears once, when the
 * page closes. State is static because the page is started by class.
 */
public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * 0 landscape, 1 portrait, -1 keeps the activity's orientation.
     */
    private static int orientation = -1;
    private static ResultCallback<Void> callback;

    public static void open(Activity activity, boolean cornerVisible, int orientation, String title, String url,
                            ResultCallback<Void> callback) {
        BaseCornerFragment.cornerVisible = cornerVisible;
        BindIdCardFragment.orientation = orientation;
        BindIdCardFragment.callback = callback;
        HtmlFragment.newBuilder()
                .fragment(BindIdCardFragment.class)
                .title(title)
                .url(url)
                .start(activity, OperateActivity.class);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // Any value other than 0 or 1 leaves the activity's orientation alone; the sensor variants
        // still let the screen flip within the chosen orientation.
        if (orientation == 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        if (callback != null) {
            // Reports success whatever happened on the page; the callback only learns that the
            // page closed.
            callback.onResult(Result.SUCCESS);
            // Clearing it means any later onDestroy of this page reports nothing.
            callback = null;
        }
        super.onDestroy();
    }
}
