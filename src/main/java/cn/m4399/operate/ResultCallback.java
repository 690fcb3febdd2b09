/*
 * One-method callback reporting a finished step as an integer code plus a message.
 */
package cn.m4399.operate;

/**
 * A finished step reported as a code and a message (real-name authentication and its dialogs).
 */
public interface ResultCallback {
    void onResult(int code, String message);
}
