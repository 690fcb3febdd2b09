/*
 * A mutable slot for the current Account, set or cleared directly by whoever holds it.
 */
package cn.m4399.operate;

/**
 * Holds the recharge account of the logged-in user; null until a user is logged.
 */
public class AccountHolder {
    public Account account;
}
