/*
 * An empty public class in the coupon package, with no fields or methods.
 */
package cn.m4399.operate.coupon;

public class CouponPlaceholder {
}
