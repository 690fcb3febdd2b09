/*
 * Starts screen recording by asking the system for capture consent. start does nothing for an
 * inactive activity or a missing projection service. The consent result returns to the calling
 * activity and is not handled here.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import cn.m4399.operate.util.EnvUtils;

/**
 * Screen recording for the user centre (Android 5.0 and later): recording starts with the
 * system's screen-capture consent screen.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder {
    // 录屏授权的请求码，结果回到 activity 的 onActivityResult
    private static final int REQUEST_CODE = 1001;

    public static void start(Activity activity) {
        // An activity that EnvUtils.isActive rejects cannot start the consent screen, so the call
        // simply returns.
        if (!EnvUtils.isActive(activity)) {
            return;
        }

        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // getSystemService can return null, and then nothing starts.
        if (manager == null) {
            return;
        }

        try {
            // The answer arrives in the activity's onActivityResult with REQUEST_CODE.
            activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the capture intent, the error is only printed and recording
            // does not start.
            e.printStackTrace();
        }
    }
}
