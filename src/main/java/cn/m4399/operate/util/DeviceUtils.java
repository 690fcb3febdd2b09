/*
 * Exposes the running system's API level and release name, both read from Build when the class
 * first loads.
 */
package cn.m4399.operate.util;

import android.os.Build;

public class DeviceUtils {
    // API level of the running system (not final, so a test can stand in another level)
    public static int sdkInt = Build.VERSION.SDK_INT;
    // System version name, for example "10"
    public static final String version = Build.VERSION.RELEASE;
}
