package cn.m4399.operate.recharge.status;

/**
 * Status of the recharge session.
 */
public class StatusHolder {
}
