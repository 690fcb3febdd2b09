/*
 * Covers the web login flow and the ends of a session. LoginFlow.login or LoginManager.startLogin
 * leads to an agreement dialog or the OperateActivity login page; playPage acts for the page by
 * planting a one-time code cookie and calling its JavaScript bridge, and the outcome arrives in
 * results. Other tests feed LoginManager and LoginCheckCallback results directly to check code
 * mapping, agreement buttons and the privacy prompt. The rest check logout, kick-out and the timed
 * re-check of a limited session, with passTime moving the looper and the server clock together.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Persistence;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.State;

public class LoginTest extends SdkTestBase {
    /**
     * One entry per callback; several tests assert its size to prove the callback fires only once.
     */
    private final List<Result<UserModel>> results = new ArrayList<>();

    @Test
    public void loginGoesFromAgreementThroughThePageToTheCallback() {
        // createAccount only makes the account; its code is issued once the page is open.
        State.Account alice = api.state.createAccount("alice");
        LoginFlow.login(activity, 21, results::add);
        // The agreement dialog appears after an asynchronous step, so wait for it instead of
        // reading it at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertEquals("同意", button(agreement, "positive").getText().toString());
        button(agreement, "positive").performClick();

        ActivityController<OperateActivity> page = openPage();
        playPage(page, api.state.issueCode(alice));
        // After the page hands over, a second dialog replaces the agreement; comparing against
        // agreement waits for that switch.
        await(() -> ShadowDialog.getLatestDialog() != agreement);
        button(ShadowDialog.getLatestDialog(), "positive").performClick(); // privacy agreement
        await(() -> !results.isEmpty());

        Result<UserModel> result = results.get(0);
        assertEquals(16, result.getCode());
        assertTrue(result.isSuccess());
        UserModel user = SdkContext.getInstance().getUser();
        assertEquals(alice.uid, result.getData().uid);
        // byState proves the held state is a live server session for alice, and Persistence.load
        // shows the same state was saved for later runs.
        assertEquals(alice.uid, api.state.byState(user.state).uid);
        assertEquals(user.state, Persistence.load().state);
        assertEquals("[login false " + alice.uid + "]", listenerCalls.toString());
        // Accepting the privacy dialog clears key_need_agree, so the next login does not ask
        // again.
        assertFalse(Preferences.getBoolean("key_need_agree", true));
        assertTrue(page.get().isFinishing());
        // The login finished by sending anti-check.html with the new state.
        assertEquals(user.state, api.lastRequest("anti-check.html").param("state"));
    }

    @Test
    public void handleLoginResultMapsCodes() {
        // Rows are {code in, success in, code out, success out}: 200 and 0 both report 16, 607
        // stays 607 but as a failure even when sent as success, 22 stays, 401 becomes 25.
        int[][] cases = {{200, 1, 16, 1}, {0, 0, 16, 0}, {607, 1, 607, 0},
                {22, 0, 22, 0}, {401, 0, 25, 0}};
        for (int[] c : cases) {
            results.clear();
            LoginManager.getInstance().startLogin(activity, 0, results::add);
            // The second failLogin comes after the first has already reported, so only one result
            // reaches the callback.
            LoginManager.getInstance().failLogin(new Result<>(c[0], c[1] == 1, "m"));
            LoginManager.getInstance().failLogin(new Result<>(200, true, "again"));
            assertEquals(1, results.size());
            assertEquals(c[2], results.get(0).getCode());
            assertEquals(c[3] == 1, results.get(0).isSuccess());
        }
    }

    @Test
    public void agreementActionsAndAFailedLabel() {
        AgreementInfo info = new AgreementInfo();
        info.agreeText = "好";
        info.agreeAction = "ok";
        info.disagreeText = "拒绝";
        info.disagreeAction = "cancel";
        // A successful check carrying AgreementInfo shows the agreement dialog with the info's own
        // button labels.
        new LoginCheckCallback(activity, 0, results::add).onResult(new Result<>(200, true, "", info));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("拒绝", button(dialog, "negative").getText().toString());
        // A "cancel" disagree action ends the login with code 24 and starts no page.
        button(dialog, "negative").performClick();
        assertEquals(24, results.get(0).getCode());
        assertEquals("未同意用户协议，无法登录", results.get(0).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "kill_process" finishes the host activity and kills the process without a callback, so
        // results still holds only the first entry.
        info.disagreeAction = "kill_process";
        new LoginCheckCallback(activity, 0, results::add).onResult(new Result<>(200, true, "", info));
        button(ShadowDialog.getLatestDialog(), "negative").performClick();
        assertEquals(1, results.size());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A failed check, here 184, does not stop the login: the page opens anyway.
        new LoginCheckCallback(activity, 0, results::add).onResult(new Result<>(184, false, "offline"));
        assertEquals(LoginWebFragment.class.getName(), shadowOf(activity).getNextStartedActivity()
                .getStringExtra("HostActivity.KEY_FRAGMENT_CLASS"));
    }

    @Test
    public void refusedPrivacyEndsTheLoginWithoutCallback() {
        // key_need_agree true makes completeLogin ask for privacy consent before reporting
        // success.
        Preferences.putBoolean("key_need_agree", true);
        UserModel user = loginAs("bob");
        LoginManager.getInstance().startLogin(activity, 0, results::add);
        LoginManager.getInstance().completeLogin(new Result<>(200, true, "ok", user));
        button(ShadowDialog.getLatestDialog(), "negative").performClick();
        // Run what the refusal posted before checking: no result ever arrives and the flag stays
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertTrue(Preferences.getBoolean("key_need_agree", false));
    }

    @Test
    public void loginWithoutUserReportsItsCode() {
        State.Account carol = api.state.createAccount("carol");
        // Exchanging the code here uses it up, so the page later hands over a code the server
        // refuses.
        String used = api.state.issueCode(carol);
        api.state.exchange(used);
        LoginManager.getInstance().startLogin(activity, 0, results::add);
        ActivityController<OperateActivity> page = openPage();
        playPage(page, used);
        await(() -> !results.isEmpty());
        assertEquals(25, results.get(0).getCode());
        assertEquals("授权码无效或已使用，请重新登录", results.get(0).getMessage());
        assertFalse(SdkContext.getInstance().isLoggedIn());
        assertTrue(page.get().isFinishing());

        results.clear();
        LoginManager.getInstance().startLogin(activity, 0, results::add);
        // Destroying the page without a code cancels the pending login, giving code 25 as well.
        openPage().destroy();
        assertEquals(25, results.get(0).getCode());
        assertEquals("登录已取消", results.get(0).getMessage());
    }

    @Test
    public void logoutAndKickOutClearTheSession() {
        // Read the state now, before logout blanks it, to look the session up on the server
        // afterwards.
        String daveState = loginAs("dave").state; // logout blanks the held user's state
        OperateCore.getInstance().logout();
        assertFalse(SdkContext.getInstance().isLoggedIn());
        assertFalse(Persistence.load().isValid());
        assertEquals("[logout true]", listenerCalls.toString());
        // The server ends the session asynchronously, so wait until the state is unknown there.
        await(() -> api.state.byState(daveState) == null);

        loginAs("erin");
        // 605 leaves the session as it is; 608 logs out with onlyCache false and shows its message
        // as a toast.
        LoginFlow.showLoginError(activity, 605, "605");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkContext.getInstance().isLoggedIn());
        LoginFlow.showLoginError(activity, 608, "已被踢出");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SdkContext.getInstance().isLoggedIn());
        assertEquals("已被踢出", ShadowToast.getTextOfLatestToast());
        assertEquals("[logout true, logout false]", listenerCalls.toString());
    }

    @Test
    public void limitedSessionIsCheckedAgainWhenItsTimeIsUp() {
        UserModel frank = loginAs("frank");
        String uid = frank.uid;
        List<Result<?>> checks = new ArrayList<>();
        // The callback gets the check's first answer, which must be 200 before any time passes.
        SdkContext.getInstance().getAntiController().login(frank, false, true, checks::add);
        await(() -> !checks.isEmpty());
        assertEquals(200, checks.get(0).getCode());

        // The float ball's own requests come and go meanwhile: count the checks only
        long requests = antiChecks();
        // 30 minutes in, no new check has been sent.
        passTime(Duration.ofMinutes(30));
        assertEquals(requests, antiChecks());
        passTime(Duration.ofMinutes(31)); // the trial's hour is up on the platform too
        // After 61 minutes in all the check runs again, the server refuses it, and the SDK logs
        // out with a toast.
        await(() -> !SdkContext.getInstance().isLoggedIn());
        assertEquals("未实名账号的体验时间已用完，请完成实名认证", ShadowToast.getTextOfLatestToast());
        assertEquals("[login false " + uid + ", logout false]", listenerCalls.toString());
    }

    @Test
    public void loginTheCheckRefusesKeepsNobodyLoggedIn() {
        State.Account gina = api.state.createAccount("gina");
        // A trialStart 61 minutes before the server's now puts the account past its hour before it
        // ever logs in.
        gina.trialStart = api.state.now() - Duration.ofMinutes(61).toMillis(); // trial used up
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        playPage(openPage(), api.state.issueCode(gina));
        await(() -> !results.isEmpty());
        assertEquals(607, results.get(0).getCode());
        assertFalse(results.get(0).isSuccess());
        // Refused at the check: no listener call, no user held, and nothing saved, so load returns
        // null.
        assertEquals("[]", listenerCalls.toString());
        assertFalse(SdkContext.getInstance().isLoggedIn());
        assertNull(Persistence.load());
    }

    /** Time passes for the game (the looper) and for the platform alike. */
    private static void passTime(Duration duration) {
        // The server clock moves first, so delayed tasks run by the looper already see the server
        // at the new time.
        api.state.advanceClock(duration.toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static long antiChecks() {
        // requests() lists every request the server recorded; matching on the path's end counts
        // the checks.
        return api.requests().stream().filter(r -> r.path.endsWith("anti-check.html")).count();
    }

    private static TextView button(Dialog dialog, String which) {
        // Dialog buttons share one id pattern, so which is "positive" or "negative".
        return dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_" + which));
    }

    private ActivityController<OperateActivity> openPage() {
        // Consumes the intent without waiting, so it is called only once the page has surely been
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(OperateActivity.class, intent).setup();
    }

    /** The login page: the user signed in, the page leaves its one-time code and hands over. */
    private static void playPage(ActivityController<OperateActivity> page, String code) {
        WebView web = page.get().findViewById(ResUtils.getViewId("m4399_native_webview"));
        // The cookie is set for the URL the WebView last loaded, so it is there for that page when
        // doOauthLogin runs.
        CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "code=" + code);
        ((LoginWebFragment.WechatSupport) shadowOf(web).getJavascriptInterface("WechatSupport"))
                .doOauthLogin();
    }
}
