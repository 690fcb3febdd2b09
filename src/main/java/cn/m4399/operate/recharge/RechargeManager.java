package cn.m4399.operate.recharge;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Account;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

public class RechargeManager {
    private static final RechargeManager INSTANCE = new RechargeManager();
    private final RechargeSession session = new RechargeSession();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OperateCore.RechargeCallback callback;
    private PayStatus status;
    private boolean paying;
    private boolean dismissible;
    private PayCallback payCallback;
    private final CouponHolder coupons = new CouponHolder();

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public Account getAccount() {
        return session.getAccount();
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public void cancel() {
        if (paying) {
            status = new PayStatus(1).withDetails(ResUtils.getStringId("m4399_ope_pay_status_cancelled_details"));
            notifyResult();

            paying = false;
            status = null;
        }
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public synchronized void notifyResult() {
        Logger.debugFormat("*****************>>>>>: %s, %s, %s, %s", paying, payCallback, status, callback == null);

        if (paying) {
            if (!status.isSuccess()) {

                throw null;
            }

            if (callback != null) {
                callback.onFinished(status.isSuccess(), status.code, status.details);
                callback = null;
            }

            paying = false;
        }
    }

    public PayStatus getStatus() {
        return status == null
                ? new PayStatus(9).withDetails(ResUtils.getStringId("m4399_ope_pay_status_failed_details_null"))
                : status;
    }

    public List<Coupon> getCoupons() {
        return session.coupons.groups.available;
    }
}
