package cn.m4399.operate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class VersionUtils {
    public static Integer readVersionCode() {
        Integer code = null;

        try {
            code = getPackageInfo3().versionCode;
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return code;
    }

    public static String readVersionName() {
        String version = null;

        try {
            return getPackageInfo3().versionName;
        } catch (Exception ex) {
            Logger.logError(ex);
        }

        return version;
    }

    private static PackageInfo getPackageInfo3() throws PackageManager.NameNotFoundException {
        final Context context = SdkConfig.getContext();
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
    }
}
