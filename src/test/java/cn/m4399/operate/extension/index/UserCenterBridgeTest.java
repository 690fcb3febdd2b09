/*
 * Drives the user centre's JavaScript bridge from the test side: each test logs a user in, opens
 * the centre through the float ball, then calls the bridge methods the page would call. It checks
 * the JSON answers, the popups and dialogs shown, the activities started and the scripts loaded
 * into the page. openUserCentre fills the shared panel, page and bridge fields, so it must run
 * after a login and before any bridge call. Face popups go through faceVerify and awaitPopup,
 * which wait for a newer PopupDialog and check its title. The @After logout clears the session so
 * the next test starts with no user.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.component.ImageViewerDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.VideoDialog;
import cn.m4399.operate.floatball.popup.PopupPrefs;
import cn.m4399.operate.popup.PopupDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import standin.State;
import standin.UserCenterEndpoints;

public class UserCenterBridgeTest extends SdkTestBase {
    /**
     * Passed to every faceVerify call, and expected back as the protocol parameter of the
     * face-verify request.
     */
    private static final String PROTOCOL = "https://m.service.example/face/protocol.html";
    /**
     * The panel, page and bridge fields are set only by openUserCentre and stay null until it has
     * run.
     */
    private UserCenterDialog panel;
    private WebView page;
    private UserCenterJsInterface bridge;

    @After
    public void logout() {
        SdkContext.getInstance().logout();
        // Idling runs the main-looper work that the logout queued, so the ball and panel are gone
        // before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageReadsUserSdkAndGameAndSyncsItsValues() throws Exception {
        UserModel user = loginAs("page-user");
        openUserCentre();

        // user() answers with a JSON string whose uid is the logged-in user's.
        assertEquals(user.uid, new JSONObject(bridge.user()).getString("uid"));
        JSONObject sdk = new JSONObject(bridge.sdk());
        assertEquals(SdkContext.getSdkVersion(), sdk.getString("version"));
        assertEquals("test-game-key", sdk.getString("gameKey"));
        assertTrue(sdk.getBoolean("isPortrait"));
        // The device field is itself a JSON string, so it is parsed a second time to reach its
        // UID.
        assertEquals(user.uid, new JSONObject(sdk.getString("device")).getString("UID"));
        JSONObject game = new JSONObject(bridge.game());
        assertEquals(user.uid, game.getString("union"));
        assertEquals("test-game-key", game.getString("key"));

        // The page marks the latest message read: the float ball's prompt and red dot read it
        String id = UserCenterEndpoints.INSTANCE.sendMessage(user.uid);
        // A message the page has not synced yet is still unread in PopupPrefs.
        assertFalse(new PopupPrefs().isMsgRead(id));
        // A key with a value is stored and echoed back, and PopupPrefs then reports that message
        // id as read.
        String answer = bridge.sync("{\"key_has_click_new_msg\":\"" + id + "\"}");
        assertEquals(id, new JSONObject(answer).getString("key_has_click_new_msg"));
        assertTrue(new PopupPrefs().isMsgRead(id));
        // A null value asks for the stored value instead: the synced id comes back, and a key
        // never set answers with an empty string.
        JSONObject asked = new JSONObject(bridge.sync("{\"key_has_click_new_msg\":null,\"tab\":null}"));
        assertEquals(id, asked.getString("key_has_click_new_msg"));
        assertEquals("", asked.getString("tab"));
        try {
            // A truncated object makes sync throw JSONException instead of returning an answer.
            bridge.sync("{\"tab\":");
            fail("malformed keys");
        } catch (JSONException expected) {
        }

        // Without a user there is no recharge account: the empty union
        SdkContext.getInstance().logout();
        // game() still answers with no user, but its union is empty.
        assertEquals("", new JSONObject(bridge.game()).getString("union"));
    }

    @Test
    public void facePopupsActOnTheirButtons() throws Exception {
        // This account is created with its id check already set before it logs in through
        // loginWith.
        State.Account named = api.state.createAccount("named");
        named.idChecked = true;
        loginWith(named);
        openUserCentre();
        PopupDialog pass = faceVerify("人脸识别成功");
        // The face request carries PROTOCOL unchanged as its protocol parameter.
        assertEquals(PROTOCOL, api.lastRequest("face-verify.html").param("protocol"));
        click(pass, "m4399_ope_id_dialog_positive"); // fv_exit_popup
        assertFalse(pass.isShowing());
        // Closing this popup makes the page reload its personal-setting layout through a
        // javascript: URL.
        assertEquals("javascript:opeApi.personalSettingLayoutRefresh()", shadowOf(page).getLastLoadedUrl());

        // The state is kept now so the end of this part can wait for the platform to drop it.
        String state = loginAs("unnamed").state; // logout blanks the held user's state
        openUserCentre();
        PopupDialog failed = faceVerify("人脸识别未通过");
        // The service icon starts OperateActivity, and the failed popup stays open.
        click(failed, "m4399_ope_id_iv_service");
        assertEquals(OperateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Loading a blank page first shows that the refresh script seen next was loaded again by
        // the close, not left from earlier.
        page.loadUrl("about:blank");
        click(failed, "m4399_ope_id_iv_close"); // exit_popup: the anti check passes
        // The close runs a check before dismissing, so the test waits rather than asserting at
        // once.
        await(() -> !failed.isShowing());
        assertEquals("javascript:opeApi.personalSettingLayoutRefresh()", shadowOf(page).getLastLoadedUrl());

        PopupDialog again = faceVerify("人脸识别未通过");
        click(again, "m4399_ope_id_dialog_positive"); // face_detect: the third check uses up the attempts
        // Passing the previous popup as the reference makes awaitPopup accept only the newer,
        // limit popup.
        PopupDialog limit = awaitPopup(again, "今日识别次数已用完");
        assertFalse(again.isShowing());
        click(limit, "m4399_ope_id_dialog_positive"); // go_to_gamebox, not installed
        // With no game box installed the positive button only shows a toast, and the limit popup
        // stays.
        assertEquals("请先安装游戏盒", ShadowToast.getTextOfLatestToast());
        assertTrue(limit.isShowing());
        click(limit, "m4399_ope_id_dialog_negative"); // exit_game
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(limit.isShowing());
        // The negative button logs out; the listener hears a logout with false, and the platform's
        // login state is removed later.
        assertFalse(SdkContext.getInstance().isLoggedIn());
        assertTrue(listenerCalls.contains("logout false"));
        await(() -> api.state.byState(state) == null);

        // A fresh user: two failed checks, then the third answers straight away with the limit
        // title.
        loginAs("unnamed-again");
        openUserCentre();
        faceVerify("人脸识别未通过");
        faceVerify("人脸识别未通过");
        PopupDialog last = faceVerify("今日识别次数已用完");
        click(last, "m4399_ope_id_iv_close"); // kill_process
        assertFalse(last.isShowing());
        // Closing the limit popup kills the process, which ShadowProcess records, and finishes the
        // game activity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchFromThePopupEndsThePreviousSessionOnly() throws Exception {
        UserModel before = loginAs("switching");
        openUserCentre();
        PopupDialog failed = faceVerify("人脸识别未通过");
        click(failed, "m4399_ope_id_dialog_negative"); // switch_account: the login page, type 25
        // The agreement dialog replaces the failed popup before the login page can start.
        await(() -> ShadowDialog.getLatestDialog() != failed);
        click(ShadowDialog.getLatestDialog(), "m4399_ope_id_dialog_positive"); // the agreement
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds that OperateActivity
        // itself to reach its web view.
        WebView web = Robolectric.buildActivity(OperateActivity.class, intent).setup().get()
                .findViewById(ResUtils.getViewId("m4399_native_webview"));
        State.Account other = api.state.createAccount("other");
        // The cookie carries a code issued for a second account, so the OAuth login that follows
        // logs that account in.
        CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "code=" + api.state.issueCode(other));
        // Kept so the wait below sees the next dialog appear after the OAuth call.
        Dialog privacy = ShadowDialog.getLatestDialog();
        ((LoginWebFragment.WechatSupport) shadowOf(web).getJavascriptInterface("WechatSupport")).doOauthLogin();
        await(() -> ShadowDialog.getLatestDialog() != privacy);
        click(ShadowDialog.getLatestDialog(), "m4399_ope_id_dialog_positive");
        // The failed popup closes once the switch completes.
        await(() -> !failed.isShowing());

        UserModel after = SdkContext.getInstance().getUser();
        assertEquals(other.uid, after.uid);
        // The old session's state is removed on the platform, and the new state maps to the second
        // account.
        await(() -> api.state.byState(before.state) == null);
        assertEquals(other.uid, api.state.byState(after.state).uid);
        // The listener saw exactly one event, a login with false for the new uid, and no logout.
        assertEquals("[login false " + other.uid + "]", listenerCalls.toString()); // heard once
    }

    @Test
    public void bindPhoneReadsItsButtonAndLogoutAsksFirst() throws Exception {
        loginAs("binder");
        openUserCentre();
        // The button has a non-empty url list, and the object also has a btn_x key.
        bridge.bindPhone("{\"title\":\"绑定手机\",\"content\":\"领取前请绑定手机\",\"btn_x\":{},"
                + "\"buttons\":[{\"name\":\"去绑定\",\"url\":[{\"value\":\"https://m.service.example/bind.html\"}]}]}");
        Dialog prompt = awaitDialog(CouponVerifyDialog.class);
        TextView button = prompt.findViewById(ResUtils.getViewId("m4399_ope_id_btn_coupon_verify_confirm"));
        assertEquals("去绑定", button.getText().toString());
        // With these keys the confirm button shows the button's name and the close icon is
        // visible.
        assertEquals(View.VISIBLE, prompt.findViewById(ResUtils.getViewId("m4399_ope_id_iv_close")).getVisibility());
        prompt.dismiss();

        // A button whose url list is empty cannot bind: only the text shows
        bridge.bindPhone("{\"title\":\"绑定手机\",\"buttons\":[{\"name\":\"去绑定\",\"url\":[]}]}");
        Dialog noUrl = awaitDialog(CouponVerifyDialog.class);
        // Each bindPhone call builds a new CouponVerifyDialog.
        assertNotSame(prompt, noUrl);
        assertEquals(View.GONE, noUrl.findViewById(ResUtils.getViewId("m4399_ope_id_btn_coupon_verify_confirm")).getVisibility());
        // Its confirm button is gone and its close icon is invisible, not gone.
        assertEquals(View.INVISIBLE, noUrl.findViewById(ResUtils.getViewId("m4399_ope_id_iv_close")).getVisibility());
        noUrl.dismiss();

        bridge.logoutClick();
        Dialog confirm = awaitDialog(cn.m4399.operate.util.ui.CommonDialog.class);
        // The negative button only dismisses the confirm; the user stays logged in and the panel
        // stays open.
        click(confirm, "m4399_ope_id_dialog_negative");
        assertTrue(SdkContext.getInstance().isLoggedIn());
        assertTrue(panel.isShowing());
        bridge.logoutClick();
        Dialog sure = awaitDialog(cn.m4399.operate.util.ui.CommonDialog.class);
        // Each logoutClick makes a new confirm dialog.
        assertNotSame(confirm, sure);
        click(sure, "m4399_ope_id_dialog_positive");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkContext.getInstance().isLoggedIn());
        // A logout from the bridge reaches the listener with true, and the panel is dismissed.
        assertTrue(listenerCalls.contains("logout true"));
        assertFalse(panel.isShowing());
    }

    @Test
    public void pageOpensAnImageFullScreen() throws Exception {
        loginAs("viewer");
        openUserCentre();
        bridge.openFullscreenImg("https://m.service.example/img/poster.png");
        Dialog viewer = awaitDialog(ImageViewerDialog.class);
        // The viewer's content view holds a frame whose first child is the image.
        ViewGroup frame = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) frame.getChildAt(0);
        // The image loads asynchronously, so the test waits until a bitmap drawable is set.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // Tapping the image closes the viewer.
        image.performClick();
        assertFalse(viewer.isShowing());
    }

    @Test
    public void pageOpensAVideoFullScreen() throws Exception {
        loginAs("watcher");
        openUserCentre();
        bridge.openFullscreenVideo("https://m.service.example/video/intro.mp4");
        // The video goes through an activity: idling lets the start happen, and the test then
        // builds the started activity so it shows the VideoDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        VideoDialog video = (VideoDialog) awaitDialog(VideoDialog.class);
        // The dialog's web view is loaded with HTML data whose src attribute is the requested
        // video address.
        assertTrue(shadowOf(video.webView).getLastLoadDataWithBaseURL().data
                .contains("src=\"https://m.service.example/video/intro.mp4\""));
        // Closed: the user centre's page restores its own video
        video.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isShowing());
        // Closing the dialog makes the user centre's page evaluate a script naming thread_video.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("thread_video"));
    }

    /** The user taps the float ball (made 100 ms after the login). */
    private void openUserCentre() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SdkContext.getInstance().getPopupManager().onBallClick();
        // The cast assumes the tap's UserCenterDialog is the newest dialog, and fails if another
        // dialog is on top.
        panel = (UserCenterDialog) ShadowDialog.getLatestDialog();
        page = panel.findViewById(ResUtils.getViewId("m4399_native_webview"));
        // The page exposes the bridge under the name opeNativeApi; without it the test cannot go
        // on.
        bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        assertNotNull(bridge);
    }

    private void loginWith(State.Account account) {
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = account.name;
        // The login state comes from issuing a code for the account and exchanging it, so the
        // platform maps it back to this account.
        user.state = api.state.exchange(api.state.issueCode(account));
        // The user is set directly on SdkContext, with no login page.
        SdkContext.getInstance().setUser(user);
    }

    private PopupDialog faceVerify(String title) {
        // The current newest dialog is kept so an earlier popup is never mistaken for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        bridge.faceVerify(PROTOCOL);
        return awaitPopup(before, title);
    }

    private static PopupDialog awaitPopup(Dialog before, String title) {
        // Both checks are needed: the newest dialog must be a PopupDialog and must not be the one
        // shown before the call.
        await(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog && ShadowDialog.getLatestDialog() != before);
        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        TextView shown = popup.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_title"));
        assertEquals(title, shown.getText().toString());
        return popup;
    }

    private static Dialog awaitDialog(Class<? extends Dialog> type) {
        // The isShowing check keeps an already dismissed dialog of the same type from matching.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String id) {
        // Looks the view up by its resource name; a missing id throws a NullPointerException
        // rather than skipping the click.
        dialog.findViewById(ResUtils.getViewId(id)).performClick();
    }
}
