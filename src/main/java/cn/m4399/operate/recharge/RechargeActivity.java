/*
 * Drives one payment on screen, from the amount and coupon choice to the order and its status.
 * onCreate registers the activity as the manager's PayCallback, reads the amount and subject
 * extras and wires three buttons. The pay button places an order first and, once an order exists,
 * reads its status instead. Every request failure or status reply goes to RechargeManager.finish,
 * which reports a failure back through onPayFailed. Destroying the activity cancels the payment
 * unless paymentReleased shows it already ended.
 */
package cn.m4399.operate.recharge;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayCallback;
import cn.m4399.operate.provider.PayConfig;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.app.BaseActivity;

/**
 * The screen of the payment in progress: the amount and a coupon, then the order; the user pays at
 * the billing service and comes back to have its status read. Closing it cancels an unfinished
 * payment.
 */
public class RechargeActivity extends BaseActivity implements PayCallback {
    /**
     * Intent extra keys written by RechargeManager.start and read in onCreate and placeOrder.
     */
    static final String KEY_AMOUNT = "RechargeActivity.KEY_AMOUNT";
    static final String KEY_SUBJECT = "RechargeActivity.KEY_SUBJECT";
    static final String ORDER_URL = "https://api.example/openapiv2/pay-order.html";
    static final String STATUS_URL = "https://api.example/openapiv2/pay-status.html";
    static final String COUPON_URL = "https://m.service.example/recharge/coupon.html";
    /**
     * Set once the payment has ended, here or elsewhere; onDestroy cancels only while it is still
     * false.
     */
    private boolean paymentReleased;
    private int amount;
    /**
     * Null until placeOrder succeeds; it decides whether the pay button orders or reads the
     * status.
     */
    private String order;
    /**
     * Empty means no coupon was chosen; the value is sent with the order as is.
     */
    private String couponId = "";
    /**
     * Becomes true after the first pick and is passed to the dialog on later openings.
     */
    private boolean couponChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a config the default orientation is kept.
        if (OperateCore.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCore.getInstance().getConfig().isLandscape()
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        // Sets code -1 on the status that getStatus returns; -1 is outside the table, so PayStatus
        // maps it to the failure row.
        RechargeManager.getInstance().getStatus().applyCode(-1);
        RechargeManager.getInstance().setPayCallback(this);
        setContentView(ResUtils.getLayoutId("m4399_ope_recharge_activity"));
        // A missing extra gives 0, which is then shown and ordered as is.
        amount = getIntent().getIntExtra(KEY_AMOUNT, 0);
        text("m4399_ope_id_recharge_amount").setText(getString(ResUtils.getStringId("m4399_ope_recharge_amount"),
                getIntent().getStringExtra(KEY_SUBJECT), amount));
        showCoupon();
        findViewById(ResUtils.getViewId("m4399_ope_id_recharge_coupon")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCoupon();
            }
        });
        findViewById(ResUtils.getViewId("m4399_ope_id_recharge_pay")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the request answers, so a double tap cannot send two requests;
                // only a successful placeOrder enables it again.
                v.setEnabled(false);
                if (order == null) {
                    placeOrder();
                } else {
                    readStatus();
                }
            }
        });
        findViewById(ResUtils.getViewId("m4399_ope_id_recharge_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private TextView text(String id) {
        return (TextView) findViewById(ResUtils.getViewId(id));
    }

    private void showCoupon() {
        // With no coupon chosen, the text counts the user's available coupons; otherwise it shows
        // the chosen id.
        text("m4399_ope_id_recharge_coupon").setText(couponId.isEmpty()
                ? getString(ResUtils.getStringId("m4399_ope_recharge_coupon_none"), RechargeManager.getInstance().getCoupons().size())
                : getString(ResUtils.getStringId("m4399_ope_recharge_coupon_chosen"), couponId));
    }

    private void selectCoupon() {
        // The coupon page gets the amount as a query parameter, for example amount=30 for 30. The
        // first callback stores the pick and the second only refreshes the text.
        new CouponSelectorDialog(this, COUPON_URL + "?amount=" + amount, couponId, couponChanged,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(Result<String> result) {
                        // The id the dialog returns replaces the previous choice.
                        couponId = result.getData();
                        couponChanged = true;
                        showCoupon();
                    }
                },
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        showCoupon();
                    }
                }).show();
    }

    /**
     * Orders at the billing service; the coupon is fixed from then on.
     */
    private void placeOrder() {
        // Disabling the coupon row keeps couponId equal to the value the order is placed with.
        findViewById(ResUtils.getViewId("m4399_ope_id_recharge_coupon")).setEnabled(false);
        HttpRequest.newPost()
                .setUrl(ORDER_URL)
                .addParam("state", SdkContext.getInstance().getUser().state)
                .addParam("device", SdkContext.getInstance().getUserRequestBody())
                .addParam("amount", String.valueOf(amount))
                .addParam("subject", getIntent().getStringExtra(KEY_SUBJECT))
                .addParam("coupon_id", couponId)
                .addParam("notify_url", PayConfig.payNotifyUrl)
                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        if (!result.isSuccess()) {
                            fail(result);
                            return;
                        }
                        // optString gives an empty string, not null, when the field is missing, so
                        // the next tap still reads the status.
                        order = result.getData().getJson().optString("order");
                        text("m4399_ope_id_recharge_status").setText(result.getMessage());
                        TextView pay = text("m4399_ope_id_recharge_pay");
                        // The button now confirms payment, and its next tap calls readStatus.
                        pay.setText(ResUtils.getStringId("m4399_ope_recharge_paid"));
                        pay.setEnabled(true);
                    }
                });
    }

    /**
     * The billing service's status of the order ends the payment.
     */
    private void readStatus() {
        HttpRequest.newPost()
                .setUrl(STATUS_URL)
                .addParam("state", SdkContext.getInstance().getUser().state)
                .addParam("order", order)
                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        if (!result.isSuccess()) {
                            fail(result);
                            return;
                        }
                        // A missing status field counts as 3, failure; codes 0 and 2 count as
                        // success and close the screen.
                        PayStatus status = new PayStatus(result.getData().getJson().optInt("status", 3));
                        status.details = result.getMessage();
                        // finish reports only while the payment is in progress; on a failure the
                        // manager posts onPayFailed back to this activity.
                        RechargeManager.getInstance().finish(status);
                        if (status.isSuccess()) {
                            // Marked before finish so that onDestroy does not cancel a payment
                            // that has already been reported.
                            paymentReleased = true;
                            finish();
                        }
                    }
                });
    }

    private void fail(Result<?> result) {
        // Every request failure is reported as code 3 with the request's message, which ends the
        // payment.
        PayStatus status = new PayStatus(3);
        status.details = result.getMessage();
        RechargeManager.getInstance().finish(status);
    }

    /**
     * A cancelled payment (its user logged out or switched) closes the screen; another failure
     * stays on it with its details.
     */
    @Override
    public void onPayFailed(PayStatus status) {
        // The payment ended: closing the screen later cancels nothing (a newer payment goes on).
        paymentReleased = true;
        // Code 1 is the code that RechargeManager.cancel sets.
        if (status.code == 1) {
            finish();
            return;
        }
        TextView view = text("m4399_ope_id_recharge_status");
        view.setText(status.subject + "\n" + status.details);
        view.setTextColor(getResources().getColor(status.color));
        view.setCompoundDrawablesWithIntrinsicBounds(status.icon, 0, 0, 0);
        // Hiding pay means no further order or status request can be sent from this screen.
        text("m4399_ope_id_recharge_pay").setVisibility(View.GONE);
    }

    private void releasePayment() {
        // Guarded so that a payment already reported as ended is not cancelled, and cancel runs at
        // most once per screen.
        if (!paymentReleased) {
            RechargeManager.getInstance().cancel();
            paymentReleased = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen closed while its payment is still open, for example through the close button
        // before paying, cancels it with code 1.
        releasePayment();
    }
}
