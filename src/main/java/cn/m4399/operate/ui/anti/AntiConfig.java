/*
 * Turns the granted seconds into an uptime deadline once, so each later delay() shrinks as time
 * passes and never drops below zero.
 */
package cn.m4399.operate.ui.anti;

import android.os.SystemClock;

/**
 * The timer of a limited session: when the play time the check granted runs out.
 */
class AntiConfig {
    private final long deadline;

    AntiConfig(int remainingSeconds) {
        // uptimeMillis stops during deep sleep, so sleep does not count towards the deadline.
        deadline = SystemClock.uptimeMillis() + remainingSeconds * 1000L;
    }

    long delay() {
        return Math.max(0, deadline - SystemClock.uptimeMillis());
    }
}
