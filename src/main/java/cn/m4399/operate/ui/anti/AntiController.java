/*
 * Runs the anti-addiction check against the platform. For a session check that passes with a time
 * limit, it schedules a main-thread timer for when the granted play time ends. login resets any
 * old session and calls requestUser; a passed session check stores session and config and calls
 * restart, which posts timeoutTask with the remaining delay. When timeoutTask fires it runs the
 * check again: a pass re-arms the timer through the same path, a 606–609 refusal shows the login
 * error, and other failures are retried on a fixed delay a bounded number of times. listener holds
 * the session check in flight, so reset and destroy can silence it.
 */
package cn.m4399.operate.ui.anti;

import android.app.Activity;

import cn.m4399.operate.LoginNotifier;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Controller of the anti-addiction service. The platform checks the user (anti-check.html): 100
 * or 200 lets the user play, possibly for a limited time; then a timer checks again when that
 * time is up, and a refusal (606 to 609) kicks the user out.
 */
public class AntiController {

    // A timed check that got no verdict is tried again after this delay.
    private static final long RETRY_DELAY = 30 * 1000L;

    // The limited session's timer; null when the user plays without a limit.
    private AntiConfig config;
    // The last passed session check.
    private AntiResult session;
    // The session check in flight.
    private AntiCallback listener;

    /**
     * Every post and removal of timeoutTask goes through this main-looper handler, so the task
     * always runs on the main thread.
     */
    private final MainHandlerHolder mainHandler = new MainHandlerHolder();
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Reset since the timer was set: nothing left to check.
            if (session == null) {
                return;
            }

            // The play time is up: the platform decides whether the user may go on.
            requestUser(SdkContext.getInstance().getUser(), false, true, new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    // retryCount starts at 1 and maxRetry is 5. Failures that are not refusals
                    // therefore repost the task at counts 1, 2, 3 and 4, which gives four retries
                    // 30 s apart before the timer gives up. A pass sets the count back to 1 and
                    // needs no repost here, because requestUser's session path has already
                    // re-armed the timer.
                    int code = result.getCode();
                    Activity activity = SdkContext.getInstance().getActivity();
                    if (AccountResults.isSuccessCode(result)) {
                        retryCount = 1;
                    } else if (code >= 606 && code <= 609 && activity != null) {
                        LoginFlow.showLoginError(activity, code, result.getMessage());
                    } else if (retryCount < maxRetry) {
                        retryCount++;
                        mainHandler.postDelayed(timeoutTask, RETRY_DELAY);
                    }
                }
            });
        }
    };

    private int state = 1;
    private int retryCount = 1;
    private int maxRetry = 5;

    /**
     * The check of a user who logs in. A passed check tells the game side (LoginNotifier); the
     * check's code and message go to the callback either way.
     */
    public void login(final UserModel user, boolean refreshAuthHost, final boolean isSession,
                      final ResultCallback<?> callback) {
        // Only a passing code notifies the game side, but the result itself is always forwarded,
        // so the callback given to login must be non-null.
        ResultCallback wrapped = new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (AccountResults.isSuccessCode(result)) {
                    LoginNotifier.notifyLogin(user.isValid(), user.toUser());
                }

                callback.onResult(result);
            }
        };

        // A login starts a new session: the old one's timer and check are dropped.
        reset();
        requestUser(user, refreshAuthHost, isSession, wrapped);
    }

    /**
     * Checks the user with the platform and hands the reply's code and message on (100 or 200
     * for a user who may play). A passed session check starts the session: its timer runs when
     * the play time is limited.
     */
    public void requestUser(final UserModel user, boolean refreshAuthHost, final boolean isSession,
                            final ResultCallback callback) {
        // Only session checks touch shared state: they clear listener and, on a passing code with
        // data, replace session and config. For example, limited with remaining 1800 gives a
        // config whose delay starts at 1,800,000 ms; an unlimited result sets config to null, so
        // restart only stops the timer. The timer is armed before the caller's callback runs.
        AntiCallback check = new AntiCallback(new ResultCallback<AntiResult>() {
            @Override
            public void onResult(Result<AntiResult> result) {
                if (isSession) {
                    listener = null;
                    if (AccountResults.isSuccessCode(result) && result.getData() != null) {
                        session = result.getData();
                        config = session.limited ? new AntiConfig(session.remaining) : null;
                        restart();
                    }
                }
                // refreshState passes null, so the callback is optional here.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        // Registered so that reset or destroy can cancel it. A non-session check is never
        // registered and always delivers its reply.
        if (isSession) {
            listener = check;
        }

        // The reply is parsed into AntiResult and delivered through check, so a cancelled check's
        // reply goes nowhere.
        HttpRequest.newPost()
                .setUrl("https://api.example/openapiv2/anti-check.html")
                .addParam("device", SdkContext.getInstance().buildRequestBody(user.uid))
                .addParam("state", user.state)
                .sendJson(AntiResult.class, check);
    }

    /**
     * The user's state may have changed (real name, guardian): the check runs again for the held
     * user, and a passed check restarts the session timer.
     */
    public void refreshState() {
        requestUser(SdkContext.getInstance().getUser(), false, true, null);
    }

    /**
     * After a logout: the timer stops, the check in flight is dropped and the session forgotten,
     * so the next login starts afresh.
     */
    public void reset() {
        cancel(true);
        session = null;
        config = null;
        state = 1;
        retryCount = 1;
    }

    /**
     * Stops the timer; with dropCheck, the session check in flight is dropped as well.
     */
    public void cancel(boolean dropCheck) {
        // Removing a task that is not posted does nothing, so cancel may be called at any time.
        mainHandler.remove(timeoutTask);
        if (dropCheck && listener != null) {
            listener.cancel();
            listener = null;
        }
    }

    /**
     * Unlike reset, this keeps session and config, so a later restart can re-arm the timer toward
     * the same deadline.
     */
    public void destroy() {
        Logger.error("anti destroy");

        if (listener != null) {
            // Nobody hears the check in flight any more.
            listener.cancel();
            listener = null;
        }
        cancel(false);
    }

    /**
     * Sets the timer again for the session's remaining play time; without a limit, only stops it.
     */
    public void restart() {
        // delay() is clamped at zero, so a deadline already past fires the task at once. cancel
        // first removes any earlier post, so only one timer is ever pending.
        if (config != null) {
            cancel(false);
            mainHandler.postDelayed(timeoutTask, config.delay());
            return;
        }

        cancel(false);
    }
}
