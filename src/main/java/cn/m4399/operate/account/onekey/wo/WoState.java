/*
 * Package-private empty class; WoSession creates one per session.
 */
package cn.m4399.operate.account.onekey.wo;

class WoState {
}
