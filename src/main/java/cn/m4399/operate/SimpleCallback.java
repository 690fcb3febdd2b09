/*
 * Single-method completion callback carrying a result code and a message.
 */
package cn.m4399.operate;

/**
 * Completion of a preparation step: code 0 means ready.
 */
public interface SimpleCallback {
    void onComplete(int code, String message);
}
