/*
 * A ResultCallback for the session-clearing step that only logs the result at debug level. Callers
 * that need to act on the logout pass their own callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Told when SessionStore has cleared the session. The default only logs it, for callers that need
 * nothing more than the logout itself.
 */
public class LogoutCallback implements ResultCallback<Void> {

    @Override
    public void onResult(Result<Void> result) {
        Logger.debugFormat("Session cleared: %s", result);
    }
}
