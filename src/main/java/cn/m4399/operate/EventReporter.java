/*
 * Logs a statistics event at debug level; null details are logged as an empty string.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Logger;

/**
 * Statistics events: an event id and its details, written to the SDK's log.
 */
public class EventReporter {

    public static void report(int event, String details) {
        Logger.debugFormat("Event %d: %s", event, details == null ? "" : details);
    }
}
