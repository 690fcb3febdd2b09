package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.account.carrier.ui.Session;
import cn.m4399.operate.account.carrier.ui.SessionInfo;
import cn.m4399.operate.util.ResultCallback;

/**
 * Carries the login config and listener that WoLoginActivity reads in readIntent.
 */
public class WoSession implements Session {
    private final WoState state = new WoState();
    private final SessionInfo info = new SessionInfo("wo", "5.2.2", "unicom");
    private LoginConfig config;
    private ResultCallback<String> listener;

    /**
     * @param config   how the screen looks and behaves
     * @param listener hears the screen's outcome: code 0 with the access code, 80201 (other way)
     *                 or 80200 (back)
     */
    public WoSession(LoginConfig config, ResultCallback<String> listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * The carrier SDK behind the session, which the access code's exchange names.
     */
    public SessionInfo getInfo() {
        return info;
    }

    ResultCallback<String> getLoginListener() {
        return listener;
    }

    LoginConfig getConfig() {
        return config;
    }
}
