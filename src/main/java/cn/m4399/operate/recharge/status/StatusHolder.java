package cn.m4399.operate.recharge.status;

/**
 * Status of the recharge session. Declares no members yet.
 */
public class StatusHolder {
}
