package cn.m4399.operate;

/**
 * Dialogs of the recharge session. No caller asks it for a member.
 */
public class DialogManager {
}
