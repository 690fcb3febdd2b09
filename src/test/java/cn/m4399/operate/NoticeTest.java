package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CouponVerifyDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.extension.person.PersonInfoDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;
import standin.ApiServer;
import standin.NoticeEndpoints;

/**
 * End-to-end tests of activity notices, the VIP upgrade notice and the coupon bind prompt, run
 * against the local ApiServer with NoticeEndpoints serving notices. Each test logs in first.
 * Requests are counted by path from the index recorded before login, so earlier tests' traffic is
 * ignored. Waiting combines await for conditions with idle, which pumps the main looper in real
 * time so background loads can finish.
 */
public class NoticeTest extends SdkTestBase {
    private NoticeEndpoints notices;
    private UserModel user;
    private int seen;

    @Before
    public void logIn() {
        // Recorded before loginAs, so requests the login itself makes fall inside the window
        // count() examines.
        seen = api.requests().size();
        notices = NoticeEndpoints.current();
        user = loginAs("notice");
    }

    @Test
    public void noticeShowsTitleAndMessageAndItsLinkGoesThroughJumpRouter() throws Exception {
        notices.addNotice(user.uid, "春节活动", "活动详情见<a href=\"https://m.service.example/act.html\">这里</a>");
        NoticeManager.getInstance().showNotice();
        Dialog dialog = awaitNotice("春节活动");
        TextView message = view(dialog, "m4399_ope_id_atv_message");
        // The anchor markup is stripped; its text stays in the message as a clickable span.
        assertEquals("活动详情见这里", message.getText().toString());

        Spanned text = (Spanned) message.getText();
        // The only span is the link; its click starts the page activity directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.service.example/act.html",
                page.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS").getString("HtmlFragment.KEY_ENTRY_URL"));
    }

    @Test
    public void aNoticeClosedTickedDoesNotComeBackAndTheVipNoticeFollowsEachClose() throws Exception {
        int first = notices.addNotice(user.uid, "一", "第一条");
        notices.addNotice(user.uid, "二", "第二条");

        NoticeManager.getInstance().showNotice();
        Dialog dialog = awaitNotice("一");
        ((CheckBox) view(dialog, "m4399_ope_id_cb_select_not_tip")).setChecked(true);
        view(dialog, "m4399_ope_id_base_dialog_iv_close").performClick();
        await(() -> count("complaint-closeNotice.html") == 1 && count("boxVip-notice.html") == 1);
        // nid carries the id addNotice returned for the first notice.
        assertEquals(String.valueOf(first), api.lastRequest("complaint-closeNotice.html").param("nid"));

        NoticeManager.getInstance().showNotice();
        // The second notice is closed unticked, so it reports no closeNotice but still triggers
        // the VIP request.
        view(awaitNotice("二"), "m4399_ope_id_base_dialog_iv_close").performClick();
        await(() -> count("boxVip-notice.html") == 2);

        NoticeManager.getInstance().showNotice();
        // The unticked notice comes back; the ticked one does not.
        awaitNotice("二");
        assertEquals(1, count("complaint-closeNotice.html"));
    }

    @Test
    public void onlyCode10605GoesOnToTheVipNotice() throws Exception {
        // A logged-out state makes the notice request fail with another code; 500 ms later there
        // is still no VIP request.
        api.state.logout(user.state);
        NoticeManager.getInstance().showNotice();
        await(() -> count("complaint-notice.html") == 1);
        idle(500);
        assertEquals(0, count("boxVip-notice.html"));

        // A user with no notices gets 10605, which leads on to the VIP notice.
        UserModel other = loginAs("no-notice");
        notices.addVipNotice(other.uid, "升级啦", "", "领取", "", new JSONArray().put(item(1, "")));
        NoticeManager.getInstance().showNotice();
        Dialog vip = awaitDialog("m4399_ope_vip_upgrade_gridview");
        assertFalse(vip instanceof NoticeDialog);
        assertEquals("升级啦", ((TextView) view(vip, "m4399_ope_vip_upgrade_dialog_tv_title")).getText().toString());
    }

    @Test
    public void vipNoticeShowsItemsUnlocksTheGridAndGetOpensItsPageOnce() throws Exception {
        // Three items: one corner mark empty, two set.
        notices.addVipNotice(user.uid, "恭喜升级VIP3", "新权益已解锁", "立即领取",
                "https://m.service.example/vip/equity.html",
                new JSONArray().put(item(1, "新")).put(item(2, "")).put(item(3, "限时")));
        NoticeManager.getInstance().showNotice(); // no activity notice: 10605
        Dialog vip = awaitDialog("m4399_ope_vip_upgrade_gridview");
        GridView grid = view(vip, "m4399_ope_vip_upgrade_gridview");
        assertEquals(3, grid.getAdapter().getCount());
        // Only the first row's two icons load while the grid is collapsed.
        await(() -> count("vip/1.png") + count("vip/2.png") == 2); // the first row's icons
        View third = grid.getAdapter().getView(2, null, grid);
        assertEquals("限时", ((TextView) view(third, "m4399_ope_vip_upgrade_item_tv_corner")).getText().toString());
        View second = grid.getAdapter().getView(1, null, grid);
        // An empty corner mark hides the corner view.
        assertEquals(View.GONE, view(second, "m4399_ope_vip_upgrade_item_tv_corner").getVisibility());

        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        // While locked, the grid's touch listener consumes moves; after the equity tap it lets
        // them through.
        assertTrue(shadowOf(grid).getOnTouchListener().onTouch(grid, move));
        view(vip, "m4399_ope_vip_upgrade_tv_equity").performClick();
        assertFalse(shadowOf(grid).getOnTouchListener().onTouch(grid, move));
        // Three items at two a row make two rows of the first child's height.
        assertEquals(2 * grid.getChildAt(0).getHeight(), grid.getLayoutParams().height); // 3 items, 2 a row
        // The third icon loads only once the grid expands.
        await(() -> count("vip/3.png") == 1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) { // each icon shows the image it loaded
            ImageView icon = view(grid.getChildAt(i), "m4399_ope_vip_upgrade_item_thumbnail");
            await(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
        }
        assertTrue(view(vip, "m4399_ope_vip_upgrade_iv_close").isShown());

        view(vip, "m4399_ope_id_btn_vip_upgrade_get").performClick();
        // Get closes the VIP dialog and opens PersonInfoDialog on the item's page, reporting read
        // and state once.
        assertFalse(vip.isShowing());
        PersonInfoDialog page = (PersonInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://m.service.example/vip/equity.html",
                shadowOf((AlWebView) view(page, "m4399_native_webview")).getLastLoadedUrl());
        await(() -> count("boxVip-read.html") == 1 && count("boxVip-state.html") == 1);
        page.dismiss();
        // Closing the page reports the state a second time.
        await(() -> count("boxVip-state.html") == 2);

        NoticeManager.getInstance().showNotice(); // read: no VIP notice again, its state reported
        await(() -> count("boxVip-state.html") == 3);
        // A read notice is not shown again, though the state is still reported.
        assertNull(find(ShadowDialog.getLatestDialog(), "m4399_ope_vip_upgrade_gridview"));
    }

    @Test
    public void couponVerifyPromptBindsThePhoneAndClosesOnSuccessOrAnyUser() throws Exception {
        AlWebView userCentre = new AlWebView(activity);
        // The user-centre web view receives the JS callback after a successful bind.
        UserCenterJsInterface js = new UserCenterJsInterface(activity, userCentre, null, "", null);
        String config = "{\"title\":\"绑定手机\",\"content\":\"领券前请先绑定手机\",\"btn_x\":{},"
                + "\"buttons\":[{\"name\":\"去绑定\",\"url\":[{\"value\":\"https://m.service.example/bind.html\"}]}]}";

        js.bindPhone(config);
        Dialog prompt = awaitDialog("m4399_ope_id_btn_coupon_verify_confirm");
        // Result 2 counts as bound: the prompt closes and onBindPhoneSuccess is loaded into the
        // user centre.
        bindPage(prompt).onResult(2, "已绑定");
        idle(0);
        assertFalse(prompt.isShowing());
        assertTrue(shadowOf(userCentre).getLastLoadedUrl().contains("opeApi.onBindPhoneSuccess()"));

        js.bindPhone(config);
        prompt = awaitDialog("m4399_ope_id_btn_coupon_verify_confirm");
        BindPhoneFullScreenDialog bind = bindPage(prompt);
        // Result 0 closes only the bind page; the prompt stays until any user is set.
        bind.onResult(0, "取消");
        idle(0);
        assertFalse(bind.isShowing());
        assertTrue(prompt.isShowing());
        SdkContext.getInstance().setUser(user);
        assertFalse(prompt.isShowing());
    }

    /** Presses the prompt's confirm and returns the bind page it opened. */
    private BindPhoneFullScreenDialog bindPage(Dialog prompt) {
        assertTrue(prompt instanceof CouponVerifyDialog);
        view(prompt, "m4399_ope_id_btn_coupon_verify_confirm").performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        assertEquals("https://m.service.example/bind.html",
                shadowOf((AlWebView) view(bind, "m4399_native_webview")).getLastLoadedUrl());
        // The bind dialog registers itself as the bindPhoneCallback JS interface, so the test
        // calls onResult on it directly.
        return (BindPhoneFullScreenDialog) shadowOf((AlWebView) view(bind, "m4399_native_webview"))
                .getJavascriptInterface("bindPhoneCallback");
    }

    private static JSONObject item(int n, String corner) throws Exception {
        // Icon urls end in vip/n.png, the paths count() matches.
        return new JSONObject().put("icon", "https://m.service.example/vip/" + n + ".png")
                .put("corner_mark", corner).put("title", "权益" + n);
    }

    private Dialog awaitNotice(String title) {
        Dialog dialog = awaitDialog("m4399_ope_id_atv_title");
        assertEquals(title, ((TextView) view(dialog, "m4399_ope_id_atv_title")).getText().toString());
        return dialog;
    }

    private static Dialog awaitDialog(String viewName) {
        // Waits until the newest dialog is showing and already holds the named view.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog(), viewName) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static View find(Dialog dialog, String name) {
        return dialog == null ? null : dialog.findViewById(ResUtils.getViewId(name));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Object parent, String name) {
        int id = ResUtils.getViewId(name);
        return (T) (parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id));
    }

    /** Requests of the path this test made. */
    private int count(String path) {
        int n = 0;
        // Matches by suffix, so full request paths such as the vip icon urls match the short form.
        for (ApiServer.Request request : api.requests().subList(seen, api.requests().size())) {
            n += request.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    private static void idle(long millis) throws InterruptedException {
        // Runs millis/10 + 1 passes; for example, idle(500) makes 51 passes of about 10 ms real
        // time each, letting background threads progress between looper runs.
        for (long i = 0; i <= millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
