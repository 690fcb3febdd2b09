/*
 * Robolectric tests covering FloatBanner queueing and timing, how portrait and landscape change
 * banner window placement and page immersion, and how NavigationBarHelper.getBottomInset counts
 * the system bar. Time advances on the main looper's fake clock. Banners are read from the shadow
 * window manager, and only TextViews count.
 */
package cn.m4399.operate;

import static cn.m4399.operate.component.NavigationBarHelper.getBottomInset;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.component.FloatBanner;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ReceiverFragment;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.Activities;
import cn.m4399.operate.util.ui.HtmlFragment;

public class BannerAndBarsTest extends SdkTestBase {

    @Test
    public void bannersShowOneAfterAnotherAndLeaveAfterTheirDelay() {
        // The first banner shown takes the window; later ones queue.
        FloatBanner first = banner("first").show(false);
        // Shown like the login greeting: after 1 s, so queued behind "second"
        banner("greeting").showDelayed(1000);
        FloatBanner second = banner("second").show(false);
        // After 1 s the greeting's delay has passed, but first still shows, so the greeting waits
        // behind second.
        idle(1000);
        assertEquals(Arrays.asList("first"), shown());
        first.dismissDelayed(3000);
        // One millisecond short of the 3000 ms delay first is still there; at exactly 3000 it goes
        // and second takes its place.
        idle(2999);
        assertEquals(Arrays.asList("first"), shown());
        idle(1);
        assertEquals(Arrays.asList("second"), shown());
        second.dismiss();
        // dismiss hands over at once, without advancing the clock.
        assertEquals(Arrays.asList("greeting"), shown());
        // A delayed banner taken from the queue leaves by itself after 5 s
        idle(4999);
        assertEquals(Arrays.asList("greeting"), shown());
        idle(1);
        assertEquals(Arrays.asList(), shown());
    }

    @Test
    public void portraitKeepsTheStatusBarLandscapeGoesFullscreen() {
        int margin = activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_margin_left"));
        FloatBanner banner = banner("portrait").show(false);
        LayoutParams params = (LayoutParams) banners().get(0).getLayoutParams();
        // In portrait the banner sits below the status bar; for example, a margin of 10 px and a
        // status bar of 24 px give y = 34.
        assertEquals(margin + StatusBarHelper.getStatusBarHeight(activity), params.y);
        banner.dismiss();
        Activity page = openPage();
        assertFalse(Activities.isImmersive(page));

        // The config stays landscape for the rest of this test.
        OperateCore.getInstance().getConfig().setLandscape(true);
        banner = banner("landscape").show(false);
        params = (LayoutParams) banners().get(0).getLayoutParams();
        // Fullscreen landscape drops the status bar offset, leaving only the margin.
        assertEquals(margin, params.y);
        // The banner window may draw into the display cutout.
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        banner.dismiss();
        page = openPage();
        assertTrue(Activities.isImmersive(page));
        // The page's navigation bar moves out of the cutout
        StatusBarHelper.applyForActivity(page);
        View nav = page.findViewById(ResUtils.getViewId("m4399_navigation_bar"));
        // The bar's top margin equals the status bar height.
        assertEquals(StatusBarHelper.getStatusBarHeight(page), ((ViewGroup.MarginLayoutParams) nav.getLayoutParams()).topMargin);
    }

    @Test
    public void bottomInsetCountsAVisibleNavigationBar() {
        // System dimension for the bar's height.
        int bar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        Display display = activity.getWindowManager().getDefaultDisplay();
        // In a portrait game the SDK's mode is 0
        StatusBarHelper.adjustActivity(activity);
        // The system draws the bar's background in the game's window while the bar shows
        View background = new View(activity);
        // Tagged with the system id the inset check looks for; hiding it below makes the bar count
        // as absent.
        background.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(background);

        // The app's display is the whole screen: no bar, but an immersive game has it over its screen
        assertEquals(0, getBottomInset(false, activity));
        assertEquals(bar, getBottomInset(true, activity));
        // A bar at the bottom takes from the screen's height
        shadowOf(display).setRealHeight(display.getHeight() + bar);
        assertEquals(bar, getBottomInset(false, activity));
        // In landscape the bar sits at the side
        OperateCore.getInstance().getConfig().setLandscape(true);
        // In landscape a height gap no longer counts; only a width gap does.
        assertEquals(0, getBottomInset(false, activity));
        shadowOf(display).setRealWidth(display.getWidth() + bar);
        assertEquals(bar, getBottomInset(false, activity));
        // Once the SDK's windows follow a landscape game fullscreen, the bar counts as shown
        background.setVisibility(View.GONE);
        // With the background gone the bar is not counted, until adjustActivity runs again in
        // landscape.
        assertEquals(0, getBottomInset(false, activity));
        StatusBarHelper.adjustActivity(activity);
        assertEquals(bar, getBottomInset(false, activity));
        // unless the user hid the bar
        Settings.Global.putInt(activity.getContentResolver(), "navigationbar_is_min", 1);
        assertEquals(0, getBottomInset(true, activity));
    }

    /**
     * The text identifies each banner in shown().
     */
    private FloatBanner banner(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return FloatBanner.create().setView(view);
    }

    /** The banners in the windows, in the order they were added. */
    private List<TextView> banners() {
        // Filters out non-banner views, since the window manager lists every added window view.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v instanceof TextView).map(v -> (TextView) v).toList();
    }

    private List<String> shown() {
        return banners().stream().map(v -> v.getText().toString()).toList();
    }

    private static void idle(long ms) {
        // Advances the fake clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, MILLISECONDS);
    }

    private Activity openPage() {
        // start only records the intent on the activity's shadow; openPage then builds that
        // activity and runs it through setup to get a live page.
        HtmlFragment.newBuilder().fragment(ReceiverFragment.class).url("https://m.service.example/page.html")
                .start(activity, OperateActivity.class);
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
