/*
 * Classifies a package against a url into one of three levels: not installed, installed, or
 * installed with an activity inside that package that resolves a VIEW intent for the url. query
 * builds a fresh checker each time and only ever raises its status.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.util.EnvUtils;

/**
 * Whether an app is installed and can open a url. The login page asks it for the game box.
 */
public class PackageChecker {
    // 未安装
    private static final int STATUS_NOT_INSTALLED = 0;
    // 已安装，但不能打开该地址
    private static final int STATUS_INSTALLED = 1;
    // 已安装，且能打开该地址
    private static final int STATUS_CAN_OPEN = 2;

    private int status = STATUS_NOT_INSTALLED;

    public static PackageChecker query(String url, String packageName) {
        PackageChecker checker = new PackageChecker();
        if (EnvUtils.isPackageInstalled(packageName)) {
            checker.status = STATUS_INSTALLED;
            // A null or empty url skips the resolve check, so an installed app stops at
            // STATUS_INSTALLED.
            if (!TextUtils.isEmpty(url)) {
                // setPackage limits resolution to this package, so a browser that could open the
                // url does not count.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
                if (EnvUtils.canResolve(intent)) {
                    checker.status = STATUS_CAN_OPEN;
                }
            }
        }
        return checker;
    }

    public int getStatus() {
        return status;
    }
}
