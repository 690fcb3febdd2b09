/*
 * Passes connectivity-change broadcasts to a single listener as network type strings, and skips
 * broadcasts whose type equals the last one delivered. The receiver is a static instance
 * registered on the application context. register replaces the listener, and unregister removes
 * the receiver at most once and clears the listener. lastNetwork survives unregister, so a later
 * session compares against the last type seen before it.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.util.NetworkUtils;

public class NetworkChangeMonitor {

    /**
     * Updated only after a delivery. It stays null until the first delivery, so the first
     * broadcast after startup always reaches the listener.
     */
    private static String lastNetwork;
    private static NetworkChangeListener listener;
    private static boolean registered;
    private static final BroadcastReceiver networkReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        if (lastNetwork != null) {
                            if (lastNetwork.equals(NetworkUtils.getNetworkType())) {
                                // 避免广播多次发送
                                return;
                            }
                        }

                        if (listener != null) {
                            // The type is read again after the listener returns. lastNetwork
                            // therefore holds the type current at that moment, which is what the
                            // next broadcast is compared against.
                            listener.onNetworkChanged(NetworkUtils.getNetworkType());

                            lastNetwork = NetworkUtils.getNetworkType();
                        }
                    }
                }
            };

    public interface NetworkChangeListener {

        void onNetworkChanged(String netType);
    }

    public static void register(Context context, NetworkChangeListener cb) {
        listener = cb;

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context is used, so registration does not depend on the caller's
        // lifecycle.
        context.getApplicationContext().registerReceiver(networkReceiver, intentFilter);

        registered = true;
    }

    public static void unregister(Context context) {
        try {
            // The flag stops a second unregisterReceiver call. Any exception from unregistering is
            // swallowed.
            if (registered) {
                context.getApplicationContext().unregisterReceiver(networkReceiver);
                registered = false;
            }
            listener = null;
        } catch (Exception ignored) {
        }
    }
}
