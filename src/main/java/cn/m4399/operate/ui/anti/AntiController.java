package cn.m4399.operate.ui.anti;

import cn.m4399.operate.LoginNotifier;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Controller of the anti-addiction service.
 */
public class AntiController {

    private AntiConfig config;
    private AntiResult session;
    private AntiCallback listener;

    private final MainHandlerHolder mainHandler = new MainHandlerHolder();
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            AntiResult current = AntiController.this.session;
            throw null;
        }
    };

    private int state = 1;
    private int retryCount = 1;
    private int maxRetry = 5;

    public void login(final UserModel user, boolean refreshAuthHost, final boolean isSession,
                      final ResultCallback<?> callback) {
        ResultCallback wrapped = new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (AccountResults.isSuccessCode(result)) {
                    LoginNotifier.notifyLogin(user.isValid(), user.toUser());
                }

                callback.onResult(result);
            }
        };

        throw null;
    }

    /**
     * Checks the user with the platform: the user's login state is refreshed (oauth.html,
     * refresh=1) and the reply's code and message are handed on, 100 or 200 for a user who may
     * play.
     */
    public void requestUser(final UserModel user, boolean refreshAuthHost, boolean isSession,
                            final ResultCallback callback) {
        SdkContext.getInstance().loadUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                callback.onResult(result);
            }
        });
    }

    /**
     * The user's state may have changed (real name, guardian): the check runs again for the held
     * user, and a passed check restarts the session timer.
     */
    public void refreshState() {
        requestUser(SdkContext.getInstance().getUser(), false, true, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (AccountResults.isSuccessCode(result)) {
                    restart();
                }
            }
        });
    }

    /**
     * After a logout: the timer stops and the checked session is forgotten, so the next login
     * starts afresh.
     */
    public void reset() {
        cancel(false);
        session = null;
        config = null;
        state = 1;
        retryCount = 1;
    }

    public void cancel(boolean async) {
        throw null;
    }

    public void destroy() {
        Logger.error("anti destroy");

        if (listener != null) {
            throw null;
        }
    }

    public void restart() {
        if (config != null) {
            throw null;
        }

        cancel(false);
    }
}
