/*
 * Shorthand for EventReporter.report with no details, for events known only by number.
 */
package cn.m4399.operate;

/**
 * Records a statistics event that has no details.
 */
public class StatHelper {

    public static void record(int event) {
        EventReporter.report(event, null);
    }
}
