/*
 * Holds one private static object that all instances share.
 */
package cn.m4399.operate.recharge.task;

public class RechargeLock {
    private static final Object LOCK = new Object();
}
