/*
 * Cancels through the manager's single instance; cancel's own paying check makes a second execute
 * do nothing.
 */
package cn.m4399.operate.recharge.task;

import cn.m4399.operate.recharge.RechargeManager;

/**
 * The session's payment in progress: executed when its user logs out or switches, it cancels the
 * payment (nothing happens once the payment ended).
 */
public class RechargeTask {
    public void execute() {
        RechargeManager.getInstance().cancel();
    }
}
