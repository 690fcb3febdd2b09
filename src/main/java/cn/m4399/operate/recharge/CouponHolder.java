package cn.m4399.operate.recharge;

/**
 * Coupons of the payment in progress. No caller asks it for a member.
 */
class CouponHolder {
}
