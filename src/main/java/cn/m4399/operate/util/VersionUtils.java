/*
 * Reads the host app's own version code and name from the package manager for PackageUtils'
 * caches. Any failure is logged and returned as null.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class VersionUtils {
    public static Integer readVersionCode() {
        Integer code = null;

        try {
            // The int version code is boxed, so null can mark a failed read.
            code = getPackageInfo().versionCode;
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return code;
    }

    public static String readVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return null;
    }

    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        final Context context = SdkConfig.getContext();
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }
}
