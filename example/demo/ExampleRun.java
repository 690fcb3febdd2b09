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
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Display;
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
import cn.m4399.operate.Persistence;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.component.FloatBanner;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.OrientationLauncher;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.Activities;
import cn.m4399.operate.util.ui.LoadingDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.AuthEndpoints;
import standin.NoticeEndpoints;
import standin.StartupEndpoints;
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
    public void run() throws Exception {
        api = ApiServer.start();
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            startup();
            routes();
            recharge();
            login();
            notices();
            authenticate();
            userCentre();
            bannersAndBars();
            carrierLogin();
            userCentreBridge();
        } finally {
            ApiServer.stop();
        }
    }

    private void startup() {
        // Before the player agrees to the privacy terms the SDK sends the basic device body only.
        JSONObject basic = body();
        print("UDID", basic.optString("DEVICE_IDENTIFIER") + " (" + basic.optString("DEVICE_IDENTIFIER").length() + " chars)");
        print("GAME_KEY", basic.optString("GAME_KEY"));
        print("request body before consent", basic);
        Preferences.putBoolean("key_need_agree", false);
        JSONObject full = body();
        print("request body after consent", full);
        StringBuilder added = new StringBuilder();
        for (Iterator<String> keys = full.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!basic.has(key)) {
                added.append(key).append(' ');
            }
        }
        print("keys only after consent", added.toString().trim());
        // Later steps start from a player who has not agreed yet.
        Preferences.putBoolean("key_need_agree", true);

        StartupEndpoints.current().postMessage(null, "欢迎", "欢迎来到游戏");
        AtomicReference<Result<NoticeData>> reply = new AtomicReference<>();
        new ConfigRequester().requestData(reply::set);
        await(() -> reply.get() != null);
        print("config (latest message)", reply.get() + " " + (reply.get().getData() == null ? "" : reply.get().getData().getJson()));
        print("stand-in got", api.lastRequest("conf.html"));
    }

    private static JSONObject body() {
        try {
            return new JSONObject(SdkContext.getInstance().getUserRequestBody());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issue 10: each jump-route prefix, the report dialog with and without customer service, a custom page. */
    private void routes() {
        String[] links = {"copy:GIFT-2024-ABC", "jump-to-feedback&fullscreen",
                "jump-to-server:https://m.service.example/kf.html?a=1&title=客服中心&b=2",
                "jump-to-54-server:https://m.service.example/kf.html?sdk_54kf&title=在线客服&orientation=landscape",
                "https://m.service.example/news.html?id=5&android-custom-title=公告",
                "jump-to-auth-H5:https://m.service.example/auth.html?x=1&bindIdCardFragmentOrientation=landscape"
                        + "&jump-to-auth-H5-title=实名认证",
                "jump-to-circle", "jump-to-strategy", "jump-to-dynamic", "jump-to-gift", "jump-to-website",
                "jump-to-post-detail:77", "jump-to-post-coupon:C100",
                "jump-to-game-box-activies:https://m.service.example/act/123.html",
                "jump-to-game-box-tool:https://m.service.example/tool.html&game-box-tool-id=12&game-box-tool-title=计算器"};
        for (String link : links) {
            JumpRouter.handleJumpUrl(game, null, link);
            print("handleJumpUrl " + link, opened());
        }
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        shadowOf(game.getPackageManager()).installPackage(box);
        for (int i = 6; i < links.length; i++) {
            JumpRouter.handleJumpUrl(game, null, links[i]);
            print("handleJumpUrl (game box installed) " + links[i], opened());
        }
        shadowOf(game.getPackageManager()).deletePackage("com.m4399.gamecenter");

        SdkContext.getInstance().logout();
        reportDialog("logged out");
        // A user an earlier run left logged in (the login page is another step's).
        State.Account account = api.state.createAccount("route-demo");
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.state = api.state.exchange(api.state.issueCode(account));
        Persistence.save(user);
        SdkContext.getInstance().restoreUser();
        reportDialog("logged in as " + user.uid);

        OrientationLauncher.openFromUrl(game, "活动页", "https://m.service.example/p.html?a=1&o=landscape", "o");
        print("OrientationLauncher.openFromUrl p.html?a=1&o=landscape", opened());
        OrientationLauncher.openWithMode(game, "活动页", "javascript:void(0)", "horizontal");
        print("OrientationLauncher.openWithMode javascript:void(0)", opened());
    }

    private void reportDialog(String who) {
        int sent = api.requests().size();
        ReportViolationDialog dialog = new ReportViolationDialog(game, "举报");
        dialog.show();
        View service = dialog.findViewById(ResUtils.getViewId("m4399_ope_id_iv_service"));
        await(() -> api.requests().size() > sent);
        // The icon shows once the reply carries a customer config; a second is long enough for one.
        long until = System.currentTimeMillis() + 1000;
        await(() -> service.getVisibility() == View.VISIBLE || System.currentTimeMillis() > until);
        ApiServer.Request request = api.lastRequest("conf.html");
        print("ReportViolationDialog (" + who + ")", "conf.html func=" + request.param("func") + " state="
                + request.param("state") + "; service icon visible " + (service.getVisibility() == View.VISIBLE)
                + "; arg() " + dialog.arg());
        if (service.getVisibility() == View.VISIBLE) {
            service.performClick();
            print("ReportViolationDialog service tap", opened());
        }
        dialog.dismiss();
    }

    /** What the last SDK call opened: a page of the SDK (shown), an Intent to another app, or nothing. */
    private String opened() {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
        String toast = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        if (intent == null && clipboard.hasPrimaryClip()) {
            CharSequence copied = clipboard.getPrimaryClip().getItemAt(0).getText();
            clipboard.clearPrimaryClip();
            return "nothing opened; toast " + toast + "; clipboard " + copied;
        }
        if (intent == null) {
            return "nothing opened; toast " + toast;
        }
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(OperateActivity.class.getName())) {
            return "Intent " + intent.getAction() + " to " + intent.getPackage() + " " + extras(intent.getExtras());
        }
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        int orientation = page.get().getRequestedOrientation();
        page.pause().stop().destroy();
        String fragment = intent.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS");
        return "page " + fragment.substring(fragment.lastIndexOf('.') + 1) + " "
                + extras(intent.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS"))
                + (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? " landscape"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? " portrait" : "");
    }

    private static String extras(Bundle bundle) {
        Map<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet()) {
            values.put(key.replaceFirst("^\\w+\\.KEY_", ""), bundle.get(key));
        }
        return values.toString();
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

    /**
     * The notices after a login: two activity notices (the first closed with "don't show again"
     * ticked, the second without) and a VIP notice with three items.
     */
    private void notices() throws Exception {
        // No login page yet (issue 4): the player logs in as the test base's loginAs does, with a
        // stand-in account whose login state is stored in the SDK.
        State.Account account = api.state.createAccount("demo-player");
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = account.name;
        user.nick = account.nick;
        user.state = api.state.exchange(api.state.issueCode(account));
        try {
            SdkContext.getInstance().setUser(user);
        } catch (NullPointerException e) {
            // PopupManager.resetSession is still a throw null (the float ball's issue); the user is stored.
        }
        print("login (stand-in account)", "uid " + user.uid + ", logged in " + SdkContext.getInstance().isLoggedIn());

        NoticeEndpoints notices = NoticeEndpoints.current();
        notices.addNotice(user.uid, "春节活动", "登录领红包，<a href=\"https://m.service.example/act.html\">活动详情</a>");
        notices.addNotice(user.uid, "停服维护", "周四 6:00-8:00 停服维护。");
        JSONArray items = new JSONArray();
        String[][] rows = {{"专属礼包", "新"}, {"生日福利", ""}, {"专属客服", "限时"}};
        for (int i = 0; i < rows.length; i++) {
            items.put(new JSONObject().put("icon", "https://m.service.example/vip/" + (i + 1) + ".png")
                    .put("title", rows[i][0]).put("corner_mark", rows[i][1]));
        }
        notices.addVipNotice(user.uid, "恭喜升级 VIP3", "三项新权益已解锁", "立即领取",
                "https://m.service.example/vip/equity.html", items);

        Dialog notice = showNotice();
        ((CheckBox) view(notice, "m4399_ope_id_cb_select_not_tip")).setChecked(true);
        view(notice, "m4399_ope_id_base_dialog_iv_close").performClick();
        await(() -> sent("complaint-closeNotice.html").length() > 2);
        print("close ticked", "complaint-closeNotice.html " + sent("complaint-closeNotice.html"));

        Dialog vip = awaitDialog("m4399_ope_vip_upgrade_gridview");
        GridView grid = (GridView) view(vip, "m4399_ope_vip_upgrade_gridview");
        StringBuilder shown = new StringBuilder(text(vip, "m4399_ope_vip_upgrade_dialog_tv_title"));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            View corner = view(item, "m4399_ope_vip_upgrade_item_tv_corner");
            shown.append(" | ").append(text(item, "m4399_ope_vip_upgrade_item_tv_desc"))
                    .append(corner.getVisibility() == View.VISIBLE ? " [" + ((TextView) corner).getText() + "]" : "");
        }
        print("VIP notice", shown);
        int height = grid.getLayoutParams().height;
        view(vip, "m4399_ope_vip_upgrade_tv_equity").performClick();
        await(() -> !api.requests().isEmpty() && sent("vip/3.png").length() > 2);
        print("equity view", "grid height " + height + " -> " + grid.getLayoutParams().height
                + " px, icons requested " + sent("vip/1.png") + sent("vip/2.png") + sent("vip/3.png"));
        view(vip, "m4399_ope_id_btn_vip_upgrade_get").performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        print("get", page.getClass().getSimpleName() + " " + shadowOf((WebView) view(page, "m4399_native_webview")).getLastLoadedUrl());
        page.dismiss();
        await(() -> sent("boxVip-state.html").length() > 6);
        print("read / state", "read " + sent("boxVip-read.html") + ", state " + sent("boxVip-state.html"));

        for (int i = 0; i < 2; i++) {
            view(showNotice(), "m4399_ope_id_base_dialog_iv_close").performClick(); // not ticked
            int reports = sent("boxVip-state.html").length();
            await(() -> sent("boxVip-state.html").length() > reports);
            print("close unticked", "closeNotice requests still " + sent("complaint-closeNotice.html")
                    + "; VIP notice already read, so its state is reported");
        }
        List<String> paths = new ArrayList<>();
        for (ApiServer.Request request : api.requests()) {
            if (!request.path.contains("conf.html")) {
                paths.add(request.path.substring(request.path.lastIndexOf('/') + 1));
            }
        }
        print("stand-in requests", paths);
    }

    private Dialog showNotice() {
        Dialog before = ShadowDialog.getLatestDialog();
        NoticeManager.getInstance().showNotice();
        await(() -> ShadowDialog.getLatestDialog() != before);
        Dialog notice = awaitDialog("m4399_ope_id_atv_title");
        print("showNotice", text(notice, "m4399_ope_id_atv_title") + ": " + text(notice, "m4399_ope_id_atv_message"));
        return notice;
    }

    /** The parameters of the requests of a path, as [nid...] for the notices (device left out). */
    private String sent(String path) {
        List<String> sent = new ArrayList<>();
        for (ApiServer.Request request : api.requests()) {
            if (request.path.endsWith(path)) {
                sent.add(request.params.containsKey("nid") ? "nid=" + request.param("nid") : request.method);
            }
        }
        return sent.toString();
    }

    private static Dialog awaitDialog(String viewName) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && view(ShadowDialog.getLatestDialog(), viewName) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static View view(Object parent, String name) {
        int id = ResUtils.getViewId(name);
        return parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
    }

    private static String text(Object parent, String name) {
        return ((TextView) view(parent, name)).getText().toString();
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

    /**
     * Two banners at once (the second waits for the first), each gone after its delay; then the
     * navigation bar's bottom inset for the game's activity with and without immersive mode.
     */
    private void bannersAndBars() {
        TextView one = new TextView(game);
        one.setText("banner one");
        TextView two = new TextView(game);
        two.setText("banner two");
        FloatBanner.create().setView(one).show(false).dismissDelayed(3000);
        FloatBanner.create().setView(two).show(false).dismissDelayed(5000);
        for (int second = 0; second <= 6; second += 2) {
            print("banners at " + second + " s", "one " + (one.getParent() != null ? "shown" : "not shown")
                    + ", two " + (two.getParent() != null ? "shown" : "not shown"));
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        }

        print("getBottomInset(not immersive) on Robolectric's screen",
                NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        // A phone with a 48 dp navigation bar at the bottom: the app's display is shorter than the
        // screen, and the system draws the bar's background in the window
        int bar = (int) (48 * game.getResources().getDisplayMetrics().density);
        Display display = game.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealHeight(display.getHeight() + bar);
        View background = new View(game);
        background.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) game.getWindow().getDecorView()).addView(background);
        print("getBottomInset(not immersive) with a bar", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        // Immersive: the game's display is the whole screen and the bar shows over it
        shadowOf(display).setHeight(display.getHeight() + bar);
        game.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        print("getBottomInset(immersive) with a bar", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        background.setVisibility(View.GONE);
        print("getBottomInset(immersive), bar swiped away", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
    }

    /**
     * The carrier's one-key login: with a Unicom SIM whose number the device reports, a login shows
     * the one-key screen (masked number, Unicom logo); a privacy link opens its page; with the box
     * unticked the login button asks in the carrier dialog, and confirming logs in. "Other way"
     * falls back to the login page, back cancels, and without a SIM the page opens directly.
     */
    private void carrierLogin() {
        State.Account carol = api.state.createAccount("carol");
        carol.phone = "18612345678";
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("46001");
        sim.setLine1Number(carol.phone);

        AtomicReference<String> result = new AtomicReference<>();
        int mark = api.requests().size();
        int heard = game.heard.size();
        Activity screen = oneKeyScreen(result);
        ImageView logo = screen.findViewById(ResUtils.getViewId("ct_account_app_logo"));
        CheckBox box = screen.findViewById(ResUtils.getViewId("ct_auth_privacy_checkbox"));
        TextView privacy = screen.findViewById(ResUtils.getViewId("ct_auth_privacy_text"));
        print("one-key screen", "number " + text(screen.getWindow().getDecorView(), "ct_account_insensitive_phone") + ", logo "
                + game.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId())
                + ", " + text(screen.getWindow().getDecorView(), "ct_account_brand_view") + ", privacy ticked " + box.isChecked());
        print("  privacy text", privacy.getText());
        Spanned spans = (Spanned) privacy.getText();
        for (ClickableSpan link : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
            link.onClick(privacy);
            Dialog page = ShadowDialog.getLatestDialog();
            WebView web = page.findViewById(ResUtils.getViewId("m4399_native_webview"));
            print("  tap " + spans.subSequence(spans.getSpanStart(link), spans.getSpanEnd(link)),
                    page.getClass().getSimpleName() + " " + text(page, "m4399_nav_title") + " " + shadowOf(web).getLastLoadedUrl());
            page.dismiss();
        }
        screen.findViewById(ResUtils.getViewId("ct_account_login_btn")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("login button, privacy unticked", dialog.getClass().getSuperclass().getSimpleName() + ": "
                + text(dialog, "ct_account_dialog_privacy"));
        dialog.findViewById(ResUtils.getViewId("ct_account_dialog_confirm")).performClick();
        print("  confirm", "privacy ticked " + box.isChecked() + ", screen finishing " + screen.isFinishing());
        Dialog confirm = dialog;
        await(() -> ShadowDialog.getLatestDialog() != confirm);
        click(ShadowDialog.getLatestDialog(), "positive"); // the privacy agreement
        await(() -> result.get() != null);
        print("login carol (one-key)", result.get());
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));

        result.set(null);
        screen = oneKeyScreen(result);
        screen.findViewById(ResUtils.getViewId("ct_account_other_login_way")).performClick();
        print("other way", "screen finishing " + screen.isFinishing() + ", started " + startedPage());
        screen = oneKeyScreen(result);
        screen.findViewById(ResUtils.getViewId("ct_account_nav_return")).performClick();
        await(() -> result.get() != null);
        print("back", "screen finishing " + screen.isFinishing() + ", " + result.get());

        sim.setSimOperator("");
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCore.getInstance().login(game, (success, code, message, user) -> { });
        await(() -> ShadowDialog.getLatestDialog() != before);
        click(ShadowDialog.getLatestDialog(), "positive");
        print("login without a SIM", "started " + startedPage());
    }

    /** Starts a login, agrees to the label agreement and opens the screen the SDK started. */
    private Activity oneKeyScreen(AtomicReference<String> result) {
        Dialog before = ShadowDialog.getLatestDialog();
        OperateCore.getInstance().login(game, (success, code, message, user) ->
                result.set("code " + code + ", success " + success + ", " + message + ", uid " + user.getUid()));
        await(() -> ShadowDialog.getLatestDialog() != before);
        click(ShadowDialog.getLatestDialog(), "positive");
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(WoLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * The user centre's page (issue 9): a player opens the user centre and the run plays the page,
     * calling each bridge method with what a page sends (one malformed JSON among them), and prints
     * what came back or what the SDK opened.
     */
    private void userCentreBridge() throws Exception {
        // The SDK's pages of the earlier steps have closed: the game is in front again.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        State.Account account = api.state.createAccount("page-player");
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = account.name;
        user.nick = account.nick;
        user.state = api.state.exchange(api.state.issueCode(account));
        SdkContext.getInstance().setUser(user);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SdkContext.getInstance().getEventTracker().onBallClick();
        UserCenterDialog panel = (UserCenterDialog) ShadowDialog.getLatestDialog();
        WebView page = panel.findViewById(ResUtils.getViewId("m4399_native_webview"));
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier steps' pages
        }
        ShadowToast.reset();
        int mark = api.requests().size();
        print("open the user centre for " + account.name + " (uid " + account.uid + ")", opened(page));

        pageCall("hidePlaceholder()", () -> {
            bridge.hidePlaceholder();
            return opened(page) + ", loaded " + panel.isLoaded();
        });
        pageCall("user()", bridge::user);
        pageCall("device()", bridge::device);
        pageCall("gameBox()", bridge::gameBox);
        pageCall("game()", bridge::game);
        pageCall("sdk()", () -> {
            JSONObject sdk = new JSONObject(bridge.sdk());
            return sdk.put("device", "{…,\"UID\":\"" + new JSONObject(sdk.getString("device")).getString("UID") + "\"}");
        });
        String id = standin.UserCenterEndpoints.INSTANCE.sendMessage(account.uid);
        pageCall("sync({\"key_has_click_new_msg\":\"" + id + "\"})", () -> bridge.sync(
                "{\"key_has_click_new_msg\":\"" + id + "\"}") + ", message read "
                + new cn.m4399.operate.floatball.popup.PopupPrefs().isMsgRead(id));
        pageCall("sync({\"key_has_click_new_msg\":null,\"tab\":null})",
                () -> bridge.sync("{\"key_has_click_new_msg\":null,\"tab\":null}"));
        pageCall("sync('{\"tab\":') (malformed)", () -> bridge.sync("{\"tab\":"));
        pageCall("performAction({\"url\":\"jump-to-circle\"})", () -> {
            bridge.performAction("{\"url\":\"jump-to-circle\"}");
            return opened(page);
        });
        pageCall("openNewWindow(with navigation)", () -> {
            bridge.openNewWindow("{\"title\":\"个人资料\",\"url\":\"https://m.service.example/person.html\","
                    + "\"showNavigationBar\":true,\"closeVisibility\":true}");
            return opened(page);
        });
        Dialog first = ShadowDialog.getLatestDialog();
        pageCall("openNewWindow(without navigation)", () -> {
            bridge.openNewWindow("{\"url\":\"https://m.service.example/security.html\",\"closeVisibility\":false}");
            return opened(page) + "; the first window showing " + first.isShowing();
        });
        Dialog second = ShadowDialog.getLatestDialog();
        pageCall("closeNewWindow()", () -> {
            bridge.closeNewWindow();
            return opened(page) + "; the window showing " + second.isShowing();
        });
        pageCall("openFullscreenImg(\"img/cover.png\")", () -> {
            bridge.openFullscreenImg("img/cover.png");
            return opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("openFullscreenVideo(\"https://m.service.example/v/1.mp4\")", () -> {
            bridge.openFullscreenVideo("https://m.service.example/v/1.mp4");
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            String started = opened(page);
            Robolectric.buildActivity(OperateActivity.class, intent).setup();
            return started + "; it shows " + opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("bindPhone(prompt with a button)", () -> {
            bridge.bindPhone("{\"title\":\"绑定手机\",\"content\":\"领取礼包前请绑定手机\",\"btn_x\":{},\"buttons\":"
                    + "[{\"name\":\"去绑定\",\"url\":[{\"value\":\"https://m.service.example/bind.html\"}]}]}");
            return opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("bindPhoneClick(\"绑定手机\", bind.html, true), the page reports 1", () -> {
            bridge.bindPhoneClick("绑定手机", "https://m.service.example/bind.html", true);
            String shown = opened(page);
            WebView bindPage = ShadowDialog.getLatestDialog().findViewById(ResUtils.getViewId("m4399_native_webview"));
            ((cn.m4399.operate.extension.person.BindPhoneDialog) shadowOf(bindPage)
                    .getJavascriptInterface("bindPhoneCallback")).onResult(1, "绑定成功");
            return shown + "; then " + opened(page);
        });
        pageCall("cancelAccountClick(\"注销账号\", cancel.html, true)", () -> {
            bridge.cancelAccountClick("注销账号", "https://m.service.example/cancel.html", true);
            return opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("changePasswordClick(password.html, \"修改密码\", false)", () -> {
            bridge.changePasswordClick("https://m.service.example/password.html", "修改密码", false);
            return opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("serviceClick({\"serviceUrl\":customer.html})", () -> {
            bridge.serviceClick("{\"serviceUrl\":\"https://m.service.example/customer.html\"}");
            return opened(page);
        });
        pageCall("actionSettings()", () -> {
            bridge.actionSettings();
            return opened(page);
        });
        pageCall("screenRecordAct()", () -> {
            bridge.screenRecordAct();
            return opened(page);
        });
        pageCall("log(\"page\", \"hello\")", () -> {
            bridge.log("page", "hello");
            return "logged";
        });
        pageCall("authenticate(\"onAuth\")", () -> {
            Dialog before = ShadowDialog.getLatestDialog();
            bridge.authenticate("onAuth");
            await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
            return opened(page);
        });
        ShadowDialog.getLatestDialog().dismiss();
        pageCall("faceVerify(protocol.html), no real name", () -> faceVerify(bridge, page));
        pageCall("  popup close (exit_popup)", () -> {
            Dialog popup = ShadowDialog.getLatestDialog();
            view(popup, "m4399_ope_id_iv_close").performClick();
            await(() -> !popup.isShowing());
            return opened(page);
        });
        pageCall("bindIdCardClick(\"实名认证\", \"提交认证\"), the form sent", () -> {
            bridge.bindIdCardClick("实名认证", "提交认证");
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            OperateActivity form = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
            ((TextView) view(form.getWindow().getDecorView(), "m4399_ope_id_et_real_name")).setText("张三");
            ((TextView) view(form.getWindow().getDecorView(), "m4399_ope_id_et_id_card")).setText("11010519491231002X");
            view(form.getWindow().getDecorView(), "m4399_ope_id_btn_bind_id_card").performClick();
            await(form::isFinishing);
            return "form closed, id checked " + SdkContext.getInstance().getUser().idCheckedReal + "; " + opened(page);
        });
        pageCall("faceVerify(protocol.html), real name on record", () -> faceVerify(bridge, page));
        pageCall("  popup button 完成 (fv_exit_popup)", () -> {
            click(ShadowDialog.getLatestDialog(), "positive");
            return opened(page);
        });
        pageCall("hideWindow()", () -> {
            bridge.hideWindow();
            return opened(page) + ", user centre showing " + panel.isShowing();
        });
        print("  requests", requestsSince(mark));

        State.Account other = api.state.createAccount("switched-player");
        int heard = game.heard.size();
        mark = api.requests().size();
        pageCall("switchAccount() (no game box: type 25), signs in as " + other.name, () -> {
            Dialog before = ShadowDialog.getLatestDialog();
            bridge.switchAccount();
            await(() -> ShadowDialog.getLatestDialog() != before);
            Dialog label = ShadowDialog.getLatestDialog();
            click(label, "positive");
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            WebView web = Robolectric.buildActivity(OperateActivity.class, intent).setup().get()
                    .findViewById(ResUtils.getViewId("m4399_native_webview"));
            CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "code=" + api.state.issueCode(other));
            ((LoginWebFragment.WechatSupport) shadowOf(web).getJavascriptInterface("WechatSupport")).doOauthLogin();
            await(() -> ShadowDialog.getLatestDialog() != label);
            click(ShadowDialog.getLatestDialog(), "positive"); // the privacy agreement
            await(() -> api.state.byState(user.state) == null);
            return "uid " + SdkContext.getInstance().getUser().uid + ", " + account.name + "'s state ended "
                    + (api.state.byState(user.state) == null) + ", new state valid "
                    + (api.state.byState(SdkContext.getInstance().getUser().state) != null) + "; " + opened(page);
        });
        print("  listener", game.heard.subList(heard, game.heard.size()));
        print("  requests", requestsSince(mark));
        heard = game.heard.size();
        pageCall("logoutClick(), confirmed", () -> {
            bridge.logoutClick();
            String asked = opened(page);
            click(ShadowDialog.getLatestDialog(), "positive");
            return asked + "; then logged in " + SdkContext.getInstance().isLoggedIn();
        });
        print("  listener", game.heard.subList(heard, game.heard.size()));
    }

    private static String faceVerify(UserCenterJsInterface bridge, WebView page) {
        Dialog before = ShadowDialog.getLatestDialog();
        bridge.faceVerify("https://m.service.example/face/protocol.html");
        await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        return opened(page);
    }

    private interface PageCall {
        Object call() throws Exception;
    }

    private static void pageCall(String call, PageCall body) {
        Object result;
        try {
            result = body.call();
        } catch (Exception e) {
            result = e;
        }
        shadowOf(Looper.getMainLooper()).idle();
        print("page: opeNativeApi." + call, result);
    }

    private static String lastPageCall;

    /**
     * The SDK window showing on top (with its page or title), any activity started, any toast and
     * the SDK's latest call into the user centre's page when it is new.
     */
    private static String opened(WebView page) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Class<?> type = dialog.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        StringBuilder text = new StringBuilder(dialog.isShowing() ? type.getSimpleName() : "no new window");
        View web = view(dialog, "m4399_native_webview");
        if (web != null && web != page && dialog.isShowing()) {
            text.append(" ").append(shadowOf((WebView) web).getLastLoadedUrl());
        }
        View title = view(dialog, "m4399_ope_id_dialog_title");
        if (title instanceof TextView && title.getVisibility() == View.VISIBLE && dialog.isShowing()) {
            text.append(" \"").append(((TextView) title).getText()).append("\"");
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            text.append(", started ").append(started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction());
            String fragment = started.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS");
            text.append(fragment != null ? " " + fragment.substring(fragment.lastIndexOf('.') + 1) : "");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            text.append(", toast ").append(toast);
            ShadowToast.reset();
        }
        String call = shadowOf(page).getLastLoadedUrl();
        if (!call.equals(lastPageCall)) {
            text.append(", page got ").append(call);
            lastPageCall = call;
        }
        return text.toString();
    }

    static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    /** Runs the main looper until the condition holds (the SDK answers on it). */
    static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
