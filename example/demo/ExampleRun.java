package demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.Result;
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
        } finally {
            ApiServer.stop();
        }
    }

    private void startup() {
        // Before the player agrees to the privacy terms the SDK sends the basic device body only.
        JSONObject basic = body();
        print("UDID", basic.optString("DEVICE_IDENTIFIER") + " (" + basic.optString("DEVICE_IDENTIFIER").length() + " chars)");
        print("GAME_KEY", basic.optString("GAME_KEY"));
        print("request body before consent", basic);
        Preferences.putBoolean("key_need_agree", false);
        JSONObject full = body();
        print("request body after consent", full);
        StringBuilder added = new StringBuilder();
        for (Iterator<String> keys = full.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!basic.has(key)) {
                added.append(key).append(' ');
            }
        }
        print("keys only after consent", added.toString().trim());
        // Later steps start from a player who has not agreed yet.
        Preferences.putBoolean("key_need_agree", true);

        AtomicReference<Result<NoticeData>> reply = new AtomicReference<>();
        new ConfigRequester().requestData(reply::set);
        await(() -> reply.get() != null);
        print("config (latest message)", reply.get() + " " + (reply.get().getData() == null ? "" : reply.get().getData().getJson()));
        print("stand-in got", api.lastRequest("conf.html"));
    }

    private static JSONObject body() {
        try {
            return new JSONObject(SdkContext.getInstance().getUserRequestBody());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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
