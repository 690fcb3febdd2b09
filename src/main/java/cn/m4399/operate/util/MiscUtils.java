/*
 * Small string, date and clipboard helpers. formatDate builds a new SimpleDateFormat in the
 * default locale on every call, so calls share no formatter state.
 */
package cn.m4399.operate.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiscUtils {

    public static String formatDate(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(time));
    }

    public static String nullToEmpty(String str) {
        return str != null ? str : "";
    }

    /**
     * @return True only if all arguments are not empty: null, empty string.
     */
    public static boolean allNotEmpty(CharSequence... args) {
        // For example, allNotEmpty("a", "") is false, allNotEmpty() with no arguments is true
        // because the loop has nothing to reject, and a null array is false.
        if (args == null) return false;
        for (CharSequence arg : args) {
            if (TextUtils.isEmpty(arg)) return false;
        }

        return true;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) SdkConfig.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Without the clipboard service nothing is copied and no error is raised. The clip is
        // given an empty label.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }
}
