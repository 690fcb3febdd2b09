/*
 * Tints a shared drawable resource in place with a colour int, and leaves it alone for theme 0 or
 * below API 21.
 */
package cn.m4399.operate.extension.index;

import android.os.Build;

import cn.m4399.operate.util.ResUtils;

/**
 * Colours the user centre's art with the game's theme colour (GameSession.getTheme).
 */
public class ThemeSwitcher {

    /**
     * A drawable loaded without mutate() shares its state with the other loads of the same id, so
     * the tint reaches the views that show it. Theme 0 keeps the art as it is; tinting needs API 21.
     */
    public static void tintDrawable(int drawableId, int theme) {
        if (theme == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The tint stays on the resource's shared state until another call tints it again; nothing
        // here clears it.
        ResUtils.getDrawable(drawableId).setTint(theme);
    }
}
