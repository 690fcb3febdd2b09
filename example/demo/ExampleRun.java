package demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import standin.ApiServer;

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
            userCentre();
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
     * The float ball and the user centre: a login (like SdkTestBase.loginAs: the login page is issue
     * 4's), the ball with its prompts and red dot, a tap, the page's calls, logout, a second user.
     */
    private void userCentre() {
        Runnable settle = () -> await(() -> {
            try {
                java.lang.reflect.Field queue = cn.m4399.operate.support.network.NetworkConfig.class
                        .getDeclaredField("requestQueue");
                queue.setAccessible(true);
                java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
                current.setAccessible(true);
                java.util.Set<?> requests = (java.util.Set<?>) current.get(queue.get(null));
                synchronized (requests) {
                    return requests.isEmpty();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        java.util.function.Function<String, android.view.View> window = id -> {
            for (android.view.View root : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                    org.robolectric.shadow.api.Shadow.extract(game.getWindowManager())).getViews()) {
                android.view.View found = root.findViewById(ResUtils.getViewId(id));
                if (found != null) {
                    return found;
                }
            }
            return null;
        };
        java.util.function.Supplier<String> ball = () -> {
            android.view.View fab = window.apply("m4399_ope_id_fab");
            android.view.View prompt = window.apply("m4399_ope_id_fab_prompt_content");
            return fab == null ? "no ball" : "ball, red dot "
                    + (fab.findViewById(ResUtils.getViewId("m4399_ope_id_fab_red_dot")).getVisibility() == android.view.View.VISIBLE)
                    + (prompt == null ? ", no prompt" : ", prompt \"" + ((android.widget.TextView) prompt.getRootView().findViewById(
                    ResUtils.getViewId("m4399_ope_id_fab_prompt_title"))).getText() + "\" \"" + ((android.widget.TextView) prompt).getText() + "\"");
        };
        java.util.function.Function<String, String> login = name -> {
            standin.State.Account account = api.state.createAccount(name);
            UserModel user = new UserModel();
            user.uid = account.uid;
            user.name = account.name;
            user.nick = account.nick;
            user.state = api.state.exchange(api.state.issueCode(account));
            SdkContext.getInstance().setUser(user);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return user.uid;
        };
        int before = api.requests().size();

        String uid = login.apply("player1");
        print("login player1 (uid " + uid + "), 100 ms on", ball.get());
        settle.run();
        print("replies in", ball.get());
        standin.UserCenterEndpoints.INSTANCE.sendMessage(uid);
        SdkContext.getInstance().getEventTracker().refreshState();
        settle.run();
        print("a message for player1, refreshState", ball.get());

        window.apply("m4399_ope_id_fab").performClick();
        UserCenterDialog panel = (UserCenterDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.webkit.WebView page = panel.findViewById(ResUtils.getViewId("m4399_native_webview"));
        print("tap the ball", panel.getClass().getSimpleName() + " showing " + panel.isShowing()
                + ", page " + shadowOf(page).getLastLoadedUrl() + "; " + ball.get());
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        try {
            print("page: opeNativeApi.user()", bridge.user());
            print("page: opeNativeApi.device()", bridge.device());
            print("page: opeNativeApi.gameBox()", bridge.gameBox());
        } catch (org.json.JSONException e) {
            print("page call", e);
        }
        bridge.hidePlaceholder();
        shadowOf(Looper.getMainLooper()).idle();
        print("page: opeNativeApi.hidePlaceholder()", "loaded " + panel.isLoaded() + ", SDK called " + shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        settle.run();
        print("page at 100%", "SDK called " + shadowOf(page).getLastLoadedUrl());
        panel.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        print("back key", "SDK called " + shadowOf(page).getLastLoadedUrl());
        bridge.hideWindow();
        shadowOf(Looper.getMainLooper()).idle();
        print("page: opeNativeApi.hideWindow()", "panel showing " + panel.isShowing() + "; " + ball.get());
        window.apply("m4399_ope_id_fab").performClick();
        print("tap the ball again", "same panel " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() == panel)
                + ", showing " + panel.isShowing());

        SdkContext.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
        print("logout", "panel showing " + panel.isShowing() + ", ball exists "
                + OperateCore.getInstance().getFloatingViewCloser().isExists() + "; " + ball.get());

        String second = login.apply("player2");
        settle.run();
        print("login player2 (uid " + second + ")", ball.get());
        window.apply("m4399_ope_id_fab").performClick();
        UserCenterDialog next = (UserCenterDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.webkit.WebView nextPage = next.findViewById(ResUtils.getViewId("m4399_native_webview"));
        try {
            print("tap the ball", "new panel " + (next != panel) + ", page user "
                    + ((UserCenterJsInterface) shadowOf(nextPage).getJavascriptInterface("opeNativeApi")).user());
        } catch (org.json.JSONException e) {
            print("page call", e);
        }
        for (ApiServer.Request request : api.requests().subList(before, api.requests().size())) {
            print("stand-in got", request.method + " " + request.host + request.path + " " + request.params.keySet());
        }
        SdkContext.getInstance().logout();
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
