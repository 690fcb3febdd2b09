/*
 * Toast and activity-start helpers built on the shared application context. Toasts are skipped
 * when no context is set or the message is empty.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class UiUtils {

    public static void showToastRes(int id) {
        if (SdkConfig.getContext() != null) {
            Toast.makeText(SdkConfig.getContext(), id, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the target activity in a new task, so it can be launched from a non-Activity context.
     *
     * @param it Target activity intent.
     */
    public static void startNewTask(Intent it) {
        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
        // starts the activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkConfig.getContext().startActivity(it);
    }

    public static void showToast(CharSequence message) {
        if (SdkConfig.getContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(SdkConfig.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean startActivityWithAnim(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            final SdkConfig.Options options = SdkConfig.getOptions();
            if (options != null) {
                // The transition override has to follow startActivity to apply to this launch. Any
                // failure to start is reported as false instead of thrown.
                activity.overridePendingTransition(options.enterAnim,
                        options.exitAnim);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
