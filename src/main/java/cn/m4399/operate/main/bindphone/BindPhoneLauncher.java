/*
 * Checks connectivity and answers the callback synchronously on the caller's thread with a code
 * and a message.
 */
package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.SimpleCallback;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;

/**
 * Gets the phone-binding page ready to open.
 */
public class BindPhoneLauncher {

    /**
     * The page is a web page: it is ready (code 0) when the network is available, otherwise 184
     * with the no-connection message, the code the network layer gives a missing connection.
     */
    public static void prepare(SimpleCallback callback) {
        if (EnvUtils.isNetworkAvailable()) {
            // Success carries an empty message; exactly one of the two branches calls the
            // callback.
            callback.onComplete(0, "");
        } else {
            callback.onComplete(184, ResUtils.getStringValue(ResUtils.getStringId("m4399_network_error_no_connection")));
        }
    }
}
