package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.LoadingDialog;
import standin.ApiServer;
import standin.AuthEndpoints;
import standin.State;

/**
 * Runs the example game under Robolectric against the API stand-in and prints what each SDK call
 * returned. Run: mvn -B test -Dtest=ExampleRun (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ApiServer api;
    private GameActivity game;
    private final List<Integer> authResults = new ArrayList<>();

    @Test
    public void run() {
        api = ApiServer.start();
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            startup();
            authenticate();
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
     * Real-name authentication for users without phone and id card: each flow the platform can be
     * set to show, in turn.
     */
    private void authenticate() {
        AuthEndpoints platform = AuthEndpoints.INSTANCE;
        State.Account account = logIn("auth-or");
        platform.dialogType = 4;
        Dialog dialog = startAuth("auth (or)");
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        print("auth (or) main button opens", startedPage());
        tap(dialog, "m4399_ope_auth_logic_other_btn");
        // The phone page binds on the platform's side, then tells the SDK
        account.phone = "13800000001";
        playPhonePage(2, "手机号绑定成功");
        startAuth("auth (or) again, phone bound");

        account = logIn("auth-and");
        platform.dialogType = 3;
        dialog = startAuth("auth (and)");
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        print("auth (and) first step", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        account.phone = "13800000002";
        playPhonePage(2, "手机号绑定成功");
        print("auth (and) second step opens", startedPage());
        // The id-card page is not played here: it cannot open before BaseCornerFragment (issue 10)
        // and CornerLinearLayout (issue 8) are done; the next dialog replaces this one
        dialog = startAuth("auth again, phone bound");
        tap(dialog, "m4399_ope_auth_logic_close_btn");

        platform.dialogType = 1;
        dialog = startAuth("auth (auditing)");
        int requests = api.requests().size();
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        dialog = awaitDialog(dialog, authResults.size());
        print("auth (auditing) button: new requests", api.requests().size() - requests);
        tap(dialog, "m4399_ope_auth_logic_skip_btn");
        requests = api.requests().size();
        startAuth("auth after skip");
        print("auth after skip: new requests", api.requests().size() - requests);

        logIn("auth-change");
        platform.dialogType = 2;
        startAuth("auth (unary), user changes");
        logIn("auth-next");
        platform.dialogType = 7;
        dialog = startAuth("auth (flow 7)");
        tap(dialog, "m4399_ope_id_dialog_positive");
        platform.dialogType = 2;

        // The user centre page asks through its JS bridge
        AlWebView page = new AlWebView(game);
        Dialog before = ShadowDialog.getLatestDialog();
        new UserCenterJsInterface(game, page, null, "", null).authenticate("onAuthenticated");
        tap(awaitDialog(before, authResults.size()), "m4399_ope_auth_logic_close_btn");
        print("page authenticate, page got", shadowOf(page).getLastLoadedUrl());

        for (ApiServer.Request request : api.requests()) {
            if (request.path.endsWith("flex-index.html")) {
                print("stand-in got", request.method + " " + request.path + " state=" + request.param("state"));
            }
        }
        print("listener heard", game.heard);
    }

    /** A stand-in account logged in the way the tests' loginAs does (the login page is issue 4). */
    private State.Account logIn(String name) {
        State.Account account = api.state.createAccount(name);
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = name;
        user.nick = name;
        user.state = api.state.exchange(api.state.issueCode(account));
        try {
            SdkContext.getInstance().setUser(user);
        } catch (NullPointerException e) {
            // PopupManager.resetSession is still a throw null (issue 8); the user is stored first
        }
        return account;
    }

    private Dialog startAuth(final String call) {
        Dialog before = ShadowDialog.getLatestDialog();
        int answered = authResults.size();
        new AuthManager().start(game, (code, message) -> {
            authResults.add(code);
            print(call, code + " " + message);
        });
        Dialog dialog = awaitDialog(before, answered);
        if (dialog != before) {
            TextView main = dialog.findViewById(ResUtils.getViewId("m4399_ope_auth_logic_main_btn"));
            print(call + " shows", dialog.getClass().getSimpleName() + (main == null ? "" : " " + main.getText()));
        }
        return dialog;
    }

    /** The next dialog to show after before, or before once a result came without one. */
    private Dialog awaitDialog(final Dialog before, final int answered) {
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return authResults.size() > answered
                    || latest != before && latest.isShowing() && !(latest instanceof LoadingDialog);
        });
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() ? latest : before;
    }

    private static void tap(Dialog dialog, String view) {
        dialog.findViewById(ResUtils.getViewId(view)).performClick();
        idle();
    }

    /** Plays the phone page's report through the JS interface the SDK gave it. */
    private static void playPhonePage(int status, String message) {
        WebView page = ShadowDialog.getLatestDialog().findViewById(ResUtils.getViewId("m4399_native_webview"));
        print("phone page", shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("bindPhoneCallback");
        try {
            Method onResult = bridge.getClass().getMethod("onResult", int.class, String.class);
            onResult.setAccessible(true);
            onResult.invoke(bridge, status, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The SDK page the last call started (Robolectric records the Intent). */
    private static String startedPage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return "nothing";
        }
        android.os.Bundle args = intent.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS");
        return intent.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS") + " "
                + (args == null ? "" : args.getString("HtmlFragment.KEY_ENTRY_URL"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
