/*
 * Drives one full login end to end under Robolectric. It starts a local API server, builds the
 * game activity (which initialises the SDK), makes a real-named account on the server, and calls
 * login with a callback that records one summary line. The helpers clickPositive and await advance
 * the main looper until the next expected dialog or result appears, so each step runs in the order
 * a user takes it: agreement dialog, login page, privacy dialog. The server is stopped in finally,
 * so a step that fails or times out does not leave it running.
 */
package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.account.LoginWebFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.LoadingDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import standin.State;

/**
 * Runs the example game under Robolectric against the API stand-in: the game starts the SDK, one
 * user logs in as a user would (agrees to the agreement, signs in on the login page, agrees to the
 * privacy terms), and the run prints the login's result and what the game's listener heard.
 * Run: mvn -B test -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ApiServer api = ApiServer.start();
        try {
            // setup() runs onCreate, so when this returns the SDK is initialised through
            // GameActivity and its account listener is in place.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            State.Account alice = api.state.createAccount("alice");
            alice.idChecked = true; // real-named: no play-time limit
            AtomicReference<String> result = new AtomicReference<>();
            // The uid is appended only on success, because a failed login hands the callback an
            // empty User rather than the logged-in one.
            OperateCore.getInstance().login(game, (success, code, message, user) ->
                    result.set("code " + code + ", " + message + (success ? ", uid " + user.getUid() : "")));
            // With null, any new SDK dialog qualifies. The returned agreement dialog is kept so
            // the later privacy dialog can be told apart from it.
            Dialog agreement = clickPositive(null);

            // The login page: the user signs in on the platform's site, which leaves its one-time
            // code in the page's cookie and calls the SDK's JS interface (a WebView runs no script here).
            await(() -> shadowOf(game).peekNextStartedActivity() != null);
            // getNextStartedActivity takes the Intent the SDK asked to start, so the page is built
            // with the same extras the SDK put on it.
            OperateActivity page = Robolectric.buildActivity(OperateActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup().get();
            WebView web = page.findViewById(ResUtils.getViewId("m4399_native_webview"));
            // The cookie goes on the URL the WebView last loaded and must be set before the
            // interface call below; otherwise the page finds no code.
            CookieManager.getInstance().setCookie(shadowOf(web).getLastLoadedUrl(), "code=" + api.state.issueCode(alice));
            ((LoginWebFragment.WechatSupport) shadowOf(web).getJavascriptInterface("WechatSupport")).doOauthLogin();
            // Passing the agreement dialog makes the helper wait for a different dialog, so the
            // agreement, possibly still the latest, is not clicked twice.
            clickPositive(agreement); // the privacy terms
            // The callback fires only after the privacy dialog is answered. This waits until the
            // summary is set, or fails after await's 15 s deadline.
            await(() -> result.get() != null);
            print("login alice", result.get());
            print("listener heard", game.heard);
        } finally {
            ApiServer.stop();
        }
    }

    /** The user taps the positive button of the first SDK dialog shown after before. */
    private static Dialog clickPositive(Dialog before) throws Exception {
        // A dialog counts only when it is new (not before), showing, and not a LoadingDialog, so a
        // spinner shown between steps is never clicked.
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != before && latest.isShowing() && !(latest instanceof LoadingDialog);
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking through the view runs the dialog's own positive listener, just as a tap would.
        dialog.findViewById(ResUtils.getViewId("m4399_ope_id_dialog_positive")).performClick();
        return dialog;
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    /** Runs the main looper in 10 ms steps of its clock until the condition holds (the SDK answers on it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The 15 s deadline is wall-clock time, separate from the looper clock that idleFor
        // advances.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the main looper's clock on 10 ms and runs what is due, so delayed
            // messages fire. The real sleep gives other threads time to post their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
