/*
 * A single process-wide coordinator runs one payment at a time and is shared by the payment screen
 * and the user session. start refuses when no user is logged in or paying is already set.
 * Otherwise it stores the caller's callback, sets paying and opens RechargeActivity. The screen
 * registers itself as payCallback and passes the service's answer to finish, while cancel comes
 * from the screen closing or from the session when the user changes. Every ending passes through
 * notifyResult, which reports once to the callback and the screen and clears paying, so later
 * answers are ignored.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Account;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.task.RechargeTask;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

public class RechargeManager {
    private static final RechargeManager INSTANCE = new RechargeManager();
    private final RechargeSession session = new RechargeSession();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OperateCore.RechargeCallback callback;
    private PayStatus status;
    /**
     * Set by start and cleared by notifyResult; every report checks it, so each payment ends only
     * once.
     */
    private boolean paying;
    private boolean rechargeSucceeded;
    private PayCallback payCallback;
    private final CouponHolder coupons = new CouponHolder();

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The session follows the logged-in user from now on, starting with the one held now (a user
     * restored from an earlier run is not announced to observers).
     */
    public void followUser() {
        SdkContext.getInstance().addObserver(session);
        // A null Observable works here because update only looks at its argument.
        session.update(null, SdkContext.getInstance().getUser());
    }

    /**
     * Starts a payment for the logged-in user and opens its screen. Without a user, or while
     * another payment is in progress, the callback hears the failure at once.
     */
    public void start(Activity activity, int amount, String subject, OperateCore.RechargeCallback callback) {
        String refusal = !SdkContext.getInstance().isLoggedIn() ? "m4399_ope_pay_status_failed_details_login"
                : paying ? "m4399_ope_pay_status_failed_details_paying" : null;
        if (refusal != null) {
            PayStatus failure = new PayStatus(3).withDetails(ResUtils.getStringId(refusal));
            // The refusal never touches paying or the stored callback, so a payment already in
            // progress keeps its own callback and status.
            callback.onFinished(false, failure.code, failure.details);
            return;
        }

        this.callback = callback;
        // Cleared so that getStatus returns the code-9 fallback until an answer arrives.
        status = null;
        paying = true;
        // Logging out or switching the user ends the payment (RechargeSession.clearSession).
        session.task = new RechargeTask();
        activity.startActivity(new Intent(activity, RechargeActivity.class)
                .putExtra(RechargeActivity.KEY_AMOUNT, amount)
                .putExtra(RechargeActivity.KEY_SUBJECT, subject));
    }

    /**
     * The screen of the payment in progress; it hears the payment's failure.
     */
    void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    /**
     * The billing service's answer for the payment in progress; ignored once the payment ended.
     */
    void finish(PayStatus result) {
        if (paying) {
            status = result;
            notifyResult();
        }
    }

    public Account getAccount() {
        return session.getAccount();
    }

    public void setRechargeSucceeded(boolean rechargeSucceeded) {
        this.rechargeSucceeded = rechargeSucceeded;
    }

    public void cancel() {
        if (paying) {
            // notifyResult sees paying still set, so it reports code 1 to the callback and posts
            // it to the screen, whose onPayFailed then closes.
            status = new PayStatus(1).withDetails(ResUtils.getStringId("m4399_ope_pay_status_cancelled_details"));
            notifyResult();

            paying = false;
            // status is dropped so that getStatus returns the code-9 fallback afterwards.
            status = null;
        }
    }

    public boolean isRechargeSucceeded() {
        return rechargeSucceeded;
    }

    public synchronized void notifyResult() {
        Logger.debugFormat("*****************>>>>>: %s, %s, %s, %s", paying, payCallback, status, callback == null);

        // Requires status to be set whenever paying is; finish and cancel both set it before
        // calling.
        if (paying) {
            if (!status.isSuccess()) {
                // The screen shows the failure (this may run off the main thread).
                final PayCallback screen = payCallback;
                // Copied into finals so the posted task uses this payment's screen and status even
                // after the fields are cleared below.
                final PayStatus failure = status;
                if (screen != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            screen.onPayFailed(failure);
                        }
                    });
                }
            } else {
                // The user centre tells its page once it shows again (opeApi.onRecharge).
                rechargeSucceeded = true;
            }

            if (callback != null) {
                callback.onFinished(status.isSuccess(), status.code, status.details);
                // The callback is dropped after one call, so a repeated ending cannot report
                // twice.
                callback = null;
            }

            paying = false;
            // Dropping the screen keeps a later payment from reporting to this payment's screen.
            payCallback = null;
        }
    }

    public PayStatus getStatus() {
        // For example, right after start or after a cancel this returns a new code-9 object on
        // every call.
        return status == null
                ? new PayStatus(9).withDetails(ResUtils.getStringId("m4399_ope_pay_status_failed_details_null"))
                : status;
    }

    public List<Coupon> getCoupons() {
        return session.coupons.groups.available;
    }
}
