package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import standin.ApiServer;
import standin.State;

/**
 * Runs the example game under Robolectric against the API stand-in and prints what each SDK call
 * returned. Run: mvn -B test -Dtest=ExampleRun (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ApiServer api;
    private GameActivity game;

    @Test
    public void run() {
        api = ApiServer.start();
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            startup();
            recharge();
        } finally {
            ApiServer.stop();
        }
    }

    private void startup() {
        print("request body before consent", SdkContext.getInstance().getUserRequestBody());
        Preferences.putBoolean("key_need_agree", false);
        print("request body after consent", SdkContext.getInstance().getUserRequestBody());
        Preferences.putBoolean("key_need_agree", true);

        AtomicReference<Result<NoticeData>> reply = new AtomicReference<>();
        new ConfigRequester().requestData(reply::set);
        await(() -> reply.get() != null);
        print("conf.html", reply.get() + " " + (reply.get().getData() == null ? "" : reply.get().getData().getJson()));
    }

    /**
     * A payment of 6: the screen opens, the billing stand-in answers unpaid and the game hears the
     * failure; a second one closed by the user is cancelled; a new user gets a new recharge session.
     */
    private void recharge() {
        print("login player-a", login("player-a"));
        List<String> heard = new ArrayList<>();
        OperateCore.RechargeCallback callback = (success, code, details) ->
                heard.add("onFinished(success=" + success + ", code=" + code + ", details=" + details + ")");

        ActivityController<RechargeActivity> first = openPayment(callback);
        Activity screen = first.get();
        print("recharge screen", text(screen, "m4399_ope_id_recharge_amount") + " | " + text(screen, "m4399_ope_id_recharge_coupon"));
        tap(screen, "m4399_ope_id_recharge_pay");
        await(() -> text(screen, "m4399_ope_id_recharge_pay").equals("我已完成支付"));
        print("pay (order)", text(screen, "m4399_ope_id_recharge_status"));
        tap(screen, "m4399_ope_id_recharge_pay");
        await(() -> !heard.isEmpty());
        print("I have paid (status)", heard);
        shadowOf(Looper.getMainLooper()).idle();
        print("screen shows", text(screen, "m4399_ope_id_recharge_status").replace('\n', ' '));
        tap(screen, "m4399_ope_id_recharge_close");
        first.pause().stop().destroy();
        print("close the first screen (payment ended)", heard.size() + " callback(s)");

        ActivityController<RechargeActivity> second = openPayment(callback);
        tap(second.get(), "m4399_ope_id_recharge_close");
        // Robolectric plays the system: the finishing screen is destroyed.
        second.pause().stop().destroy();
        print("close the second screen", heard.get(heard.size() - 1));

        print("account before", RechargeManager.getInstance().getAccount().uid);
        SdkContext.getInstance().logout();
        print("logout: account", RechargeManager.getInstance().getAccount());
        print("login player-b", login("player-b"));
        print("account after", RechargeManager.getInstance().getAccount().uid
                + ", coupons " + RechargeManager.getInstance().getCoupons().size());
        for (ApiServer.Request request : api.requests()) {
            if (request.path.contains("pay-")) {
                print("stand-in got", request);
            }
        }
    }

    /**
     * Logs a stand-in account in as SdkTestBase.loginAs does (the login page is issue 4's).
     * PopupManager.resetSession (issue 8) still ends in throw null on a first login; the float ball
     * is the last observer told, so the SDK holds the user by then.
     */
    private String login(String name) {
        State.Account account = api.state.createAccount(name);
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = account.name;
        user.nick = account.nick;
        user.state = api.state.exchange(api.state.issueCode(account));
        try {
            SdkContext.getInstance().setUser(user);
        } catch (NullPointerException floatBallGap) {
            // TODO(lead): drop once issue 8 is merged.
        }
        return "uid " + SdkContext.getInstance().getUser().uid + ", logged in " + SdkContext.getInstance().isLoggedIn();
    }

    private ActivityController<RechargeActivity> openPayment(OperateCore.RechargeCallback callback) {
        OperateCore.getInstance().recharge(game, 6, "60 元宝", callback);
        Intent started = shadowOf(game).getNextStartedActivity();
        print("recharge(6) started", started.getComponent().getClassName());
        return Robolectric.buildActivity(RechargeActivity.class, started).setup();
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(ResUtils.getViewId(id))).getText().toString();
    }

    private static void tap(Activity screen, String id) {
        screen.findViewById(ResUtils.getViewId(id)).performClick();
    }

    static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    /** Runs the main looper until the condition holds (the SDK answers on it). */
    static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
