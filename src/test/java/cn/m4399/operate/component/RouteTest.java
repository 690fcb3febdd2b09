/*
 * Checks JumpRouter's routes and the pages they open. Each handleJumpUrl call turns one link into
 * a started intent, which the helpers read back: next consumes the application's next started
 * intent and asserts it targets OperateActivity with the expected fragment, args pulls that
 * fragment's argument bundle, and show builds the activity so its title, WebView and orientation
 * can be checked. Other tests cover CustomerServiceOpener's API-level rule, the game-box app
 * routes with their web fallbacks, ReportViolationDialog's service button and OrientationLauncher.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.Persistence;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.OrientationLauncher;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import standin.State;

public class RouteTest extends SdkTestBase {

    @Test
    public void linkOpensWebPageWithItsCustomTitle() {
        // android-custom-title becomes the navigation title and is cut from the loaded URL,
        // leaving a=1 in place.
        JumpRouter.handleJumpUrl(activity, null, "https://m.service.example/act.html?a=1&android-custom-title=活动");
        Activity page = show(next(TransparentFragment.class));
        assertEquals("活动", ((TextView) page.findViewById(ResUtils.getViewId("m4399_nav_title"))).getText().toString());
        AlWebView web = page.findViewById(ResUtils.getViewId("m4399_native_webview"));
        assertEquals("https://m.service.example/act.html?a=1", shadowOf(web).getLastLoadedUrl());

        // Without a title the page draws its own bar.
        JumpRouter.handleJumpUrl(activity, null, "https://m.service.example/act.html");
        page = show(next(TransparentFragment.class));
        // With no title parameter the host's navigation bar is GONE.
        assertEquals(View.GONE, page.findViewById(ResUtils.getViewId("m4399_navigation_bar")).getVisibility());
    }

    @Test
    public void copyAndServerRoutesParseTheirText() {
        // The text after "copy:" goes to the clipboard unchanged, and a toast confirms it.
        JumpRouter.handleJumpUrl(activity, null, "copy:ABC-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // The title is cut out of a plain server url; a 54kf url keeps its query for the launcher.
        JumpRouter.handleJumpUrl(activity, null, "jump-to-server:https://kf.example/chat.html?a=1&title=客服A&b=2");
        // title is cut from the middle of the query: a=1&title=…&b=2 leaves a=1&b=2.
        Bundle args = args(next(CustomerServiceFragment.class));
        assertEquals("客服A", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals("https://kf.example/chat.html?a=1&b=2", args.getString("HtmlFragment.KEY_ENTRY_URL"));

        // A link with sdk_54kf opens CustomerServiceFragment54 and loses its whole query, with
        // title and orientation read from it.
        JumpRouter.handleJumpUrl(activity, null, "jump-to-54-server:https://kf.example/chat.html?sdk_54kf&title=客服B&orientation=landscape");
        Intent intent = next(CustomerServiceFragment54.class);
        assertEquals("客服B", args(intent).getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals("https://kf.example/chat.html", args(intent).getString("HtmlFragment.KEY_ENTRY_URL"));
        // orientation=landscape makes the page request sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, show(intent).getRequestedOrientation());
    }

    @Test
    public void customerService54kfNeedsApi23OrNoAlternateLink() throws Exception {
        JSONObject config = new JSONObject().put("title", "VIP客服").put("navigation", 1)
                .put("orientation", "portrait").put("alternate_link", "https://kf.example/old.html");
        new CustomerServiceOpener().openCustomerService(activity, "https://kf.example/chat.html", config);
        // At the default API level the 54 page opens the given URL and ignores alternate_link;
        // navigation 1 lands in KEY_NAVIGATION.
        Bundle args = args(next(CustomerServiceFragment54.class));
        assertEquals("https://kf.example/chat.html", args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals(1, args.getInt("HtmlFragment.KEY_NAVIGATION"));

        // sdkInt is what this rule reads for the API level; 22 is below 23, and the finally block
        // restores the real level for later tests.
        DeviceUtils.sdkInt = Build.VERSION_CODES.LOLLIPOP_MR1;
        try {
            new CustomerServiceOpener().openCustomerService(activity, "https://kf.example/chat.html", config);
            // Below 23 with an alternate link, that link opens in the plain
            // CustomerServiceFragment.
            assertEquals("https://kf.example/old.html", args(next(CustomerServiceFragment.class)).getString("HtmlFragment.KEY_ENTRY_URL"));

            // An empty alternate_link counts as none, so the 54 page opens even below 23; put
            // returns the same config object.
            new CustomerServiceOpener().openCustomerService(activity, "https://kf.example/chat.html", config.put("alternate_link", ""));
            assertEquals("https://kf.example/chat.html", args(next(CustomerServiceFragment54.class)).getString("HtmlFragment.KEY_ENTRY_URL"));
        } finally {
            DeviceUtils.sdkInt = Build.VERSION.SDK_INT;
        }
    }

    @Test
    public void gameBoxRoutesCarryToolIdAndFallBackToTheirWebPage() {
        // Tool id and title ride as &-separated markers after the tool's URL.
        String tool = "jump-to-game-box-tool:https://h.example/tool.html&game-box-tool-id=12&game-box-tool-title=计算器";
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        // With a package of that name installed, the router starts the app directly instead of a
        // web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        JumpRouter.handleJumpUrl(activity, null, tool);
        Intent intent = started();
        assertEquals("com.m4399.gamecenter", intent.getPackage());
        assertEquals(12, intent.getIntExtra("tool_id", 0));
        assertEquals("计算器", intent.getStringExtra("title"));

        JumpRouter.handleJumpUrl(activity, null, "jump-to-game-box-tool:https://h.example/tool.html&game-box-tool-title=计算器");
        // Without game-box-tool-id the intent carries -1.
        assertEquals(-1, started().getIntExtra("tool_id", 0));
        // The post id after the colon becomes post_id 77, with page "post_detail".
        JumpRouter.handleJumpUrl(activity, null, "jump-to-post-detail:77");
        intent = started();
        assertEquals("post_detail", intent.getStringExtra("page"));
        assertEquals(77, intent.getIntExtra("post_id", 0));

        // Without the app: the tool's web page, or a toast for a page that has none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.m4399.gamecenter");
        // With the app gone, the tool opens its own URL in a TransparentFragment, markers stripped
        // and the title kept.
        JumpRouter.handleJumpUrl(activity, null, tool);
        Bundle args = args(next(TransparentFragment.class));
        assertEquals("https://h.example/tool.html", args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("计算器", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        // jump-to-gift has no web fallback: nothing starts and a toast asks for the app.
        JumpRouter.handleJumpUrl(activity, null, "jump-to-gift");
        assertNull(started());
        assertEquals("请先安装游戏盒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authPageTakesOrientationMarkerAndTitle() {
        // The orientation marker and the title parameter are both cut from the loaded URL.
        JumpRouter.handleJumpUrl(activity, null, "jump-to-auth-H5:https://h.example/auth.html?x=1"
                + "&bindIdCardFragmentOrientation=landscape&jump-to-auth-H5-title=实名认证");
        Intent intent = next(BindIdCardFragment.class);
        assertEquals("https://h.example/auth.html?x=1", args(intent).getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("实名认证", args(intent).getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, show(intent).getRequestedOrientation());

        // No marker: the game's orientation; a tap outside the corner window closes it.
        JumpRouter.handleJumpUrl(activity, null, "jump-to-auth-H5:https://h.example/auth.html");
        Activity page = show(next(BindIdCardFragment.class));
        // Without the marker the page takes the game's orientation, sensor portrait here.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.getRequestedOrientation());
        // A click on the parent layout finishes the page once the looper runs.
        page.findViewById(ResUtils.getViewId("m4399_ope_id_rl_parent")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void reportDialogShowsServiceOnlyWithCustomerConfig() throws Exception {
        // Shown before any user is held, this dialog never shows the service icon.
        ReportViolationDialog plain = new ReportViolationDialog(activity, "举报");
        plain.show();
        // A login restored the way init does, so the second dialog's request carries a state.
        UserModel user = restoreLogin("reporter");
        ReportViolationDialog dialog = new ReportViolationDialog(activity, "举报");
        dialog.show();
        final View service = dialog.findViewById(ResUtils.getViewId("m4399_ope_id_iv_service"));
        // The icon turns visible only when the dialog's request is answered with a customer
        // config.
        await(() -> service.getVisibility() == View.VISIBLE);
        settle(); // the plain dialog's answer too
        assertEquals(View.GONE, plain.findViewById(ResUtils.getViewId("m4399_ope_id_iv_service")).getVisibility());

        // arg() is the JSON the dialog sends: it carries the game key given at init and the user's
        // state.
        JSONObject arg = new JSONObject(dialog.arg());
        assertEquals("test-game-key", arg.getString("game_key"));
        assertEquals(user.state, arg.getString("state"));

        // The click opens the configured customer URL in the 54 fragment with its title.
        service.performClick();
        Bundle args = args(next(CustomerServiceFragment54.class));
        assertEquals("https://m.service.example/customer.html", args.getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("在线客服", args.getString("AbsFragment.KEY_FRAGMENT_TITLE"));
    }

    @Test
    public void customPageOpensInTheChosenOrientation() {
        // The last argument names the query parameter holding the orientation, which is cut:
        // p?a=1&o=landscape becomes p?a=1.
        OrientationLauncher.openFromUrl(activity, "活动页", "https://h.example/p?a=1&o=landscape", "o");
        Intent intent = next(OrientationLauncher.class);
        assertEquals("https://h.example/p?a=1", args(intent).getString("HtmlFragment.KEY_ENTRY_URL"));
        assertEquals("活动页", args(intent).getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, show(intent).getRequestedOrientation());

        // "follow_game" takes the game's orientation, sensor portrait here.
        OrientationLauncher.openWithMode(activity, "活动页", "https://h.example/p", "follow_game");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, show(next(OrientationLauncher.class)).getRequestedOrientation());

        // The provider refuses what is not a web page: nothing opens.
        OrientationLauncher.openWithMode(activity, "活动页", "javascript:alert(1)", "horizontal");
        // Nothing was started for the non-web URL.
        assertNull(started());
    }

    /** A logged-in user as an earlier run left it: saved, then restored as OperateCore.init does. */
    private static UserModel restoreLogin(String name) {
        // Unlike loginAs, the user reaches SdkContext only through Persistence.save and
        // restoreUser.
        State.Account account = api.state.createAccount(name);
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.state = api.state.exchange(api.state.issueCode(account));
        Persistence.save(user);
        SdkContext.getInstance().restoreUser();
        return user;
    }

    private static Intent started() {
        // Consumes the next intent started anywhere in the application; null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next page the SDK started, checked to show the fragment class. */
    private static Intent next(Class<?> fragment) {
        Intent intent = started();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment.getName(), intent.getStringExtra("HostActivity.KEY_FRAGMENT_CLASS"));
        return intent;
    }

    private static Bundle args(Intent intent) {
        // The fragment's arguments travel as one bundle under HostActivity.KEY_FRAGMENT_ARGS.
        return intent.getBundleExtra("HostActivity.KEY_FRAGMENT_ARGS");
    }

    private static Activity show(Intent intent) {
        // Builds a fresh OperateActivity from the intent through setup, so its views and requested
        // orientation can be read.
        return Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
    }
}
