/*
 * Marker type with no members that WoSession implements.
 */
package cn.m4399.operate.account.carrier.ui;

public interface Session {
}
