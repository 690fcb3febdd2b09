package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import standin.ApiServer;
import standin.NoticeEndpoints;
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
    public void run() throws Exception {
        api = ApiServer.start();
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            startup();
            notices();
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
