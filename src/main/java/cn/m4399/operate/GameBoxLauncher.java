/*
 * Launches the game box app in two steps. open captures the app's launch Intent from the package
 * manager; launch starts it from an active activity, or shows the not-installed toast.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.SdkConfig;
import cn.m4399.operate.util.UiUtils;

/**
 * Starts the game box app at its own start screen. Without the app a toast asks to install it.
 */
public class GameBoxLauncher {
    private Intent intent;

    /**
     * Takes the app's launch Intent; it stays null when the app is not installed.
     */
    public GameBoxLauncher open() {
        // Resolved here, not at launch, so an install or removal in between goes unnoticed until
        // open is called again.
        intent = SdkConfig.getContext().getPackageManager()
                .getLaunchIntentForPackage(GameBoxRouter.GAME_BOX_PACKAGE);
        return this;
    }

    public void launch(Activity activity) {
        if (!EnvUtils.isActive(activity)) {
            return;
        }
        // Calling launch without open also lands here, since intent starts null.
        if (intent == null) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
            return;
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
        }
    }
}
