/*
 * Holds a coupon id read from the coupon_id key; it stays empty until parse finds one.
 */
package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

/**
 * One coupon of the list the coupon selector page sends.
 */
public class Coupon {
    public String id = "";

    /**
     * A null item, as optJSONObject gives for a malformed entry, leaves the coupon empty.
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing key gives an empty id.
        id = json.optString("coupon_id");
    }
}
