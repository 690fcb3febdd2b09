package cn.m4399.operate.ui.anti;

import android.os.Handler;
import android.os.Looper;

final class MainHandlerHolder {
    private final Handler handlerHolder = new Handler(Looper.getMainLooper());

    void postDelayed(Runnable task, long delayMillis) {
        handlerHolder.postDelayed(task, delayMillis);
    }

    void remove(Runnable task) {
        handlerHolder.removeCallbacks(task);
    }
}
