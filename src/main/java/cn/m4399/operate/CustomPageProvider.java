/*
 * Checks whether a custom page can open and reports the outcome through the callback, with the URL
 * as the result data on every path. It never opens the page itself.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * The SDK's platform provider: it opens a custom page (a platform web page) for the game's
 * activity. Success hands back the address to load; OrientationLauncher then shows it.
 */
class CustomPageProvider implements OperateCore.PlatformProvider {

    @Override
    public void openCustomPage(Activity activity, String identifier, String url, ResultCallback<String> callback) {
        if (!EnvUtils.isActive(activity) || TextUtils.isEmpty(url) || !url.matches("(?i)https?://.+")) {
            Logger.errorFormat("Custom page %s cannot open: %s", identifier, url);
            callback.onResult(new Result<String>(Result.FAILED, url));
        } else if (!EnvUtils.isNetworkAvailable()) {
            // The code the network layer gives a missing connection
            callback.onResult(new Result<String>(184, false,
                    ResUtils.getStringValue(ResUtils.getStringId("m4399_network_error_no_connection")), url));
        } else {
            // Only an active activity, a well-formed URL and an available network reach this
            // branch.
            callback.onResult(new Result<String>(Result.SUCCESS, url));
        }
    }
}
