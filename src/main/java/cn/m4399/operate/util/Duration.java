/*
 * Holds a length of time in milliseconds, fixed at construction.
 */
package cn.m4399.operate.util;

public class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }
}
