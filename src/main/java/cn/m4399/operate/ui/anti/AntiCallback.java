/*
 * Wraps a check callback so it can be disconnected. After cancel, onResult forwards nothing, and
 * cancel cannot be undone.
 */
package cn.m4399.operate.ui.anti;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * A session check in flight. Once cancelled (the session ended: logout, reset) its reply is
 * dropped, so a late reply cannot start a timer or report a login.
 */
class AntiCallback implements ResultCallback<AntiResult> {
    private ResultCallback<AntiResult> callback;

    AntiCallback(ResultCallback<AntiResult> callback) {
        this.callback = callback;
    }

    void cancel() {
        callback = null;
    }

    @Override
    public void onResult(Result<AntiResult> result) {
        // A null callback means the check was cancelled, so the reply is swallowed here.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
