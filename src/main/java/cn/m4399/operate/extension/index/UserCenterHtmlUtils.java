/*
 * Helpers for closing user-centre HTML dialogs and setting up their container. closeAll sends this
 * class's close action and both DialogWindowUtils close actions, so receivers of all three actions
 * fire. bindContainer makes the rounded container absorb taps, sets its clipping, and, when
 * clipping is kept and the activity is active, tints the root behind it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;

public class UserCenterHtmlUtils {

    /**
     * Ends with the game key, and is initialised at class load, so OperateCore's config must be
     * ready first.
     */
    private static final String userCenterHtmlAction =
            "close.user.center.html.dialog" + OperateCore.getInstance().getConfig().getGameKey();

    public static IntentFilter buildCloseFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(userCenterHtmlAction);
        return intentFilter;
    }

    public static void closeAll(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterHtmlAction));

        DialogWindowUtils.sendCloseBroadcasts(activity);
    }

    public static void bindContainer(final Activity activity, View root, boolean noClip) {
        // The layout must contain this view as a CornerLinearLayout, because the cast and the
        // calls below have no checks.
        CornerLinearLayout llContainer = (CornerLinearLayout) root
                .findViewById(ResUtils.getViewId("m4399_ope_id_ll_container"));
        llContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 空点击事件，防止点击弹窗框后穿透到下一个窗口，导致窗口被意外关闭。
                    }
                });
        llContainer.setNoClip(noClip);

        // With noClip true the root background is left unchanged. Otherwise the root gets a
        // translucent black (alpha 0x33) when a floating-view closer exists, and transparent when
        // none does.
        if (!noClip && EnvUtils.isActive(activity)) {
            root.setBackgroundColor(
                    OperateCore.getInstance().getFloatingViewCloser().isExists() ? 0x33000000 : Color.TRANSPARENT);
        }
    }
}
