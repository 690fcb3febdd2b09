/*
 * Holds the SDK's process-wide configuration: the application context and the Options built at
 * init. The context is stored as a side effect of constructing Options, so no context exists until
 * some Options has been created. While no Options is stored, getOptions builds a fresh default
 * Options on each call from the current context, which leaves the context unchanged. Other
 * utilities read both through the static getters.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.FileHelper;
import cn.m4399.operate.support.network.ImageCache;

import java.io.File;

public class SdkConfig {
    static Context appContext;
    private static Options options;

    public static int getVersionCode() {
        return getOptions().versionCode;
    }

    public static View inflateLayout(int resId) {
        // With a null parent the inflated root's layout_ attributes are dropped, so the caller
        // must supply layout params when adding the view.
        return LayoutInflater.from(appContext).inflate(resId, null);
    }

    public static void initLog(String tag, String logLevel) {
        Logger.init(tag, logLevel);
    }

    public static Context getContext() {
        return appContext;
    }

    public static ImageCache getImageLoader() {
        return ImageCache.getInstance();
    }

    /**
     * Without stored options a default set is returned; it keeps the current app context.
     */
    public static Options getOptions() {
        // Each call without stored options builds a new default object, so changes made to it are
        // lost.
        return options == null ? new Options(appContext) : options;
    }

    /**
     * Holds the options built by OperateCore.init.
     */
    public static void setOptions(Options options) {
        SdkConfig.options = options;
    }

    public static class Options {
        public String appId;
        /**
         * Inserted into the FileProvider authority that PackageUtils.installApk builds.
         */
        public String authority = "";
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;

        // The root directory of the sdk's files.
        private String mainDir;
        public String userAgent;
        // Appended to the system User-Agent of every request
        public String userAgentSuffix;
        public boolean uploadCrash = false;
        public boolean ignoreSslError = true;
        public boolean debuggable;
        public boolean enableLog;
        public int versionCode;
        public int enterAnim;
        public int exitAnim;
        public int themeColor;
        public int navColor;
        public int statusColor;

        public Options(Context context) {
            // Sets the shared application context.
            SdkConfig.appContext = context;
        }

        /**
         * Resolves the directory once and then returns the stored path. For example, external
         * files dir ".../files" and sdkName "op" give ".../files/op"; without external storage the
         * internal files dir is used instead. If ensureDir fails, null is returned and the next
         * call tries again.
         */
        public String getMainDir() {
            if (TextUtils.isEmpty(mainDir)) {
                File homeDir = appContext.getExternalFilesDir(null);
                if (homeDir == null) {
                    homeDir = appContext.getFilesDir();
                }

                if (FileHelper.ensureDir(homeDir, sdkName)) {
                    mainDir = homeDir.getAbsolutePath() + File.separator + sdkName;
                }
            }

            return mainDir;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + userAgent + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }
    }
}
