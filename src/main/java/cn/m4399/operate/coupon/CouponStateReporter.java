package cn.m4399.operate.coupon;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.provider.SdkContext;

import java.util.HashMap;
import java.util.Map;

public class CouponStateReporter {

    /**
     * Puts the current user's state under the "state" parameter.
     */
    public static void report() {
        Map<String, String> params = new HashMap<>();
        params.put("state", SdkContext.getInstance().getUser().state);

        OperateCore.getInstance().getConfig();
        throw null;
    }
}
