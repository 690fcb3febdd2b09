/*
 * Shows a user-centre HTML page as a see-through corner window over the game. onCreate fixes the
 * game's orientation before the base class runs. onViewCreated then exposes the page's
 * "accountAction" calls, makes the activity transparent and registers a broadcast receiver that
 * closes the fragment. It also binds the parent container. The static cornerVisible flag, shared
 * by all instances, decides how the container is bound and whether transparency applies. A tap on
 * the parent closes every user-centre window, and onDestroy unregisters the receiver.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.component.TransparentFragment;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.BaseFragment;
import cn.m4399.operate.util.ui.HtmlFragment;
import cn.m4399.operate.component.OperateActivity;

import org.json.JSONObject;

public class BaseCornerFragment extends TransparentFragment {
    /**
     * Static, so one value serves every instance and subclass at once; it feeds both bindContainer
     * and shouldMakeTransparent.
     */
    protected static boolean cornerVisible;
    /**
     * Kept so the same receiver object can later be unregistered, either when the view is made
     * again or in onDestroy.
     */
    private BroadcastReceiver finishReceiver;

    @Keep
    public static class AccountActionJsInterface {
        /**
         * Kick out a logged account.
         */
        @JavascriptInterface
        public void kickOut(final String options) {
            try {
                // A missing "toast" key gives an empty reason; text that is not JSON throws and
                // ends in the catch below.
                String reason = new JSONObject(options).optString("toast");
                Activity activity = SdkContext.getInstance().getActivity();
                LoginFlow.showLoginError(activity, 606, reason);
            } catch (Exception e) {
                // Failures are only printed, so a malformed call from the page leaves the window
                // as it is.
                e.printStackTrace();
            }
        }
    }

    private void registerFinishReceiver(final Activity activity) {
        // A view made again replaces the receiver of the one before.
        if (finishReceiver != null) {
            activity.unregisterReceiver(finishReceiver);
        }
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    BaseCornerFragment.this.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered on the activity itself, so it has to be unregistered on that same activity,
        // as onDestroy does.
        activity.registerReceiver(finishReceiver, UserCenterHtmlUtils.buildCloseFilter());
    }

    protected static void openFragment(Activity activity, Class<? extends BaseFragment> clazz, int id, int code, String title, String url) {
        HtmlFragment.newBuilder().
                fragment(clazz).
                title(title).
                id(id).
                url(url).
                startForResult(activity, code, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void close() {
        super.close();
        if (getActivity() != null) {
            // In landscape it leaves like the SDK's panels, sliding out at the right edge.
            if (OperateCore.getInstance().getConfig().isLandscape()) {
                getActivity().overridePendingTransition(0, ResUtils.getAnimId("m4399_ope_panel_out_right"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Shown in the game's orientation; a subclass may still ask for another one.
            boolean landscape = OperateCore.getInstance().getConfig().isLandscape();
            // Set before super.onCreate, so the base class already runs in the final orientation.
            getActivity().setRequestedOrientation(landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the field cleared only while an activity is still
        // attached.
        if (finishReceiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(finishReceiver);
                finishReceiver = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added again on each view creation, so a recreated view still reaches kickOut.
        JsBridge.addJavascriptInterface(new AccountActionJsInterface(), "accountAction");
        // Called even when getActivity() is null; only the receiver registration below checks for
        // it.
        makeActivityTransparent(getActivity());
        if (getActivity() != null) {
            registerFinishReceiver(getActivity());
        }

        RelativeLayout parent = findView(ResUtils.getViewId("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCornerClick();
            }
        });

        // cornerVisible is passed through, so the container follows the shared corner state.
        UserCenterHtmlUtils.bindContainer(getActivity(), parent, cornerVisible);
    }

    /**
     * A tap outside the corner window closes it with the other user centre windows, as
     * IndexDialog.onParentClick does for the dialogs.
     */
    protected void onCornerClick() {
        UserCenterHtmlUtils.closeAll(getActivity());
    }

    @Override
    protected boolean shouldMakeTransparent() {
        // Transparency is applied only while the corner window is visible.
        return cornerVisible;
    }
}
