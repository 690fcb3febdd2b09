/*
 * Writes entries to the Android log under one tag, prefixing each with the thread id and the
 * calling class and method. init sets the tag and decides whether debug output is on; the debug
 * methods write nothing until debugEnabled is set. Every method goes through formatMessage. The
 * debug methods pass the text to printLong, which splits long messages, while the others hand it
 * to Log.e or Log.wtf in one piece.
 */
package cn.m4399.operate.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {
    private static boolean debugEnabled;
    private static String tag;
    private static int logLevel;

    /**
     * Formats the pattern with Locale.US, then builds "[thread id] Caller.method: text". Frames 0
     * and 1 are this method and the public Logger method that called it, so the search starts at
     * index 2, the code that logged. For example, a call from Foo.bar on thread 12 gives "[12]
     * Foo.bar: text".
     */
    private static String formatMessage(String pattern, Object... params) {
        // Format the original pattern.
        if (params != null) {
            pattern = String.format(Locale.US, pattern, params);
        }

        String caller = "<unknown>";
        int bias = 2;
        Throwable throwable = new Throwable();
        throwable.fillInStackTrace();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // Find the invoker stack of logging.
        for (int i = bias; i < stackTrace.length; i++) {
            if (!stackTrace[i].getClass().equals(Logger.class)) {
                String logCaller = stackTrace[i].getClassName();
                // A nested class such as "cn.a.Foo$Inner" reduces to "Inner". An anonymous
                // "cn.a.Foo$1" leaves the digits-only "1", which is replaced by "Foo$1", so the
                // caller reads as "Foo$1.onResult".
                String localCaller = logCaller.substring(logCaller.lastIndexOf('.') + 1);
                // Compatible with innerClass/anonymousClass.
                localCaller = localCaller.substring(localCaller.lastIndexOf('$') + 1);

                if (TextUtils.isDigitsOnly(localCaller)) {
                    // For anonymous class, appends its method name(such as, onCreate).
                    localCaller = logCaller.substring(logCaller.lastIndexOf('.') + 1);
                    localCaller = localCaller + "." + stackTrace[i].getMethodName();
                } else {
                    // For a named class, shows its simple name and method.
                    localCaller = localCaller + "." + stackTrace[i].getMethodName();
                }

                caller = localCaller;
                break;
            }
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller,
                pattern);
    }

    /**
     * Passing the message as the argument of "%s" keeps any '%' in it from being parsed as a
     * format directive.
     */
    public static void error(Object message) {
        if (Log.DEBUG >= logLevel)
            Log.e(tag, formatMessage("%s", String.valueOf(message)));
    }

    /**
     * Splits text into 2048-character pieces so logcat's per-entry limit does not cut it. For
     * example, 5000 characters are written as 0–2048, 2048–4096 and 4096–5000; text under 2048
     * characters is written whole.
     */
    private static void printLong(String message) {
        int maxLogSize = 2048;
        int len = message.length();
        if (len < maxLogSize) {
            Log.e(tag, message);
            return;
        }

        for (int i = 0; i < len; ) {
            int end = i + maxLogSize;
            if (len <= end) {
                Log.e(tag, message.substring(i));
                // Adding len always takes i past the end, so the loop stops after the last piece.
                i += len;
            } else {
                Log.e(tag, message.substring(i, end));
                i = end;
            }
        }
    }

    /**
     * The tag is upper-cased first, so the isLoggable lookup and every later write use the same
     * tag. Debug output turns on when that tag is loggable at VERBOSE, or when logLevel is "debug"
     * in any letter case.
     */
    static void init(String tag, String logLevel) {
        Logger.tag = tag.toUpperCase();
        // Enable debug if it was set via android.util.Log.isLoggable()
        debugEnabled = Log.isLoggable(Logger.tag, Log.VERBOSE) ||
                "debug".equalsIgnoreCase(logLevel);
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void logError(Object message) {
        Log.e(tag, formatMessage("%s", String.valueOf(message)));
    }

    public static void logFormat(String message, Object... params) {
        if (Log.DEBUG >= logLevel)
            Log.e(tag, formatMessage(message, params));
    }

    public static void debugObject(Object message) {
        if (debugEnabled) {
            printLong(formatMessage("%s", String.valueOf(message)));
        }
    }

    public static void errorFormat(String message, Object... params) {
        Log.e(tag, formatMessage(message, params));
    }

    public static void logFormatError(String message, Object... params) {
        Log.e(tag, formatMessage(message, params));
    }

    public static void debugFormat(String message, Object... params) {
        if (debugEnabled) {
            printLong(formatMessage(message, params));
        }
    }


    public static void wtfFormat(String message, Object... params) {
        Log.wtf(tag, formatMessage(message, params));
    }
}
