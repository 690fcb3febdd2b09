package cn.m4399.operate;

/**
 * Callback of a payment in progress. Declares no members yet.
 */
public interface PayCallback {
}
