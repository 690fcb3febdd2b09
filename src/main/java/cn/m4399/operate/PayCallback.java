/*
 * Single-method callback through which a running payment screen receives the failed or cancelled
 * status.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.status.PayStatus;

/**
 * The screen of a payment in progress (RechargeActivity), told when the payment fails or is
 * cancelled.
 */
public interface PayCallback {
    void onPayFailed(PayStatus status);
}
