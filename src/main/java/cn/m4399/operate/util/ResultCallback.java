/*
 * Receives the outcome of an operation as a Result holding its code, message and optional data.
 */
package cn.m4399.operate.util;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
