/*
 * Tests AuthManager's real-name flow: start runs it with a callback that records each answer as
 * "code message" in results, and AuthEndpoints.INSTANCE.dialogType, set before the call, picks the
 * dialog. Tests press the dialog's buttons, then drive the phone step through the JsInterface on
 * PhoneStepDialog's web view, or build the started id-card activity. They check the codes
 * reported, the URLs loaded and the user's updated fields. awaitDialog waits until either a new
 * answer is recorded or a new, showing, non-loading dialog appears, because the flow may answer
 * without any dialog.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.LoadingDialog;
import standin.AuthEndpoints;
import standin.State;

public class AuthManagerTest extends SdkTestBase {
    private static final String MAIN = "m4399_ope_auth_logic_main_btn";
    /**
     * Filled by start's callback, in the order the answers arrive.
     */
    private final List<String> results = new ArrayList<>();
    private State.Account account;

    @Before
    public void logIn() {
        loginAs("real-name");
        // The platform account behind the login, so tests can set its phone and id check before
        // the flow reads them.
        account = api.state.byState(SdkContext.getInstance().getUser().state);
    }

    @Test
    public void pageAuthenticatesThroughThePhoneStep() {
        AuthEndpoints.INSTANCE.dialogType = 2;
        AlWebView page = new AlWebView(activity);
        // A bridge built on a fresh AlWebView; authenticate passes the answer back by loading
        // javascript:onAuth(code,"message").
        new UserCenterJsInterface(activity, page, null, "", null).authenticate("onAuth");
        // A null reference makes any showing, non-loading dialog count as new.
        click(awaitDialog(null), MAIN);

        WebView phonePage = phonePage();
        assertEquals("https://m.service.example/realname/phone.html?state=" + SdkContext.getInstance().getUser().state,
                shadowOf(phonePage).getLastLoadedUrl());
        // The phone is set before the page reports success, so the flow finds it bound when it
        // asks again.
        account.phone = "13800000000";
        playPhonePage(phonePage, 2, "绑定成功");

        // The page gets code 50 and the message, and the user's phoneBound becomes 2.
        assertEquals("javascript:onAuth(50,\"绑定成功\")", shadowOf(page).getLastLoadedUrl());
        assertEquals(2, SdkContext.getInstance().getUser().phoneBound);
        // The config request carried the current login state.
        assertEquals(SdkContext.getInstance().getUser().state, api.lastRequest("flex-index.html").param("state"));
    }

    @Test
    public void dialogFollowsTheConfig() {
        List<String> shown = new ArrayList<>();
        // Each type maps to one dialog: 1 auditing, 2 unary, 3 and, 4 or with its other button
        // visible, 9 the message dialog.
        for (int type : new int[]{1, 2, 3, 4, 9}) {
            AuthEndpoints.INSTANCE.dialogType = type;
            Dialog dialog = start();
            shown.add(dialog.getClass().getSimpleName());
            View other = dialog.findViewById(ResUtils.getViewId("m4399_ope_auth_logic_other_btn"));
            // The other button counts only when present and visible.
            if (other != null && other.getVisibility() == View.VISIBLE) {
                shown.add("other");
            }
            dialog.dismiss();
            // Idling after the dismiss lets its callbacks run before the next type starts.
            idle();
        }
        assertEquals(Arrays.asList("AuditingDialog", "UnaryDialog", "AndDialog", "OrDialog", "other",
                "MessageDialog"), shown);
        // Only the missing-config dialog answers when it goes
        assertEquals(Arrays.asList("57 缺少实名认证配置，请稍后重试"), results);

        account.phone = "13800000000";
        account.idChecked = true;
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        // With both phone and id card set the flow answers 50 at once, shows no new dialog, and
        // start returns the previous one.
        assertEquals("50 已通过实名认证", results.get(1));
        assertFalse(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

        // A refused request answers 57 with the platform's message
        SdkContext.getInstance().logout();
        // Logged out, the request is refused and the flow answers 57.
        start();
        assertEquals("57 登录状态已失效，请重新登录", results.get(2));
    }

    @Test
    public void andDialogRunsThePhoneStepThenTheIdCardStep() {
        AuthEndpoints.INSTANCE.dialogType = 3;
        Dialog dialog = start();
        click(dialog, MAIN);
        WebView phonePage = phonePage();
        // The phone step opens a dialog, not an activity.
        assertNull(nextStartedPage());

        // A closed phone page keeps the dialog; the button opens the page again
        playPhonePage(phonePage, -2, "");
        assertTrue(dialog.isShowing());
        assertNull(nextStartedPage());
        click(dialog, MAIN);
        // Each press of the main button builds a new phone dialog.
        assertTrue(phonePage() != phonePage);

        playPhonePage(phonePage(), 2, "绑定成功");
        // Phone success starts the id-card page as an OperateActivity intent naming the fragment
        // and an entry address with the state.
        Intent idCardPage = nextStartedPage();
        assertEquals("cn.m4399.operate.extension.person.BindIdCardFragment",
                idCardPage.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS"));
        assertEquals("https://m.service.example/realname/idcard.html?state=" + SdkContext.getInstance().getUser().state,
                idCardPage.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS").getString("HtmlFragment.KEY_ENTRY_URL"));
        assertTrue(dialog.isShowing());
        // The dialog stays up and no answer is given while the id-card page is open.
        assertTrue(results.isEmpty());
    }

    @Test
    public void closedIdCardPageLoadsTheUserAgain() {
        account.phone = "13800000000";
        AuthEndpoints.INSTANCE.dialogType = 2;
        click(start(), MAIN);
        Intent idCardPage = nextStartedPage();
        account.idChecked = true; // the page binds the id card on the platform's side
        // Destroying the id-card activity makes the flow load the user again; the id check set on
        // the account gives answer 50 and validateState 1.
        Robolectric.buildActivity(OperateActivity.class, idCardPage).setup().destroy();
        await(() -> !results.isEmpty());
        assertEquals("50 已通过实名认证", results.get(0));
        assertEquals(1, SdkContext.getInstance().getUser().validateState);
    }

    /** The float ball's own requests come and go meanwhile: count the auth config's only. */
    private static long flexRequests() {
        // Counts only requests whose path ends with flex-index.html.
        return api.requests().stream().filter(r -> r.path.endsWith("flex-index.html")).count();
    }

    @Test
    public void auditingButtonAsksAgainAndSkipStopsAsking() {
        AuthEndpoints.INSTANCE.dialogType = 1;
        Dialog dialog = start();
        // Counted after the first dialog shows, so only the requests the button causes are added.
        final long requests = flexRequests();
        click(dialog, MAIN);
        // The auditing group has no step to run, so its 54 starts the flow again
        Dialog again = awaitDialog(dialog);
        // The button fetches the config once more and shows a new LogicDialog without answering.
        assertEquals(requests + 1, flexRequests());
        assertTrue(again instanceof LogicDialog);
        assertTrue(results.isEmpty());

        click(again, "m4399_ope_auth_logic_skip_btn");
        start();
        // Skip answers 53, and the next start answers 53 at once with no new config request.
        assertEquals(Arrays.asList("53 用户跳过实名认证", "53 用户跳过实名认证"), results);
        assertEquals(requests + 1, flexRequests());
    }

    /** Starts the flow; returns the dialog it shows, or the previous one when it answers at once. */
    private Dialog start() {
        Dialog before = ShadowDialog.getLatestDialog();
        final int answered = results.size();
        new AuthManager().start(activity, (code, message) -> results.add(code + " " + message));
        // If an answer came during start there is no new dialog, so the previous one is returned.
        return results.size() > answered ? before : awaitDialog(before, answered);
    }

    private Dialog awaitDialog(Dialog before) {
        return awaitDialog(before, results.size());
    }

    private Dialog awaitDialog(final Dialog before, final int answered) {
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The && terms bind first: the wait ends on a new answer, or on a dialog that is new,
            // showing and not a loading dialog.
            return results.size() > answered || latest != before && latest.isShowing()
                    && !(latest instanceof LoadingDialog);
        });
        // When the newest dialog is not showing, the reference dialog is returned instead.
        return ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : before;
    }

    private static void click(Dialog dialog, String view) {
        dialog.findViewById(ResUtils.getViewId(view)).performClick();
        // Idling after the click runs what the click posted to the main looper.
        idle();
    }

    private static WebView phonePage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest dialog must be the phone step's dialog; its web view holds the phone page.
        assertTrue(dialog instanceof PhoneStepDialog);
        return dialog.findViewById(ResUtils.getViewId("m4399_native_webview"));
    }

    /** Plays the phone page: it reports through the JS interface the SDK gave it. */
    private static void playPhonePage(WebView page, int status, String message) {
        ((PhoneStepDialog.JsInterface) shadowOf(page).getJavascriptInterface("bindPhoneCallback"))
                .onResult(status, message);
        idle();
    }

    private static Intent nextStartedPage() {
        // Reads the intents recorded on the application, so a page started from any activity is
        // seen; null when none is left.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
