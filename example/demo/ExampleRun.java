package demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.FloatBanner;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ui.Activities;
import standin.ApiServer;

/**
 * Runs the example game under Robolectric against the API stand-in and prints what each SDK call
 * returned. Run: mvn -B test -Dtest=ExampleRun (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ApiServer api;
    private GameActivity game;

    @Test
    public void run() {
        api = ApiServer.start();
        try {
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            print("init", "game key " + OperateCore.getInstance().getConfig().getGameKey());
            startup();
            bannersAndBars();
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
     * Two banners at once (the second waits for the first), each gone after its delay; then the
     * navigation bar's bottom inset for the game's activity with and without immersive mode.
     */
    private void bannersAndBars() {
        TextView one = new TextView(game);
        one.setText("banner one");
        TextView two = new TextView(game);
        two.setText("banner two");
        FloatBanner.create().setView(one).show(false).dismissDelayed(3000);
        FloatBanner.create().setView(two).show(false).dismissDelayed(5000);
        for (int second = 0; second <= 6; second += 2) {
            print("banners at " + second + " s", "one " + (one.getParent() != null ? "shown" : "not shown")
                    + ", two " + (two.getParent() != null ? "shown" : "not shown"));
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        }

        print("getBottomInset(not immersive) on Robolectric's screen",
                NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        // A phone with a 48 dp navigation bar at the bottom: the app's display is shorter than the
        // screen, and the system draws the bar's background in the window
        int bar = (int) (48 * game.getResources().getDisplayMetrics().density);
        Display display = game.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealHeight(display.getHeight() + bar);
        View background = new View(game);
        background.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) game.getWindow().getDecorView()).addView(background);
        print("getBottomInset(not immersive) with a bar", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        // Immersive: the game's display is the whole screen and the bar shows over it
        shadowOf(display).setHeight(display.getHeight() + bar);
        game.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        print("getBottomInset(immersive) with a bar", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
        background.setVisibility(View.GONE);
        print("getBottomInset(immersive), bar swiped away", NavigationBarHelper.getBottomInset(Activities.isImmersive(game), game));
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
