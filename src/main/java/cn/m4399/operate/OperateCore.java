package cn.m4399.operate;

import android.app.Activity;

/**
 * The SDK's start: the game calls init once from its Activity with its settings and its account
 * listener. One accessor per thing of the game's configuration.
 */
public class OperateCore {

    public interface AccountListener {
        void onLogin(boolean switched, User user);

        void onLogout(boolean onlyCache);
    }

    public interface RechargeCallback {
        void onFinished(boolean success, int code, String details);
    }

    private static final OperateCore INSTANCE = new OperateCore();
    private GameSession session;
    private AccountListener accountListener;

    private OperateCore() {
    }

    public static OperateCore getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, GameSession session, AccountListener listener) {
        this.session = session;
        this.accountListener = listener;
        // TODO(core): options, request queue, logger, current activity, persisted user.
    }

    /**
     * The game's configuration (game key, orientation, theme, debug); null until init.
     */
    public GameSession getConfig() {
        return session;
    }

    public AccountListener getAccountListener() {
        return accountListener;
    }
}
