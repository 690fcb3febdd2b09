/*
 * Thin static wrapper over one private SharedPreferences file. Every read and write looks the file
 * up again through the SDK context.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.util.SdkConfig;

/**
 * The SDK's own key-value settings, kept in one private SharedPreferences file of the host app.
 */
public class Preferences {
    private static final String FILE_NAME = "operate_prefs";

    private static SharedPreferences prefs() {
        // SdkConfig must already hold a context before any of these methods is called.
        return SdkConfig.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, and reads in this process see the new value at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
