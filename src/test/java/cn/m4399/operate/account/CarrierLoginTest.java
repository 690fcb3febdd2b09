/*
 * Exercises the carrier one-key login. Each test fakes the SIM through ShadowTelephonyManager,
 * calls LoginManager.startLogin, then takes the started WoLoginActivity intent and builds that
 * screen itself, because Robolectric only records started activities. Outcomes land in results
 * through the callback, while listenerCalls and the server's recorded requests show the SDK's
 * side. Other cases check when the flow falls back to the LoginWebFragment page and how
 * Carrier.detect maps operator codes.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.carrier.ui.Carrier;
import cn.m4399.operate.account.carrier.ui.CarrierDialog;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.component.SupportHtmlDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import standin.State;

public class CarrierLoginTest extends SdkTestBase {
    /**
     * Filled by the startLogin callbacks in order; tests read results.get(0) as the one reported
     * outcome.
     */
    private final List<Result<UserModel>> results = new ArrayList<>();

    @Test
    public void unicomSimLogsInThroughTheOneKeyScreen() {
        State.Account alice = api.state.createAccount("alice");
        // Giving the account the number that goes on the SIM below is what lets this login end as
        // alice.
        alice.phone = "18612345678";
        sim("46001", alice.phone);
        // With key_need_agree false, finishing the login raises no privacy dialog, so the first
        // result is the carrier login itself.
        Preferences.putBoolean("key_need_agree", false);
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        WoLoginActivity screen = openScreen().get();

        // The shown number keeps the first three and last four digits: 18612345678 becomes
        // 186****5678.
        assertEquals("186****5678", text(screen, "ct_account_insensitive_phone"));
        ImageView logo = screen.findViewById(ResUtils.getViewId("ct_account_app_logo"));
        assertEquals(ResUtils.getDrawableId("unicom_account_default_app_logo"),
                shadowOf(logo.getDrawable()).getCreatedFromResId());
        CheckBox box = screen.findViewById(ResUtils.getViewId("ct_auth_privacy_checkbox"));
        // The box starts unchecked, so the login button opens a CarrierDialog instead of logging
        // in; confirming there ticks the box and carries the login on.
        assertFalse(box.isChecked());
        view(screen, "ct_account_login_btn").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CarrierDialog);
        dialog.findViewById(ResUtils.getViewId("ct_account_dialog_confirm")).performClick();
        assertTrue(box.isChecked());
        assertTrue(screen.isFinishing());
        // The screen must leave with fade_out as its exit transition.
        assertEquals(android.R.anim.fade_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        // The server exchange is asynchronous, so wait for the callback before checking the user
        // and listener.
        await(() -> !results.isEmpty());

        assertEquals(16, results.get(0).getCode());
        assertEquals(alice.uid, SdkContext.getInstance().getUser().uid);
        assertEquals("[login false " + alice.uid + "]", listenerCalls.toString());
        // The carrier parameter on the recorded oauth-carrier.html request shows which carrier
        // path the SDK took.
        assertEquals("unicom", api.lastRequest("oauth-carrier.html").param("carrier"));
    }

    @Test
    public void otherWayOpensThePageAndBackCancels() {
        // This SIM still reaches the one-key screen; the test checks both ways out of it.
        sim("46009", "13012340000");
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        ActivityController<WoLoginActivity> screen = openScreen();
        view(screen.get(), "ct_account_other_login_way").performClick();
        assertTrue(screen.get().isFinishing());
        // Choosing the other way finishes the screen and starts the login page without calling
        // back, so results stays empty while the flow is still pending.
        assertPageOpened();
        assertTrue(results.isEmpty());

        // A second startLogin begins a fresh flow; this time the back arrow ends it with result
        // 25.
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        screen = openScreen();
        view(screen.get(), "ct_account_nav_return").performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals(25, results.get(0).getCode());
        assertEquals("用户取消登录", results.get(0).getMessage());
        // getNextStartedActivity consumes started intents, so null here shows the back arrow
        // started no page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The number was never exchanged: the platform made no account for it.
        assertNull(api.state.byPhone("13012340000"));
    }

    @Test
    public void withoutSimOrNumberThePageOpens() {
        // With an empty operator code the page opens at once, without an await and without the
        // one-key screen.
        sim("", "18612345678"); // no SIM
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        assertPageOpened();
        // With code 46000 the page opens only after the pre-login answers, hence the await before
        // the check.
        sim("46000", "13912345678"); // a Mobile SIM: the Unicom pre-login gives no number
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertPageOpened();
    }

    @Test
    public void detectMapsExactOperatorCodes() {
        // The last case has six digits: detect matches whole codes, so one that merely begins with
        // 46001 is Other.
        String[][] cases = {{"46000", "Mobile"}, {"46001", "Unicom"}, {"46003", "Telecom"},
                {"460011", "Other"}};
        for (String[] c : cases) {
            // A null number is enough here: only the operator code is set up for detect.
            sim(c[0], null);
            assertEquals(c[0], c[1], Carrier.detect().name());
        }
    }

    @Test
    public void privacyTextStylesAndOpensItsLinks() {
        sim("46001", "18612345678");
        LoginManager.getInstance().startLogin(activity, 21, results::add);
        WoLoginActivity screen = openScreen().get();
        TextView privacy = screen.findViewById(ResUtils.getViewId("ct_auth_privacy_text"));
        Spanned text = (Spanned) privacy.getText();
        assertEquals("我已阅读并同意《中国联通认证服务条款》、《用户协议》和《隐私政策》，并授权获取本机号码",
                text.toString());
        // Three clickable spans, one per bracketed title; links[1] is checked by the exact text
        // its span covers.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Each link also carries its own colour span, three in all.
        assertEquals(3, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        // Clicking a link opens the agreement in a SupportHtmlDialog, not an activity, and its
        // WebView records the loaded URL.
        links[1].onClick(privacy);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof SupportHtmlDialog);
        android.webkit.WebView web = page.findViewById(ResUtils.getViewId("m4399_native_webview"));
        assertEquals("https://m.service.example/agreement.html", shadowOf(web).getLastLoadedUrl());
    }

    private static void sim(String operator, String number) {
        // Sets the operator code and line number on the shadow of the TelephonyManager the
        // application context returns.
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimOperator(operator);
        telephony.setLine1Number(number);
    }

    private ActivityController<WoLoginActivity> openScreen() {
        // The screen may be started after an asynchronous step, so wait for a started intent
        // before consuming it with getNextStartedActivity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup drives create, start and resume, so the screen's views exist for findViewById.
        return Robolectric.buildActivity(WoLoginActivity.class, intent).setup();
    }

    private void assertPageOpened() {
        // Consumes the next started intent; the page is an activity told by the
        // HostActivity.KEY_FRAGMENT_CLASS extra to host LoginWebFragment.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWebFragment.class.getName(), intent.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS"));
    }

    private static View view(android.app.Activity screen, String id) {
        return screen.findViewById(ResUtils.getViewId(id));
    }

    private static String text(android.app.Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }
}
