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

    ResultCallback<String> getLoginListener() {
        return listener;
    }

    LoginConfig getConfig() {
        return config;
    }
}
