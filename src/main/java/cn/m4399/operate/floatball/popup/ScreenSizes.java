package cn.m4399.operate.floatball.popup;

import android.content.Context;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.OperateCore;

public class ScreenSizes {

    /**
     * Reads the default display's width and height through the window service. The game's
     * orientation decides which side is the width (the longer one in landscape), whichever way the
     * display is turned at the moment.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int width = windowManager.getDefaultDisplay().getWidth();
        final int height = windowManager.getDefaultDisplay().getHeight();
        if (OperateCore.getInstance().getConfig().isLandscape()) {
            return new Pair<>(Math.max(width, height), Math.min(width, height));
        }
        return new Pair<>(Math.min(width, height), Math.max(width, height));
    }

}
