package cn.m4399.operate.recharge;

/**
 * Coupons of the payment in progress.
 */
class CouponHolder {
}
