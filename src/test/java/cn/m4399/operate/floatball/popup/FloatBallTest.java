/*
 * Tests the float ball, the prompt window beside it and the user-centre panel the ball opens. The
 * ball and prompt are added straight to the activity's window manager, so window() searches every
 * view the shadow window manager holds, and null means the window is absent. A test logs in, lets
 * 100 ms pass through startSession for the ball to appear, then settles. refresh asks the popup
 * manager to recheck its state, which is how messages and notices sent through UserCenterEndpoints
 * reach the red dot and the prompt. The @After logout removes the ball and panel so each test
 * starts without them.
 */
package cn.m4399.operate.floatball.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.operate.GameSession;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.State;
import standin.UserCenterEndpoints;

public class FloatBallTest extends SdkTestBase {

    @Test
    public void ballOpensUserCenterForTheUser() throws Exception {
        UserModel user = loginAs("alice");
        startSession();
        settle();
        // A new user's first session shows the close prompt.
        assertEquals("隐藏悬浮球", promptText("m4399_ope_id_fab_prompt_title"));
        // The ball at its size, the prompt at its width on the game's window
        int size = ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_fab_size"));
        // The ball's width and height both equal the fab size dimension in pixels.
        assertEquals(size + "x" + size, ball().getWidth() + "x" + ball().getHeight());
        assertEquals(ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_fab_prompt_width")),
                prompt().getRootView().getWidth());
        // Until the first tap
        assertTrue(redDotShown());

        ball().performClick();
        // Tapping the ball clears the red dot and opens the panel on the user-centre address.
        assertFalse(redDotShown());
        UserCenterDialog panel = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        WebView page = panel.findViewById(ResUtils.getViewId("m4399_native_webview"));
        assertEquals("https://m.service.example/user-center.html", shadowOf(page).getLastLoadedUrl());

        // The page asks who the user is, then says it is ready
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        assertEquals(user.uid, new JSONObject(bridge.user()).getString("uid"));
        // The placeholder goes first; after the idle the page is told of its first opening.
        bridge.hidePlaceholder();
        idle();
        assertEquals("javascript:opeApi.onFirstOpenWindow()", shadowOf(page).getLastLoadedUrl());
        // Loaded: back goes to the page
        panel.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals("javascript:opeApi.onBackPressed()", shadowOf(page).getLastLoadedUrl());

        // The page closes the user centre; the ball is back and the next tap shows the same panel
        bridge.hideWindow();
        idle();
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, ball().getVisibility());
        refresh();
        // No message has been sent yet, so a refresh leaves the dot off.
        assertFalse(redDotShown());
        // A message: the red dot on the ball, and on the page's message entry
        UserCenterEndpoints.INSTANCE.sendMessage(user.uid);
        refresh();
        assertTrue(redDotShown());
        ball().performClick();
        // The ball reuses the same panel rather than building a new one.
        assertSame(panel, ShadowDialog.getLatestDialog());
        assertTrue(panel.isShowing());
        // Shown again: the page hears of its first opening only once
        assertNotEquals("javascript:opeApi.onFirstOpenWindow()", shadowOf(page).getLastLoadedUrl());
        // Progress reaching 100 makes the page get onMSGRedDotVisible while a message is unread.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        settle();
        assertEquals("javascript:opeApi.onMSGRedDotVisible()", shadowOf(page).getLastLoadedUrl());
        // The message prompt came once this session: the red-dot answer alone lights the dot now
        assertFalse(redDotShown());
        refresh();
        assertTrue(redDotShown());
    }

    @Test
    public void promptsShowOncePerTheirRule() throws Exception {
        // A game of its own: its notice stays out of the other tests
        String gameKey = "game-with-notices";
        // Initialising with its own game key keeps this test's notice apart from the other tests.
        OperateCore.getInstance().init(activity, new GameSession(gameKey), null);
        UserModel user = loginAs("bob");
        String uid = user.uid;
        startSession();
        settle();
        // No message, no notice: the close prompt stays
        assertEquals("隐藏悬浮球", promptText("m4399_ope_id_fab_prompt_title"));

        UserCenterEndpoints.INSTANCE.sendMessage(user.uid);
        refresh();
        // A message replaces the close prompt with the message prompt.
        assertEquals("你有新消息，点击悬浮球查看", promptText("m4399_ope_id_fab_prompt_content"));
        closePrompt();
        refresh();
        // Once per session
        assertNull(prompt());

        // The notice's last argument is left empty; its content is what the prompt shows.
        UserCenterEndpoints.INSTANCE.publishNotice(gameKey, "维护公告", "今晚停服维护", "");
        refresh();
        assertEquals("今晚停服维护", promptText("m4399_ope_id_fab_prompt_content"));
        closePrompt();
        refresh();
        // Once per notice
        assertNull(prompt());

        // A new session of the same user: no close prompt (once per user), the message again
        SdkContext.getInstance().logout();
        // The same user with a new login state starts a new session.
        relogin(uid);
        startSession();
        // Right after the session starts, either there is no prompt or it is not the close prompt.
        assertTrue(prompt() == null || !"隐藏悬浮球".equals(promptText("m4399_ope_id_fab_prompt_title")));
        settle();
        // The message prompt shows again in the new session.
        assertEquals("你有新消息，点击悬浮球查看", promptText("m4399_ope_id_fab_prompt_content"));
    }

    @Test
    public void logoutDropsBallAndPanelAndNextUserStartsAfresh() throws Exception {
        loginAs("carol");
        startSession();
        settle();
        ball().performClick();
        UserCenterDialog panel = (UserCenterDialog) ShadowDialog.getLatestDialog();

        SdkContext.getInstance().logout();
        idle();
        assertFalse(panel.isShowing());
        assertNull(ball());
        // Logout dismisses the panel, removes the ball, and the popup manager reports nothing
        // left.
        assertFalse(SdkContext.getInstance().getPopupManager().isExists());

        // The ball dragged into the close area stays away until the next login
        String uid = loginAs("dave").uid;
        startSession();
        settle();
        assertEquals("隐藏悬浮球", promptText("m4399_ope_id_fab_prompt_title"));
        // Dragging from near the top to far down the screen drops the ball into the close area,
        // which removes it.
        drag(ball(), 10, 200, 10, 5000);
        assertNull(ball());
        // showIfAllowed does not bring the ball back within this login.
        SdkContext.getInstance().getPopupManager().showIfAllowed();
        assertNull(ball());

        SdkContext.getInstance().logout();
        relogin(uid);
        startSession();
        settle();
        ball().performClick();
        UserCenterDialog next = (UserCenterDialog) ShadowDialog.getLatestDialog();
        // After the next login the ball builds a new panel, and its bridge answers with the new
        // user's uid.
        assertNotSame(panel, next);
        WebView page = next.findViewById(ResUtils.getViewId("m4399_native_webview"));
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        assertEquals(uid, new JSONObject(bridge.user()).getString("uid"));
    }

    @Test
    public void failedPageShowsRetryAndIsMadeAnewOnTheNextTap() {
        loginAs("erin");
        startSession();
        settle();
        ball().performClick();
        UserCenterDialog panel = (UserCenterDialog) ShadowDialog.getLatestDialog();
        WebView page = panel.findViewById(ResUtils.getViewId("m4399_native_webview"));
        // The error callback is called directly, as a failed host lookup would call it.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                "https://m.service.example/user-center.html");
        assertEquals(View.VISIBLE, panel.findViewById(ResUtils.getViewId("m4399_ope_id_container")).getVisibility());
        // The error container shows and the web view is hidden.
        assertEquals(View.GONE, page.getVisibility());

        // Retry loads the page again
        panel.findViewById(ResUtils.getViewId("m4399_webview_error_view_container")).performClick();
        // Tapping the error view shows the web view again and reloads the user-centre address.
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://m.service.example/user-center.html", shadowOf(page).getLastLoadedUrl());

        // Not loaded: back closes the panel, and the next tap makes a new one
        panel.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        assertFalse(panel.isShowing());
        ball().performClick();
        // A panel closed before loading is not reused: the next tap builds a new one.
        assertNotSame(panel, ShadowDialog.getLatestDialog());
    }

    /** The ball and the panel go with the test's activity. */
    @After
    public void logout() {
        SdkContext.getInstance().logout();
        idle();
    }

    /** Logs an existing stand-in account in again: a new login state, the same user. */
    private static void relogin(String uid) {
        // Unlike a first login, the user gets only its uid and a new state, with no name.
        State.Account account = api.state.account(uid);
        UserModel user = new UserModel();
        user.uid = uid;
        // Issuing and exchanging a new code gives a new state for the same account.
        user.state = api.state.exchange(api.state.issueCode(account));
        SdkContext.getInstance().setUser(user);
    }

    /** The ball comes 100 ms after the login. */
    private static void startSession() {
        // Advancing the main looper's clock by 100 ms runs the delayed ball creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void refresh() {
        // The settle after the recheck lets the requests it makes answer before the test asserts.
        SdkContext.getInstance().getPopupManager().refreshState();
        settle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View window(String id) {
        // Searches the views added to the window manager of the SDK's current activity and returns
        // the first descendant with the id.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                SdkContext.getInstance().getActivity().getWindowManager())).getViews()) {
            View found = view.findViewById(ResUtils.getViewId(id));
            if (found != null) {
                return found;
            }
        }
        // Null means no window holds the view, which tests use to assert that the ball or prompt
        // is gone.
        return null;
    }

    private static View ball() {
        return window("m4399_ope_id_fab");
    }

    private static boolean redDotShown() {
        // Throws a NullPointerException when no ball is shown, so it is only called while the ball
        // exists.
        return ball().findViewById(ResUtils.getViewId("m4399_ope_id_fab_red_dot")).getVisibility() == View.VISIBLE;
    }

    private static View prompt() {
        // The prompt is found through its content view; promptText reads the title and content
        // through its root view.
        return window("m4399_ope_id_fab_prompt_content");
    }

    private static String promptText(String id) {
        return ((TextView) prompt().getRootView().findViewById(ResUtils.getViewId(id))).getText().toString();
    }

    private static void closePrompt() {
        // Tapping the prompt's root view closes it, and the prompt must then be gone.
        prompt().getRootView().performClick();
        assertNull(prompt());
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        // All three events share one timestamp: a press at the start point, then a single move and
        // a release at the end point.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
