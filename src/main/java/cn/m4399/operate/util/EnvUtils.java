/*
 * Checks on the running environment: activity liveness, installed packages, intent resolution and
 * network state, all through the application context from SdkConfig. Package checks go through
 * PackageUtils.getAppInfo, which logs and returns null for an absent package, so they give false
 * rather than throwing.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EnvUtils {
    public static boolean isActive(Activity context) {
        // Accepts null. isActivityAlive takes any Context instead and is false for non-activities
        // such as the application context.
        return context != null && !context.isFinishing();
    }

    public static boolean isActivityAlive(Context context) {
        return (context instanceof Activity) && !((Activity) context).isFinishing();
    }

    public static boolean canResolve(Intent intent) {
        // resolveActivity returns null when no installed activity handles the intent, so callers
        // can test an intent before starting it.
        return intent.resolveActivity(SdkConfig.getContext().getPackageManager()) != null;
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled("com.m4399.gamecenter");
    }

    public static boolean isPackageInstalled(String packageName) {
        return PackageUtils.getAppInfo(packageName) != null;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                ((ConnectivityManager) SdkConfig.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE));
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; isAvailable means a
        // connection is possible, not that one is established.
        return info != null && info.isAvailable();
    }

    public static boolean isQQInstalled() {
        return isPackageInstalled("com.tencent.mobileqq");
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }
}
