/*
 * Drives the recharge flow through Robolectric. OperateCore.recharge only asks the activity to
 * start RechargeActivity, so the test builds that activity from the recorded intent and taps its
 * views by resource name. For the coupon dialog, it calls the WebView's JavaScript interface by
 * reflection. Orders are held by RechargeEndpoints, so the test reads them there and marks them
 * paid there. Every outcome the game would see is recorded through the callback as "success code
 * details".
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.util.ResUtils;
import standin.RechargeEndpoints;

public class RechargeTest extends SdkTestBase {
    /**
     * Callbacks are appended in arrival order, so comparing the whole list checks both the outcome
     * and that it was reported only once.
     */
    private final List<String> heard = new ArrayList<>();
    private final OperateCore.RechargeCallback callback =
            (success, code, details) -> heard.add(success + " " + code + " " + details);

    /**
     * Logs in through the shared helper and keeps only the uid, which the tests compare with
     * RechargeManager's account.
     */
    private static String login(String name) {
        return loginAs(name).uid;
    }

    private ActivityController<RechargeActivity> startPayment() {
        // Robolectric only records the intent that recharge starts, so the activity is built from
        // it and setup takes it from create through resume.
        OperateCore.getInstance().recharge(activity, 6, "60 元宝", callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(RechargeActivity.class, intent).setup();
    }

    private static <T extends View> T view(Activity screen, String id) {
        // Views are found by resource name, which ResUtils turns into the id at run time.
        return screen.findViewById(ResUtils.getViewId(id));
    }

    private static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Taps pay and waits until the stand-in's answer reached the screen. */
    private static void pay(Activity screen) {
        view(screen, "m4399_ope_id_recharge_pay").performClick();
        // Any of three end states counts as handled: the pay button is enabled again, the screen
        // is finishing, or the button is no longer visible.
        await(() -> view(screen, "m4399_ope_id_recharge_pay").isEnabled() || screen.isFinishing()
                || view(screen, "m4399_ope_id_recharge_pay").getVisibility() != View.VISIBLE);
    }

    /** Plays the coupon selector page: calls its JS interface as the page's script would. */
    private static Object page(String method, Object... args) throws Exception {
        // Only the newest dialog is searched, so the coupon view must have been clicked just
        // before.
        WebView webView = ShadowDialog.getLatestDialog().findViewById(ResUtils.getViewId("m4399_native_webview"));
        Object api = shadowOf(webView).getJavascriptInterface("opeNativeApi");
        // A method is looked up with either no parameters or one String parameter, so callers pass
        // at most one JSON string. setAccessible lets a non-public interface class be invoked.
        Method m = api.getClass().getMethod(method, args.length == 0 ? new Class[0] : new Class[]{String.class});
        m.setAccessible(true);
        return m.invoke(api, args);
    }

    private static String lastOrderId() {
        // The newest order is taken to be the last key, which holds only if orders() iterates in
        // insertion order. With no orders, get(-1) throws.
        List<String> ids = new ArrayList<>(RechargeEndpoints.orders().keySet());
        return ids.get(ids.size() - 1);
    }

    @Test
    public void paymentWithCouponIsOrderedAndEndsWithTheBillingServicesStatus() throws Exception {
        login("alice");
        ActivityController<RechargeActivity> controller = startPayment();
        RechargeActivity screen = controller.get();

        // The selector replaces the stored coupons and the screen keeps the chosen one.
        view(screen, "m4399_ope_id_recharge_coupon").performClick();
        // Two usable coupons are listed and c2 is picked at position 1, although c1 is marked
        // best, so the chosen coupon can be told apart from the default one.
        page("couponSelector", "{\"useAbleList\":[{\"coupon_id\":\"c1\"},{\"coupon_id\":\"c2\"}],"
                + "\"coupon_id\":\"c2\",\"best_coupon_id\":\"c1\",\"coupon_pos\":1}");
        await(() -> text(screen, "m4399_ope_id_recharge_coupon").contains("c2"));
        List<String> stored = new ArrayList<>();
        for (Coupon coupon : RechargeManager.getInstance().getCoupons()) {
            stored.add(coupon.id);
        }
        // The stored coupons are replaced by the page's list, in the page's order.
        assertEquals("[c1, c2]", stored.toString());
        view(screen, "m4399_ope_id_recharge_coupon").performClick();
        // Reopening the selector and reading sdk() shows what the native side now reports: c2 as
        // the user's own choice, with the change flag set.
        String sdk = (String) page("sdk");
        assertTrue(sdk, sdk.contains("\"activelySelectiveCouponId\":\"c2\",\"couponSelectChanged\":true"));

        // Ordered, not paid: the game hears the failure with the billing service's details.
        pay(screen);
        // The first tap created the order, which the server holds unpaid with the amount and the
        // chosen coupon.
        RechargeEndpoints.Order order = RechargeEndpoints.orders().get(lastOrderId());
        assertEquals(6, order.amount);
        assertEquals("c2", order.couponId);
        // The second tap is expected to read the order's status. Since the order is still unpaid,
        // the game hears code 3 and the screen shows the failure text.
        pay(screen);
        await(() -> !heard.isEmpty());
        assertEquals("[false 3 订单未支付]", heard.toString());
        assertEquals("支付失败\n订单未支付", text(screen, "m4399_ope_id_recharge_status"));
        assertFalse(RechargeManager.getInstance().isRechargeSucceeded());

        // A paid order: success, the screen closes and the user centre will refresh.
        RechargeActivity second = startPayment().get();
        // On a fresh screen, marking the order paid between the two taps makes the status read
        // succeed with code 0, which closes the screen.
        pay(second);
        RechargeEndpoints.markPaid(lastOrderId());
        pay(second);
        assertEquals("true 0 支付成功", heard.get(1));
        assertTrue(second.isFinishing());
        assertTrue(RechargeManager.getInstance().isRechargeSucceeded());
        // RechargeManager is a shared instance, so the flag is reset to keep it from leaking into
        // other tests.
        RechargeManager.getInstance().setRechargeSucceeded(false);

        // Closing the first screen now cancels nothing.
        controller.destroy();
        // Destroying the earlier screen after its payment ended must not add a cancel, so exactly
        // two entries remain.
        assertEquals(2, heard.size());
    }

    @Test
    public void statusTableGivesEachCodeItsRow() {
        // For codes 0 to 4, the row index equals the code, and only 0 and 2 count as success.
        String[] subjects = {"支付成功", "支付已取消", "支付处理中", "支付失败", "支付超时"};
        for (int code = 0; code < subjects.length; code++) {
            PayStatus status = new PayStatus(code);
            assertEquals(subjects[code], status.subject);
            assertEquals(code == 0 || code == 2, status.isSuccess());
        }
        // Codes outside 0 to 4 also map to a row: 41 gets the success subject and icon, and 5 gets
        // the failure subject and colour.
        assertEquals("支付成功", new PayStatus(41).subject);
        assertEquals(ResUtils.getDrawableId("m4399_ope_pay_status_success"), new PayStatus(41).icon);
        assertEquals("支付失败", new PayStatus(5).subject);
        assertEquals(ResUtils.getColorId("m4399_ope_pay_status_failed_color"), new PayStatus(5).color);
        // applyCode re-derives the fields of an existing status from a new code. Here, -1 is
        // expected to give the failure row and no success.
        PayStatus reapplied = new PayStatus(0).applyCode(-1);
        assertEquals("支付失败", reapplied.subject);
        assertFalse(reapplied.isSuccess());
    }

    @Test
    public void closingAnUnfinishedPaymentCancelsItOnce() {
        // With no user logged in, recharge refuses at once with code 3 and starts no activity.
        OperateCore.getInstance().recharge(activity, 6, "60 元宝", callback);
        assertNull(shadowOf(activity).getNextStartedActivity());
        login("bob");
        ActivityController<RechargeActivity> controller = startPayment();
        RechargeActivity screen = controller.get();
        // A second recharge while the first screen is open is refused with code 3, and the first
        // payment keeps running.
        OperateCore.getInstance().recharge(activity, 6, "60 元宝", callback);
        assertEquals("[false 3 请先登录后再支付, false 3 上一笔支付尚未结束]", heard.toString());

        // Closing the screen reports the cancel with code 1. The later destroy and the explicit
        // cancel must not report it again, so the list ends with exactly three entries.
        view(screen, "m4399_ope_id_recharge_close").performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();
        RechargeManager.getInstance().cancel();
        assertEquals(3, heard.size());
        assertEquals("false 1 你已取消本次支付", heard.get(2));
    }

    @Test
    public void userChangeEndsThePaymentAndResetsTheSession() {
        String carol = login("carol");
        assertEquals(carol, RechargeManager.getInstance().getAccount().uid);
        RechargeActivity screen = startPayment().get();
        RechargeManager.getInstance().getCoupons().add(new Coupon());

        // Logging in as another user cancels the running payment with code 1, closes its screen,
        // switches the account to the new uid and empties the coupon added above.
        String dave = login("dave");
        assertEquals("[false 1 你已取消本次支付]", heard.toString());
        await(screen::isFinishing);
        assertEquals(dave, RechargeManager.getInstance().getAccount().uid);
        assertTrue(RechargeManager.getInstance().getCoupons().isEmpty());

        // Logging out leaves RechargeManager with no account at all.
        SdkContext.getInstance().logout();
        assertNull(RechargeManager.getInstance().getAccount());
    }
}
