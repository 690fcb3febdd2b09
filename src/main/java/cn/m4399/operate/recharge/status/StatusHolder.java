package cn.m4399.operate.recharge.status;

/**
 * Status of the recharge session. No caller asks it for a member.
 */
public class StatusHolder {
}
