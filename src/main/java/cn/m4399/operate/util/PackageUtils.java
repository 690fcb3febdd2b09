/*
 * Answers package-manager questions about installed apps, caches version data, starts APK installs
 * and can end the app. Lookups for a missing package log the error and return null, "" or -1
 * instead of throwing. The three caches are volatile and filled lazily under the class lock with
 * double-checked reads. The app's own version data comes from VersionUtils.
 */
package cn.m4399.operate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * The util for PackageManager.
 */
public class PackageUtils {
    private static final Duration DEFAULT_TIMEOUT = new Duration(1000 * 1);
    private static volatile String cachedGameCenterVersionName;
    private static volatile Long cachedAppVersionCode;
    private static volatile String cachedAppVersionName;

    public static ApplicationInfo getAppInfo(String packageName) {
        ApplicationInfo app = null;
        try {
            PackageManager pm = SdkConfig.getContext().getPackageManager();
            // Flags 0 ask only for the basic application info; a missing package is logged and
            // null is returned.
            app = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorFormat("Package '%s' not found, %s", packageName, e.getMessage());
        }

        return app;
    }

    public static void killApp(Activity app) {
        // Finishes the activity only if it is still live, then kills the app's own process.
        // killProcess on its own pid normally does not return.
        if (EnvUtils.isActive(app)) {
            app.finish();
        }

        try {
            // kill current process
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Always queries the package manager and overwrites the cache, so calling this refreshes the
     * cached name. A missing package stores "", which getCachedGameCenterVersionName then keeps
     * without asking again.
     */
    public static String getGameCenterVersionName() {
        PackageInfo info = getPackageInfo("com.m4399.gamecenter");
        String version = "";
        if (info != null) {
            version = info.versionName;
        }

        synchronized (PackageUtils.class) {
            cachedGameCenterVersionName = version;
            return version;
        }
    }

    public static boolean installApk(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        Context context = SdkConfig.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String hostName = context.getApplicationInfo().packageName;
                String authority = hostName + "." + SdkConfig.getOptions().authority +
                        ".FileProvider";
                Logger.logFormatError("Target apk path: %s, hostName: %s, authority: %s",
                        path, hostName, authority
                );

                uri = FileProvider.getUriForFile(context, authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Logger.logFormatError("Target apk path: %s, apk exists? %s",
                        path, file.exists()
                );

                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.errorFormat(
                    "Install apk failed: %s, " +
                            "app package: %s, " +
                            "app targetSdkVersion: %s, " +
                            "system version: %s",
                    e.getMessage(),
                    path,
                    context.getApplicationInfo().targetSdkVersion,
                    Build.VERSION.SDK_INT
            );
            return false;
        }
    }

    /**
     * Returns -1 for a missing package, which is below any real version code.
     */
    public static long getGameCenterVersionCode() {
        // Not exists or exceptional.
        PackageInfo info = getPackageInfo("com.m4399.gamecenter");
        if (info == null) {
            return -1;
        }
        return info.versionCode;
    }

    public static boolean isInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    public static PackageInfo getPackageInfo(String packageName) {
        try {
            PackageManager pm = SdkConfig.getContext().getPackageManager();
            return pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorFormat("Package '%s' not found, %s", packageName, e.getMessage());
            return null;
        }
    }

    public static String getCachedGameCenterVersionName() {
        if (cachedGameCenterVersionName == null) {
            // synchronized is re-entrant, so getGameCenterVersionName can take the same class lock
            // again inside this block.
            synchronized (PackageUtils.class) {
                if (cachedGameCenterVersionName == null) {
                    getGameCenterVersionName();
                }
            }
        }

        return cachedGameCenterVersionName;
    }

    public static long getCachedAppVersionCode() {
        if (cachedAppVersionCode == null) {
            synchronized (PackageUtils.class) {
                if (cachedAppVersionCode == null) {
                    Integer code = VersionUtils.readVersionCode();
                    // A failed read leaves the cache null, so the next call reads again; meanwhile
                    // the caller gets -1.
                    if (code != null) {
                        cachedAppVersionCode = (long) code;
                    }
                }
            }
        }

        return cachedAppVersionCode != null ? cachedAppVersionCode : -1L;
    }

    public static String getCachedAppVersionName() {
        // An empty name counts as unset as well as null, so it is read again on every call; null
        // comes back as "".
        if (TextUtils.isEmpty(cachedAppVersionName)) {
            synchronized (PackageUtils.class) {
                if (TextUtils.isEmpty(cachedAppVersionName)) {
                    cachedAppVersionName = VersionUtils.readVersionName();
                }
            }
        }

        return MiscUtils.nullToEmpty(cachedAppVersionName);
    }
}
