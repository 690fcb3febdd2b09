/*
 * A single-method test on a value that returns true when the value matches.
 */
package cn.m4399.operate.util;

public interface Predicate<T> {
    boolean test(T t);
}
