package cn.m4399.operate;

/**
 * Dialogs of the recharge session.
 */
public class DialogManager {
}
