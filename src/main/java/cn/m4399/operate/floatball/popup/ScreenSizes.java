package cn.m4399.operate.floatball.popup;

import android.content.Context;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.OperateCore;

public class ScreenSizes {

    /**
     * Reads the default display's width and height through the window service.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getWidth();
        windowManager.getDefaultDisplay().getHeight();
        OperateCore.getInstance().getConfig();
        throw null;
    }

}
