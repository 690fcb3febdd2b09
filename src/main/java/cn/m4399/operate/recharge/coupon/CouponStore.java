/*
 * Groups coupons into available and unavailable lists, and a new group starts with both lists
 * empty.
 */
package cn.m4399.operate.recharge.coupon;

import java.util.ArrayList;
import java.util.List;

public class CouponStore {
    public static class CouponGroup {
        public List<Coupon> available = new ArrayList<>();
        public List<Coupon> unavailable = new ArrayList<>();
    }

    public CouponGroup groups = new CouponGroup();
}
