package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.component.FloatBanner;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.OrientationLauncher;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.floatball.popup.PopupPrefs;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkConfig;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.Activities;
import cn.m4399.operate.util.ui.LoadingDialog;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ApiServer;
import standin.AuthEndpoints;
import standin.NoticeEndpoints;
import standin.StartupEndpoints;
import standin.State;
import standin.UserCenterEndpoints;

/**
 * Runs the example game under Robolectric against the API stand-in, one step per job, each from a
 * known state (logged out, the game in front, no SDK window open); plays the user and the web pages
 * and prints what each call returned. Run: mvn -B test -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private interface Step {
        void run() throws Exception;
    }

    private ApiServer api;
    private ActivityController<GameActivity> gameRun;
    private GameActivity game;
    private final List<ActivityController<? extends Activity>> pages = new ArrayList<>(); // the SDK's, open
    private Dialog window; // the SDK window opened() reported last
    private WebView centre; // the user centre's page
    private String pageGot; // the SDK's last call into it
    private long loggedInAt;
    private final List<Integer> authResults = new ArrayList<>();
    private static Runnable watcher; // looks at the game after each looper task while set

    @Test
    public void run() throws Exception {
        api = ApiServer.start();
        try {
            gameRun = Robolectric.buildActivity(GameActivity.class).setup();
            game = gameRun.get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            Step[] steps = {this::startup, this::login, this::carrierLogin, this::notices, this::authenticate,
                    this::userCentre, this::userCentreBridge, this::routes, this::bannersAndBars, this::recharge};
            for (Step step : steps) {
                fresh();
                step.run();
            }
            fresh();
        } finally {
            ApiServer.stop();
        }
    }

    /** Issue 3: the request body before and after consent, and a config reply. */
    private void startup() throws Exception {
        print("# issue 3", "start-up");
        JSONObject basic = new JSONObject(SdkContext.getInstance().getUserRequestBody());
        String udid = basic.getString("DEVICE_IDENTIFIER");
        print("UDID", udid + " (" + udid.length() + " chars)");
        print("GAME_KEY", basic.getString("GAME_KEY"));
        print("body before consent (basic)", basic);
        Preferences.putBoolean("key_need_agree", false); // as the privacy dialog stores it
        JSONObject full = new JSONObject(SdkContext.getInstance().getUserRequestBody());
        Map<String, Object> added = new LinkedHashMap<>();
        for (Iterator<String> keys = full.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!basic.has(key)) {
                added.put(key, full.get(key));
            }
        }
        print("body after consent (full) adds", added);
        Preferences.putBoolean("key_need_agree", true);

        int mark = api.requests().size();
        StartupEndpoints.current().postMessage(null, "欢迎", "欢迎来到游戏");
        AtomicReference<Result<NoticeData>> reply = new AtomicReference<>();
        new ConfigRequester().requestData(reply::set);
        await(() -> reply.get() != null);
        print("config", reply.get().getCode() + " " + reply.get().getMessage() + " " + reply.get().getData().getJson());
        print("  requests", requestsSince(mark));
    }

    /** Issue 4: two users in turn (one refuses once), logout, a refresh and a kick-out. */
    private void login() {
        print("# issue 4", "login, logout, kick-out");
        State.Account alice = api.state.createAccount("alice");
        alice.idChecked = true; // real-named: no play-time limit
        State.Account bob = api.state.createAccount("bob");
        loginStep("login alice, agrees", alice, true);
        int mark = api.requests().size();
        int heard = game.heard.size();
        OperateCore.getInstance().logout();
        settle();
        print("logout", "logged in " + SdkContext.getInstance().isLoggedIn());
        printSince(mark, heard);
        loginStep("login bob, refuses the agreement", bob, false);
        loginStep("login bob, agrees", bob, true);
        AtomicReference<Result<UserModel>> refreshed = new AtomicReference<>();
        SdkContext.getInstance().loadUser(refreshed::set);
        await(() -> refreshed.get() != null);
        print("loadUser", refreshed.get().getCode() + " " + refreshed.get().getData().toUser());

        mark = api.requests().size();
        heard = game.heard.size();
        // The platform ends bob's login; the check when his hour of trial play is up finds it ended.
        api.state.logout(SdkContext.getInstance().getUser().state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        await(() -> !SdkContext.getInstance().isLoggedIn());
        settle();
        print("kick-out, 61 min on", "toast " + ShadowToast.getTextOfLatestToast());
        printSince(mark, heard);
    }

    private void loginStep(String call, State.Account account, boolean agree) {
        int mark = api.requests().size();
        int heard = game.heard.size();
        String result = login(account, agree);
        settle();
        print(call, result);
        printSince(mark, heard);
    }

    /** Issue 5: one-key login with a Unicom SIM (46001), "other way", back, and no SIM. */
    private void carrierLogin() {
        print("# issue 5", "one-key carrier login");
        State.Account carol = api.state.createAccount("carol");
        carol.phone = "18612345678";
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("46001");
        sim.setLine1Number(carol.phone);
        AtomicReference<String> result = new AtomicReference<>();
        int mark = api.requests().size();
        int heard = game.heard.size();
        Activity screen = oneKeyScreen(result);
        ImageView logo = view(screen, "ct_account_app_logo");
        CheckBox box = view(screen, "ct_auth_privacy_checkbox");
        print("one-key screen", "number " + text(screen, "ct_account_insensitive_phone") + ", logo "
                + game.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId())
                + ", " + text(screen, "ct_account_brand_view") + ", privacy ticked " + box.isChecked());
        TextView privacy = view(screen, "ct_auth_privacy_text");
        Spanned spans = (Spanned) privacy.getText();
        print("  privacy text", spans);
        for (ClickableSpan link : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
            link.onClick(privacy);
            print("  tap " + spans.subSequence(spans.getSpanStart(link), spans.getSpanEnd(link)), opened());
            window.dismiss();
        }
        tap(screen, "ct_account_login_btn");
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("login button, privacy unticked", describe(dialog) + ": " + text(dialog, "ct_account_dialog_privacy"));
        tap(dialog, "ct_account_dialog_confirm");
        print("  confirm", "privacy ticked " + box.isChecked() + ", screen finishing " + screen.isFinishing());
        close(screen);
        agreePrivacy(dialog, () -> result.get() != null);
        await(() -> result.get() != null);
        settle();
        print("login carol (one-key)", result.get());
        printSince(mark, heard);
        OperateCore.getInstance().logout();

        screen = oneKeyScreen(result);
        tap(screen, "ct_account_other_login_way");
        boolean finishing = screen.isFinishing();
        close(screen);
        print("other way", "screen finishing " + finishing + "; " + opened() + "; closed: " + result.get());
        screen = oneKeyScreen(result);
        tap(screen, "ct_account_nav_return");
        print("back", "screen finishing " + screen.isFinishing() + ", " + result.get());
        close(screen);
        sim.setSimOperator("");
        click(startLogin(result), "positive");
        print("login without a SIM", opened());
    }

    private Activity oneKeyScreen(AtomicReference<String> result) {
        click(startLogin(result), "positive");
        return open(WoLoginActivity.class);
    }

    /**
     * Issue 6: two notices for one user, the first closed ticked (it does not come back), the
     * second unticked (it does); a VIP notice with three items: equity view and get.
     */
    private void notices() throws Exception {
        print("# issue 6", "notices");
        State.Account player = api.state.createAccount("notice-player");
        NoticeEndpoints notices = NoticeEndpoints.current();
        notices.addNotice(player.uid, "春节活动", "登录领红包，<a href=\"https://m.service.example/act.html\">活动详情</a>");
        notices.addNotice(player.uid, "停服维护", "周四 6:00-8:00 停服维护。");
        JSONArray items = new JSONArray();
        String[][] rows = {{"专属礼包", "新"}, {"生日福利", ""}, {"专属客服", "限时"}};
        for (int i = 0; i < rows.length; i++) {
            items.put(new JSONObject().put("icon", "https://m.service.example/vip/" + (i + 1) + ".png")
                    .put("title", rows[i][0]).put("corner_mark", rows[i][1]));
        }
        notices.addVipNotice(player.uid, "恭喜升级 VIP3", "三项新权益已解锁", "立即领取",
                "https://m.service.example/vip/equity.html", items);

        Dialog notice = noticeAfterLogin(player);
        ((CheckBox) view(notice, "m4399_ope_id_cb_select_not_tip")).setChecked(true);
        int mark = api.requests().size();
        tap(notice, "m4399_ope_id_base_dialog_iv_close");
        Dialog vip = awaitDialog("m4399_ope_vip_upgrade_gridview");
        settle();
        print("close ticked", requestsSince(mark));
        GridView grid = view(vip, "m4399_ope_vip_upgrade_gridview");
        StringBuilder shown = new StringBuilder(text(vip, "m4399_ope_vip_upgrade_dialog_tv_title"));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            View corner = view(item, "m4399_ope_vip_upgrade_item_tv_corner");
            shown.append(" | ").append(text(item, "m4399_ope_vip_upgrade_item_tv_desc"))
                    .append(corner.getVisibility() == View.VISIBLE ? " [" + ((TextView) corner).getText() + "]" : "");
        }
        print("VIP notice", shown);
        int height = grid.getLayoutParams().height;
        mark = api.requests().size();
        tap(vip, "m4399_ope_vip_upgrade_tv_equity");
        settle();
        print("equity view", "grid height " + height + " -> " + grid.getLayoutParams().height + " px; " + requestsSince(mark));
        window = vip;
        mark = api.requests().size();
        tap(vip, "m4399_ope_id_btn_vip_upgrade_get");
        print("get", opened());
        window.dismiss();
        settle();
        print("  requests", requestsSince(mark));

        OperateCore.getInstance().logout();
        notice = noticeAfterLogin(player);
        mark = api.requests().size();
        tap(notice, "m4399_ope_id_base_dialog_iv_close"); // not ticked
        settle();
        print("close unticked", requestsSince(mark));
        OperateCore.getInstance().logout();
        tap(noticeAfterLogin(player), "m4399_ope_id_base_dialog_iv_close");
    }

    /** A login shows the player's next notice. */
    private Dialog noticeAfterLogin(State.Account player) {
        print("login " + player.name, login(player, true));
        Dialog notice = awaitDialog("m4399_ope_id_atv_message");
        settle();
        print("  notice", text(notice, "m4399_ope_id_atv_title") + ": " + text(notice, "m4399_ope_id_atv_message"));
        return notice;
    }

    /**
     * Issue 7: for users without phone and id card, each dialog type: or (both buttons), and (both
     * steps in order), unary close (52), auditing rerun and skip (53, again without a request), a
     * user change while open (56), a flow the SDK does not know (57).
     */
    private void authenticate() throws Exception {
        print("# issue 7", "real-name authentication");
        AuthEndpoints platform = AuthEndpoints.INSTANCE;
        int mark = api.requests().size();
        State.Account user = login("auth-or");
        platform.dialogType = 4;
        Dialog dialog = startAuth("auth (or)");
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        String opened = opened();
        settle();
        print("  main button", opened + ", closed unfinished: dialog showing " + dialog.isShowing());
        tap(dialog, "m4399_ope_auth_logic_other_btn");
        print("  other button", opened());
        playPhonePage(user, "13800000001");

        OperateCore.getInstance().logout();
        user = login("auth-and");
        platform.dialogType = 3;
        dialog = startAuth("auth (and)");
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        print("  first step", opened());
        playPhonePage(user, "13800000002");
        Activity idPage = open(OperateActivity.class);
        print("  second step", "page " + fragment(idPage.getIntent()) + ", dialog showing " + dialog.isShowing());
        user.idChecked = true; // the id-card page records the real name on the platform's side
        close(idPage);
        settle();

        OperateCore.getInstance().logout();
        login("auth-later");
        platform.dialogType = 2;
        tap(startAuth("auth (unary)"), "m4399_ope_auth_logic_close_btn");
        platform.dialogType = 1;
        dialog = startAuth("auth (auditing)");
        int sent = api.requests().size();
        int answered = authResults.size();
        tap(dialog, "m4399_ope_auth_logic_main_btn");
        dialog = nextDialog(dialog, () -> authResults.size() > answered);
        print("  main button reruns", (api.requests().size() - sent) + " request, " + describe(dialog));
        tap(dialog, "m4399_ope_auth_logic_skip_btn");
        sent = api.requests().size();
        startAuth("auth again after skip");
        print("  requests", api.requests().size() - sent);

        OperateCore.getInstance().logout();
        login("auth-change");
        platform.dialogType = 2;
        startAuth("auth (unary), another user logs in");
        login("auth-next");
        platform.dialogType = 7;
        click(startAuth("auth (flow 7)"), "positive");
        platform.dialogType = 3;
        print("flex-index.html requests", requestsSince(mark).stream().filter(r -> r.startsWith("flex-index")).count());
    }

    private Dialog startAuth(String call) {
        Dialog before = ShadowDialog.getLatestDialog();
        int answered = authResults.size();
        new AuthManager().start(game, (code, message) -> {
            authResults.add(code);
            print(call, code + " " + message);
        });
        Dialog dialog = nextDialog(before, () -> authResults.size() > answered);
        if (dialog != null) {
            TextView main = view(dialog, "m4399_ope_auth_logic_main_btn");
            print(call + " shows", describe(dialog) + (main == null ? "" : " [" + main.getText() + "]"));
        }
        return dialog;
    }

    /** The phone page binds the number on the platform's side, then tells the SDK: bound (2). */
    private void playPhonePage(State.Account account, String phone) {
        account.phone = phone;
        js(view(window, "m4399_native_webview"), "bindPhoneCallback", "onResult", 2, "手机号绑定成功");
        idle();
    }

    /**
     * Issue 8: the ball after a login (the close prompt once per user, the red dot), a tap opens the
     * user centre whose page the run plays; logout drops ball and panel; a second user starts afresh.
     */
    private void userCentre() {
        print("# issue 8", "float ball and user centre");
        State.Account first = api.state.createAccount("player1");
        int mark = api.requests().size();
        watchBall(() -> print("login player1", login(first, true)));
        print("  requests", requestsSince(mark));
        Dialog panel = tapBall();
        print("tap the ball", describe(panel) + ", showing " + panel.isShowing() + "; " + ball());
        page("user");
        page("device");
        page("gameBox");
        page("hidePlaceholder");
        shadowOf(centre).getWebChromeClient().onProgressChanged(centre, 100);
        settle();
        print("page at 100%", pageGot());
        panel.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        print("back key", pageGot());
        page("hideWindow");
        print("  panel showing " + panel.isShowing(), ball());
        UserCenterEndpoints.INSTANCE.sendMessage(first.uid);
        SdkContext.getInstance().getEventTracker().refreshState(); // as after a login
        settle();
        print("a message for player1, refreshState", ball());
        print("tap the ball again", "same panel " + (tapBall() == panel) + ", showing " + panel.isShowing());
        OperateCore.getInstance().logout();
        idle();
        print("logout", "panel showing " + panel.isShowing() + ", ball exists "
                + OperateCore.getInstance().getFloatingViewCloser().isExists() + "; " + ball());
        watchBall(() -> print("login player1 again", login(first, true)));
        OperateCore.getInstance().logout();
        State.Account second = api.state.createAccount("player2");
        watchBall(() -> print("login player2", login(second, true)));
        print("  tap the ball", "new panel " + (tapBall() != panel));
        page("user");
    }

    /** Issue 9: the user centre's page calls each bridge method, one with malformed JSON. */
    private void userCentreBridge() {
        print("# issue 9", "the user centre's JS bridge");
        State.Account player = login("page-player");
        Dialog panel = tapBall();
        print("tap the ball", describe(panel));
        int mark = api.requests().size();
        for (String method : new String[] {"hidePlaceholder", "user", "device", "gameBox", "game", "sdk"}) {
            page(method);
        }
        String id = UserCenterEndpoints.INSTANCE.sendMessage(player.uid);
        page("sync", "{\"key_has_click_new_msg\":\"" + id + "\"}");
        print("  message " + id + " read", new PopupPrefs().isMsgRead(id));
        page("sync", "{\"key_has_click_new_msg\":null,\"tab\":null}");
        page("sync", "{\"tab\":"); // malformed
        page("performAction", "{\"url\":\"jump-to-circle\"}");
        page("openNewWindow", "{\"title\":\"个人资料\",\"url\":\"https://m.service.example/person.html\","
                + "\"showNavigationBar\":true,\"closeVisibility\":true}");
        Dialog first = window;
        page("openNewWindow", "{\"url\":\"https://m.service.example/security.html\",\"closeVisibility\":false}");
        print("  the first window showing", first.isShowing());
        Dialog second = window;
        page("closeNewWindow");
        print("  the second window showing", second.isShowing());
        page("openFullscreenImg", "img/cover.png");
        window.dismiss();
        page("openFullscreenVideo", "https://m.service.example/v/1.mp4");
        window.dismiss();
        page("bindPhone", "{\"title\":\"绑定手机\",\"content\":\"领取礼包前请绑定手机\",\"btn_x\":{},"
                + "\"buttons\":[{\"name\":\"去绑定\",\"url\":[{\"value\":\"https://m.service.example/bind.html\"}]}]}");
        window.dismiss();
        page("bindPhoneClick", "绑定手机", "https://m.service.example/bind.html", true);
        js(view(window, "m4399_native_webview"), "bindPhoneCallback", "onResult", 1, "绑定成功");
        print("  the bind page reports 1", pageGot());
        page("cancelAccountClick", "注销账号", "https://m.service.example/cancel.html", true);
        window.dismiss();
        page("changePasswordClick", "https://m.service.example/password.html", "修改密码", false);
        window.dismiss();
        page("serviceClick", "{\"serviceUrl\":\"https://m.service.example/customer.html\"}");
        page("actionSettings");
        page("screenRecordAct");
        page("log", "page", "hello");
        page("authenticate", "onAuth");
        tap(window, "m4399_ope_auth_logic_close_btn");
        print("  the user closes it", pageGot());
        page("faceVerify", "https://m.service.example/face/protocol.html");
        tap(window, "m4399_ope_id_iv_close");
        settle();
        print("  popup close (exit_popup)", pageGot());
        js(centre, "opeNativeApi", "bindIdCardClick", "实名认证", "提交认证");
        Activity form = open(OperateActivity.class);
        ((TextView) view(form, "m4399_ope_id_et_real_name")).setText("张三");
        ((TextView) view(form, "m4399_ope_id_et_id_card")).setText("11010519491231002X");
        tap(form, "m4399_ope_id_btn_bind_id_card");
        await(form::isFinishing);
        close(form);
        settle();
        print("page: opeNativeApi.bindIdCardClick('实名认证', '提交认证'), the form sent", "page "
                + fragment(form.getIntent()) + " closed, id checked " + SdkContext.getInstance().getUser().idCheckedReal);
        page("faceVerify", "https://m.service.example/face/protocol.html");
        click(window, "positive");
        print("  popup button 完成 (fv_exit_popup)", opened());
        page("hideWindow");
        print("  the user centre showing", panel.isShowing());
        print("  requests", requestsSince(mark));

        State.Account other = api.state.createAccount("switched-player");
        String previous = SdkContext.getInstance().getUser().state;
        mark = api.requests().size();
        int heard = game.heard.size();
        Dialog before = ShadowDialog.getLatestDialog();
        js(centre, "opeNativeApi", "switchAccount");
        signIn(nextDialog(before, null), other, () -> api.state.byState(previous) == null);
        await(() -> api.state.byState(previous) == null);
        settle();
        UserModel user = SdkContext.getInstance().getUser();
        print("page: opeNativeApi.switchAccount(), no game box: signs in as switched-player", "uid " + user.uid
                + ", the previous state ended, the new one valid " + (api.state.byState(user.state) != null));
        printSince(mark, heard);
        js(centre, "opeNativeApi", "logoutClick");
        idle();
        Dialog asked = ShadowDialog.getLatestDialog();
        click(asked, "negative");
        print("page: opeNativeApi.logoutClick(), cancel", describe(asked) + " asked; logged in "
                + SdkContext.getInstance().isLoggedIn());
        heard = game.heard.size();
        page("kickOut", "{\"toast\":\"账号已在其他设备登录\"}");
        print("  logged in " + SdkContext.getInstance().isLoggedIn(), game.heard.subList(heard, game.heard.size()));
    }

    /**
     * Issue 10: handleJumpUrl with one URL of each prefix (the game box's with and without the app),
     * the report dialog without and with a customer config, the custom pages.
     */
    private void routes() {
        print("# issue 10", "routes");
        String[] links = {"copy:GIFT-2024-ABC", "jump-to-feedback&fullscreen",
                "jump-to-server:https://m.service.example/kf.html?a=1&title=客服中心&b=2",
                "jump-to-54-server:https://m.service.example/kf.html?sdk_54kf&title=在线客服&orientation=landscape",
                "https://m.service.example/news.html?id=5&android-custom-title=公告",
                "jump-to-auth-H5:https://m.service.example/auth.html?x=1&bindIdCardFragmentOrientation=landscape"
                        + "&jump-to-auth-H5-title=实名认证"};
        for (String link : links) {
            JumpRouter.handleJumpUrl(game, null, link);
            print("handleJumpUrl " + link, opened());
        }
        String[] gameBox = {"jump-to-circle", "jump-to-strategy", "jump-to-dynamic", "jump-to-gift",
                "jump-to-website", "jump-to-post-detail:77", "jump-to-post-coupon:C100",
                "jump-to-game-box-activies:https://m.service.example/act/123.html",
                "jump-to-game-box-tool:https://m.service.example/tool.html&game-box-tool-id=12&game-box-tool-title=计算器"};
        String[] without = new String[gameBox.length];
        for (int i = 0; i < gameBox.length; i++) {
            JumpRouter.handleJumpUrl(game, null, gameBox[i]);
            without[i] = opened();
        }
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        shadowOf(game.getPackageManager()).installPackage(box);
        for (int i = 0; i < gameBox.length; i++) {
            JumpRouter.handleJumpUrl(game, null, gameBox[i]);
            print("handleJumpUrl " + gameBox[i], opened() + " | no game box: " + without[i]);
        }
        shadowOf(game.getPackageManager()).deletePackage(box.packageName);
        for (String who : new String[] {"logged out", "logged in"}) {
            if (who.equals("logged in")) {
                login("route-player");
            }
            int mark = api.requests().size();
            ReportViolationDialog dialog = new ReportViolationDialog(game, "举报");
            dialog.show();
            window = dialog;
            await(() -> api.requests().size() > mark);
            settle();
            View service = view(dialog, "m4399_ope_id_iv_service");
            print("ReportViolationDialog (" + who + ")", requestsSince(mark) + "; service icon shown "
                    + service.isShown() + "; arg() " + dialog.arg());
            if (service.isShown()) {
                service.performClick();
                print("  service tap", opened());
            }
            dialog.dismiss();
        }
        OrientationLauncher.openFromUrl(game, "活动页", "https://m.service.example/p.html?a=1&o=landscape", "o");
        print("OrientationLauncher.openFromUrl p.html?a=1&o=landscape", opened());
        OrientationLauncher.openWithMode(game, "活动页", "javascript:void(0)", "horizontal");
        print("OrientationLauncher.openWithMode javascript:void(0)", opened());
    }

    /** Issue 11: the greeting banner after a login, two banners at once, the bottom inset. */
    private void bannersAndBars() {
        print("# issue 11", "banners and bars");
        print("login banner-player", login(api.state.createAccount("banner-player"), true));
        String seen = "";
        for (int tenth = 0; tenth < 60; tenth++, shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))) {
            String now = "none";
            for (View root : windows()) {
                WindowManager.LayoutParams at = (WindowManager.LayoutParams) root.getLayoutParams();
                now = root instanceof TextView ? "\"" + ((TextView) root).getText() + "\"" + ((at.gravity
                        & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? " at the top" : "") + ", y " + at.y : now;
            }
            if (!seen.endsWith(now)) {
                seen += String.format(" | %.1f s: ", (SystemClock.uptimeMillis() - loggedInAt) / 1000.0) + now;
            }
        }
        print("greeting banner after the login", seen.substring(3));

        TextView one = new TextView(game);
        one.setText("banner one");
        TextView two = new TextView(game);
        two.setText("banner two");
        FloatBanner.create().setView(one).show(false).dismissDelayed(3000);
        FloatBanner.create().setView(two).show(false).dismissDelayed(5000);
        for (int second = 0; second <= 6; second += 2) {
            print("two banners at " + second + " s", "one " + (one.getParent() != null ? "shown" : "not shown")
                    + ", two " + (two.getParent() != null ? "shown" : "not shown"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        inset("not immersive, no bar");
        // A phone with a 48 dp bar: the app's display is shorter than the screen, and the system draws
        // the bar's background in the window; immersive, the display is the whole screen.
        int bar = (int) (48 * game.getResources().getDisplayMetrics().density);
        Display display = game.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        shadowOf(display).setRealHeight(height + bar);
        View background = new View(game);
        background.setId(android.R.id.navigationBarBackground);
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        decor.addView(background);
        inset("not immersive, a bar");
        shadowOf(display).setHeight(height + bar);
        game.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inset("immersive, a bar");
        background.setVisibility(View.GONE);
        inset("immersive, bar swiped away");
        game.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // the game's screen again
        decor.removeView(background);
        shadowOf(display).setHeight(height);
        shadowOf(display).setRealHeight(height);
    }

    private void inset(String screen) {
        print("getBottomInset (" + screen + ")", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
    }

    /** Issue 12: a payment of 6 (unpaid: a failure with details), a second one closed, a new user. */
    private void recharge() {
        print("# issue 12", "recharge");
        login("player-a");
        List<String> heard = new ArrayList<>();
        OperateCore.RechargeCallback callback = (success, code, details) ->
                heard.add("onFinished(success=" + success + ", code=" + code + ", details=" + details + ")");
        int mark = api.requests().size();
        OperateCore.getInstance().recharge(game, 6, "60 元宝", callback);
        Activity screen = open(RechargeActivity.class);
        print("recharge(6, \"60 元宝\")", "screen " + text(screen, "m4399_ope_id_recharge_amount") + " | "
                + text(screen, "m4399_ope_id_recharge_coupon"));
        tap(screen, "m4399_ope_id_recharge_pay");
        await(() -> text(screen, "m4399_ope_id_recharge_pay").equals("我已完成支付"));
        print("  pay", text(screen, "m4399_ope_id_recharge_status"));
        tap(screen, "m4399_ope_id_recharge_pay");
        await(() -> !heard.isEmpty());
        idle();
        print("  I have paid", heard.get(0) + "; the screen shows "
                + text(screen, "m4399_ope_id_recharge_status").replace('\n', ' '));
        tap(screen, "m4399_ope_id_recharge_close");
        close(screen);
        print("  close the screen", heard.size() + " callback(s)");
        print("  requests", requestsSince(mark));
        OperateCore.getInstance().recharge(game, 6, "60 元宝", callback);
        Activity next = open(RechargeActivity.class);
        tap(next, "m4399_ope_id_recharge_close");
        close(next);
        print("recharge(6), close the screen", heard.get(heard.size() - 1));
        print("recharge account", RechargeManager.getInstance().getAccount().uid);
        OperateCore.getInstance().logout();
        print("logout: recharge account", RechargeManager.getInstance().getAccount());
        login("player-b");
        print("recharge account", RechargeManager.getInstance().getAccount().uid
                + ", coupons " + RechargeManager.getInstance().getCoupons().size());
    }

    // ---- Logging in as a user does ----

    /** A new account logs in as a game does it, agreeing; returns once the SDK is quiet. */
    private State.Account login(String name) {
        State.Account account = api.state.createAccount(name);
        print("login " + name, login(account, true));
        settle();
        return account;
    }

    /** The game's login: the user agrees (and signs in as account) or refuses; returns the callback's result. */
    private String login(State.Account account, boolean agree) {
        AtomicReference<String> result = new AtomicReference<>();
        Dialog label = startLogin(result);
        if (agree) {
            signIn(label, account, () -> result.get() != null);
        } else {
            click(label, "negative");
        }
        await(() -> result.get() != null);
        return result.get();
    }

    /** OperateCore.login; returns the agreement dialog the SDK shows first. */
    private Dialog startLogin(AtomicReference<String> result) {
        result.set(null);
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCore.getInstance().login(game, (success, code, message, user) -> {
            loggedInAt = SystemClock.uptimeMillis();
            result.set("code " + code + ", " + message + (success ? ", uid " + user.getUid() : ""));
        });
        return nextDialog(before, null);
    }

    /**
     * The user agrees to the agreement and signs in on the platform's page, which leaves its one-time
     * code in its cookie and hands over; then agrees to the privacy terms if asked.
     */
    private void signIn(Dialog label, State.Account account, Callable<Boolean> done) {
        click(label, "positive");
        Activity page = open(OperateActivity.class);
        WebView web = view(page, "m4399_native_webview");
        CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "code=" + api.state.issueCode(account));
        js(web, "WechatSupport", "doOauthLogin");
        await(page::isFinishing);
        close(page);
        agreePrivacy(label, done);
    }

    /** The privacy dialog after a sign-in (while key_need_agree is true): the user agrees. */
    private void agreePrivacy(Dialog before, Callable<Boolean> done) {
        Dialog privacy = nextDialog(before, done);
        if (privacy != null) {
            click(privacy, "positive");
        }
    }

    // ---- The float ball and the user centre's page ----

    /** The windows the SDK added (the float ball, its prompt, banners). */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    private View windowView(String id) {
        for (View root : windows()) {
            View found = view(root, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The float ball as the user sees it: its red dot and any prompt beside it. */
    private String ball() {
        View fab = windowView("m4399_ope_id_fab");
        View prompt = windowView("m4399_ope_id_fab_prompt_content");
        return fab == null ? "no ball" : "ball, red dot "
                + (view(fab, "m4399_ope_id_fab_red_dot").getVisibility() == View.VISIBLE)
                + (prompt == null ? ", no prompt" : ", prompt \"" + text(prompt.getRootView(),
                "m4399_ope_id_fab_prompt_title") + "\" \"" + ((TextView) prompt).getText() + "\"");
    }

    /** Runs a login and prints each state the ball goes through until the SDK is quiet. */
    private void watchBall(Runnable login) {
        List<String> states = new ArrayList<>();
        watcher = () -> {
            String now = ball();
            if (states.isEmpty() || !now.equals(states.get(states.size() - 1))) {
                states.add(now);
            }
        };
        login.run();
        await(() -> windowView("m4399_ope_id_fab") != null);
        settle();
        watcher = null;
        print("  the ball", String.join(" -> ", states));
    }

    /** The user taps the ball: the user centre opens, and the run plays its page. */
    private Dialog tapBall() {
        await(() -> windowView("m4399_ope_id_fab") != null);
        windowView("m4399_ope_id_fab").performClick();
        window = ShadowDialog.getLatestDialog();
        centre = view(window, "m4399_native_webview");
        pageGot = shadowOf(centre).getLastLoadedUrl();
        return window;
    }

    /** The user centre's page calls a bridge method: what came back, what opened, what reached the page. */
    private void page(String method, Object... args) {
        List<String> seen = new ArrayList<>();
        Object answer = js(centre, "opeNativeApi", method, args);
        if (answer != null) {
            String text = String.valueOf(answer);
            seen.add(text.length() > 200 ? text.substring(0, 200) + "…" : text);
        }
        settle();
        String opened = opened();
        if (!opened.equals("nothing")) {
            seen.add(opened);
        }
        String got = pageGot();
        if (got != null) {
            seen.add(got);
        }
        StringBuilder call = new StringBuilder();
        for (Object arg : args) {
            call.append(call.length() == 0 ? "" : ", ").append(arg instanceof String ? "'" + arg + "'" : arg);
        }
        print("page: opeNativeApi." + method + "(" + call + ")", seen.isEmpty() ? "nothing" : String.join("; ", seen));
    }

    /** The SDK's latest call into the user centre's page, when it is new. */
    private String pageGot() {
        idle();
        String got = shadowOf(centre).getLastLoadedUrl();
        boolean changed = !got.equals(pageGot);
        pageGot = got;
        return changed ? "page got " + got : null;
    }

    /** A page's script calls the JS interface the SDK registered in its WebView; the answer or the exception. */
    private static Object js(WebView web, String name, String method, Object... args) {
        Object target = shadowOf(web).getJavascriptInterface(name);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    candidate.setAccessible(true);
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    return e.getCause();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name + "." + method);
    }

    // ---- Pages, windows and views ----

    /** Each step starts here: logged out, no SDK window or page left over, the game in front. */
    private void fresh() {
        for (int pass = 0; pass < 2; pass++) {
            if (SdkContext.getInstance().isLoggedIn()) {
                OperateCore.getInstance().logout();
            }
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            while (!pages.isEmpty()) {
                close(pages.get(0).get());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // banners and prompts go
            settle();
        }
        while (started() != null) {
            // Intents nobody opened
        }
        ShadowToast.reset();
        window = ShadowDialog.getLatestDialog();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Shows a page the SDK started over the game, as the system would. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        if (pages.isEmpty()) {
            gameRun.pause();
        }
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        pages.add(page);
        return page.get();
    }

    private <T extends Activity> T open(Class<T> type) {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return open(type, started());
    }

    /** The page finishes and goes; after the last one the game is in front again. */
    private void close(Activity page) {
        for (Iterator<ActivityController<? extends Activity>> it = pages.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get() == page) {
                page.finish();
                controller.pause().stop().destroy();
                it.remove();
                if (pages.isEmpty()) {
                    gameRun.resume();
                }
            }
        }
    }

    /** What the last call opened: an SDK page or another app's Intent, a new window, a toast, the clipboard. */
    private String opened() {
        idle();
        List<String> seen = new ArrayList<>();
        Intent intent = started();
        if (intent != null) {
            seen.add(describe(intent));
        }
        Dialog top = ShadowDialog.getLatestDialog();
        if (top != window && top != null && top.isShowing() && !(top instanceof LoadingDialog)) {
            seen.add(describe(top));
        }
        window = top;
        if (ShadowToast.getTextOfLatestToast() != null) {
            seen.add("toast " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            seen.add("clipboard " + clipboard.getPrimaryClip().getItemAt(0).getText());
            clipboard.clearPrimaryClip();
        }
        return seen.isEmpty() ? "nothing" : String.join("; ", seen);
    }

    /** Another app's Intent, or an SDK page: shown and closed again to read its orientation and window. */
    private String describe(Intent intent) {
        String component = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (!OperateActivity.class.getName().equals(component)) {
            return "Intent " + (component == null ? intent.getAction() : component.substring(component.lastIndexOf('.') + 1))
                    + (intent.getPackage() == null ? "" : " to " + intent.getPackage()) + " " + extras(intent.getExtras());
        }
        Dialog before = ShadowDialog.getLatestDialog();
        Activity page = open(OperateActivity.class, intent);
        idle();
        int orientation = page.getRequestedOrientation();
        String shows = newWindow(before) ? ", shows " + describe(ShadowDialog.getLatestDialog()) : "";
        window = ShadowDialog.getLatestDialog();
        close(page);
        return "page " + fragment(intent) + (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                ? " landscape" : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? " portrait" : "") + shows;
    }

    private static String fragment(Intent intent) {
        String name = intent.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS");
        return name.substring(name.lastIndexOf('.') + 1) + " " + extras(intent.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS"));
    }

    private static String extras(Bundle bundle) {
        Map<String, Object> values = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                values.put(key.replaceFirst("^\\w+\\.KEY_", ""), bundle.get(key));
            }
        }
        return values.toString();
    }

    /** An SDK window: its type, its title and the page it loads. */
    private static String describe(Dialog dialog) {
        Class<?> type = dialog.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        StringBuilder text = new StringBuilder(type.getSimpleName());
        for (String id : new String[] {"m4399_ope_id_dialog_title", "m4399_nav_title"}) {
            TextView title = view(dialog, id);
            if (title != null && title.isShown() && title.length() > 0) {
                text.append(" \"").append(title.getText()).append('"');
            }
        }
        WebView web = view(dialog, "m4399_native_webview");
        return web == null ? text.toString() : text + " " + shadowOf(web).getLastLoadedUrl();
    }

    /** The newest SDK window shown after before (not a loading one), or null when done holds first. */
    private static Dialog nextDialog(Dialog before, Callable<Boolean> done) {
        await(() -> newWindow(before) || done != null && done.call());
        return newWindow(before) ? ShadowDialog.getLatestDialog() : null;
    }

    private static boolean newWindow(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest != before && latest.isShowing() && !(latest instanceof LoadingDialog);
    }

    /** The showing SDK window that holds the view. */
    private static Dialog awaitDialog(String id) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && view(ShadowDialog.getLatestDialog(), id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A view of a dialog, an activity or a view, by its resource name. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Object parent, String id) {
        int res = ResUtils.getViewId(id);
        return (T) (parent instanceof Dialog ? ((Dialog) parent).findViewById(res)
                : parent instanceof Activity ? ((Activity) parent).findViewById(res) : ((View) parent).findViewById(res));
    }

    private static String text(Object parent, String id) {
        return String.valueOf(((TextView) view(parent, id)).getText());
    }

    private static void tap(Object parent, String id) {
        view(parent, id).performClick();
        idle();
    }

    /** An SDK dialog's button: "positive" or "negative". */
    private static void click(Dialog dialog, String button) {
        tap(dialog, "m4399_ope_id_dialog_" + button);
    }

    // ---- Output, requests and the looper ----

    static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    private void printSince(int mark, int heard) {
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));
    }

    /** The requests the stand-in got since mark: file and parameters, without the device body. */
    private List<String> requestsSince(int mark) {
        List<ApiServer.Request> all = api.requests();
        List<String> list = new ArrayList<>();
        for (ApiServer.Request request : all.subList(mark, all.size())) {
            Map<String, String> params = new LinkedHashMap<>(request.params);
            params.remove("device");
            params.replaceAll((key, value) -> value.matches("[0-9a-f]{32}") ? value.substring(0, 4) + "…" : value);
            list.add(request.path.substring(request.path.lastIndexOf('/') + 1) + (params.isEmpty() ? "" : " " + params));
        }
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in 10 ms steps of its clock until the condition holds (the SDK answers on it). */
    private static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out");
                }
                step();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** 10 ms of the looper's clock; with a watcher, one task at a time, so it sees what each showed. */
    private static void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 10;
        while (watcher != null && !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            watcher.run();
        }
        looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
        if (watcher != null) {
            watcher.run();
        }
    }

    /** Runs the looper until the SDK's request queue has no request left unanswered. */
    private static void settle() {
        await(() -> {
            Field queue = NetworkConfig.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }
}
