package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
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
            login();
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
     * Two users log in through the platform's page in turn (one refuses the agreement once), the
     * user is refreshed, logs out, and a kick-out ends a login the platform has ended.
     */
    private void login() {
        State.Account alice = api.state.createAccount("alice");
        State.Account bob = api.state.createAccount("bob");
        bob.idChecked = true;
        loginThroughPage("login alice, agrees", alice, true);
        loginThroughPage("login bob, refuses the agreement", bob, false);
        loginThroughPage("login bob, agrees", bob, true);

        int mark = api.requests().size();
        AtomicReference<Result<UserModel>> refreshed = new AtomicReference<>();
        SdkContext.getInstance().loadUser(refreshed::set);
        await(() -> refreshed.get() != null);
        print("loadUser", refreshed.get().getCode() + " " + refreshed.get().getData().toUser());
        print("  requests", requestsSince(mark));

        mark = api.requests().size();
        int heard = game.heard.size();
        String state = SdkContext.getInstance().getUser().state;
        OperateCore.getInstance().logout();
        await(() -> api.state.byState(state) == null);
        print("logout", "logged in " + SdkContext.getInstance().isLoggedIn());
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));

        loginThroughPage("login alice again", alice, true);
        mark = api.requests().size();
        heard = game.heard.size();
        // The platform ends alice's login; her limited play time runs out an hour later.
        api.state.logout(SdkContext.getInstance().getUser().state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        await(() -> !SdkContext.getInstance().isLoggedIn());
        print("kick-out", "toast " + ShadowToast.getTextOfLatestToast());
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));
    }

    /** The game asks for a login; the run plays the user on the agreement, page and privacy dialog. */
    private void loginThroughPage(String call, State.Account account, boolean agree) {
        int mark = api.requests().size();
        int heard = game.heard.size();
        AtomicReference<String> result = new AtomicReference<>();
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCore.getInstance().login(game, (success, code, message, user) ->
                result.set("code " + code + ", success " + success + ", " + message + ", uid " + user.getUid()));
        await(() -> ShadowDialog.getLatestDialog() != before);
        Dialog label = ShadowDialog.getLatestDialog();
        click(label, agree ? "positive" : "negative");
        if (agree) {
            Intent intent = shadowOf(game).getNextStartedActivity();
            OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
            WebView web = page.findViewById(ResUtils.getViewId("m4399_native_webview"));
            // The user signs in on the page, which leaves its one-time code and hands over.
            CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(),
                    "code=" + api.state.issueCode(account));
            ((LoginWebFragment.WechatSupport) shadowOf(web).getJavascriptInterface("WechatSupport"))
                    .doOauthLogin();
            await(() -> ShadowDialog.getLatestDialog() != label);
            click(ShadowDialog.getLatestDialog(), "positive"); // the privacy agreement
        }
        await(() -> result.get() != null);
        print(call, result.get());
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));
    }

    private static void click(Dialog dialog, String button) {
        dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_" + button)).performClick();
    }

    /** The requests the stand-in got since mark, without the long device body. */
    private List<String> requestsSince(int mark) {
        List<String> list = new ArrayList<>();
        for (ApiServer.Request request : api.requests().subList(mark, api.requests().size())) {
            Map<String, String> params = new LinkedHashMap<>(request.params);
            params.remove("device");
            list.add(request.path + " " + params);
        }
        return list;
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
