package cn.m4399.operate;

/**
 * Dialogs of the recharge session. Declares no members yet.
 */
public class DialogManager {
}
