/*
 * Both values are copied from Build once, when the class first loads, and stay fixed afterwards.
 */
package cn.m4399.operate.util;

import android.os.Build;

/**
 * The device's model and system version, as written into request bodies.
 */
public class DeviceInfo {
    public static final String model = Build.MODEL;
    public static final String modelVersion = Build.VERSION.RELEASE;
}
