/*
 * Both fields are package-private and filled from the check's reply, so only this package reads
 * them.
 */
package cn.m4399.operate.ui.anti;

/**
 * The platform's anti-addiction verdict for a user who may play (anti-check.html): whether the
 * play time is limited and how many seconds of it are left.
 */
public class AntiResult {
    boolean limited;
    int remaining;
}
