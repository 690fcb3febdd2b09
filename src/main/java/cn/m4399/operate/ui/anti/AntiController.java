package cn.m4399.operate.ui.anti;

import cn.m4399.operate.LoginNotifier;
import cn.m4399.operate.account.AccountResults;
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
