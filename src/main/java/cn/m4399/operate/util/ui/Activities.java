/*
 * Offers a static check over an activity's window state, combining the window flags with the decor
 * view's system UI flags.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class Activities {

    /**
     * True when the activity's window hides the status bar (fullscreen flag or immersive system UI).
     * A null activity is not immersive.
     */
    public static boolean isImmersive(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        Window window = activity.getWindow();
        // The window flag covers fullscreen set by theme or code; either source alone is enough.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return true;
        }
        // The system UI flag covers a status bar hidden at run time through the decor view.
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }
}
