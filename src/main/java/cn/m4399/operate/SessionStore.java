/*
 * Static entry that ends the login session through LoginFlow and then reports success to the
 * callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.util.Result;

/**
 * Ends the login session from outside the account package.
 */
public class SessionStore {

    /**
     * Clears the session the way LoginFlow.clearSession does (server notice, local user, listener),
     * then tells the callback.
     */
    public static void clear(boolean onlyCache, LogoutCallback callback) {
        LoginFlow.clearSession(onlyCache);
        // Success is reported without checking clearSession's outcome, and callback must not be
        // null.
        callback.onResult(Result.SUCCESS);
    }
}
