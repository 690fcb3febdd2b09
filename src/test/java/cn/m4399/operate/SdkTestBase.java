/*
 * Gives every test class one running ApiServer and every test a fresh SDK. startApi and stopApi
 * bracket the class. startSdk builds a host activity, initialises OperateCore with a listener that
 * records into listenerCalls, then clears any user; stopSdk logs out and drains the network. Tests
 * wait for asynchronous work through await, which pumps the Robolectric main looper because Volley
 * delivers its answers there, and settle is await on Volley's request set being empty. loginAs
 * skips the UI: api.state issues and exchanges a code, and the user goes straight into SdkContext.
 */
package cn.m4399.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.NetworkConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.android.volley.RequestQueue;
import standin.ApiServer;
import standin.State;

/**
 * Starts the API stand-in for the class and the SDK for each test, on a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static ApiServer api;
    protected Activity activity;
    /** What the game's account listener heard, e.g. "login false 10001" or "logout true". */
    protected final List<String> listenerCalls = new ArrayList<>();

    @BeforeClass
    public static void startApi() {
        api = ApiServer.start();
    }

    @AfterClass
    public static void stopApi() {
        ApiServer.stop();
    }

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener appends in call order, so tests compare listenerCalls.toString() against
        // the whole expected sequence, not single entries.
        OperateCore.getInstance().init(activity, new GameSession("test-game-key"),
                new OperateCore.AccountListener() {
                    @Override
                    public void onLogin(boolean switched, User user) {
                        listenerCalls.add("login " + switched + " " + user.getUid());
                    }

                    @Override
                    public void onLogout(boolean onlyCache) {
                        listenerCalls.add("logout " + onlyCache);
                    }
                });
        // Singletons outlive a test: start each one without a user.
        SdkContext.getInstance().logout();
    }

    /** The float ball and the SDK's windows belong to this test's activity: they close with it. */
    @After
    public void stopSdk() {
        // Logging out before settle means any request the logout sends is drained in the same
        // wait, not left for the next test.
        SdkContext.getInstance().logout();
        settle();
    }

    /**
     * Runs the main looper until every request the SDK sent is answered and handled: an answer
     * left on the looper at the end of a test would be dropped with it.
     */
    protected static void settle() {
        await(() -> {
            // queue.get(null) works because requestQueue is a static field of NetworkConfig;
            // Volley keeps each request in mCurrentRequests from add until it finishes, so an
            // empty set means every answer was handled.
            Field queue = NetworkConfig.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue.get(null));
            // Volley's RequestQueue adds and removes under this same set's lock, so reading
            // isEmpty inside it cannot race a change from its threads.
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /**
     * Logs a new stand-in account in without the login page: the stand-in issues its state and
     * the SDK stores the user as a login does.
     */
    protected static UserModel loginAs(String name) {
        State.Account account = api.state.createAccount(name);
        UserModel user = new UserModel();
        user.uid = account.uid;
        user.name = account.name;
        user.nick = account.nick;
        // exchange turns the just-issued one-time code into a session state, the value a real
        // login stores, so later requests carrying user.state are recognised by the server.
        user.state = api.state.exchange(api.state.issueCode(account));
        SdkContext.getInstance().setUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds (Volley answers on it), or fails. */
    protected static void await(Callable<Boolean> condition) {
        // A 15-second wall-clock budget. fail throws an AssertionError, which is an Error and so
        // passes the catch below unchanged.
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out");
                }
                // Each round advances looper time by 10 ms to run posted and delayed tasks, then
                // sleeps 10 ms of real time so Volley's threads can deliver. The condition is
                // checked first, so one already true costs no round.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition, such as reflection failures in settle, or an
            // interrupted sleep become test failures.
            throw new AssertionError(e);
        }
    }
}
