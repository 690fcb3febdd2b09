/*
 * Posts and removes delayed runnables on the main looper, so timer tasks run on the UI thread
 * whichever thread scheduled them; remove drops every pending post of that runnable.
 */
package cn.m4399.operate.ui.anti;

import android.os.Handler;
import android.os.Looper;

final class MainHandlerHolder {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    void remove(Runnable task) {
        handler.removeCallbacks(task);
    }
}
