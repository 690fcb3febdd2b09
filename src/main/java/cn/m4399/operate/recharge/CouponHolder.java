package cn.m4399.operate.recharge;

/**
 * Coupons of the payment in progress. Declares no members yet.
 */
class CouponHolder {
}
