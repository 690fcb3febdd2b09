/*
 * Web page fragment that applies StatusBarHelper handling to its host activity when the view is
 * created and when the display changes. Both steps depend on shouldMakeTransparent, which
 * subclasses may override to return false. makeActivityTransparent makes the activity window
 * see-through through hidden Activity methods, and only on Android 8.0 (O).
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.util.ui.HtmlFragment;

import java.lang.reflect.Method;

public class TransparentFragment extends HtmlFragment {

    @Override
    public void onDisplayChanged(int orientation) {
        super.onDisplayChanged(orientation);

        if (shouldMakeTransparent()) {
            StatusBarHelper.adjustActivity(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (shouldMakeTransparent()) {
            StatusBarHelper.applyForActivity(getActivity());
        }
    }

    protected void makeActivityTransparent(Activity activity) {
        // Only API 26 runs the conversion; every other level returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        // Converts the activity window to translucent through hidden Activity methods
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            // getActivityOptions supplies the activity's options, which are passed back to
            // convertToTranslucent.
            Method method = Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);
            Object options = method.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The nested listener class is found by its simple name; if none matches, the type
            // stays null.
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertMethod = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertMethod.setAccessible(true);
            // The null listener means no callback when the conversion finishes.
            convertMethod.invoke(activity, null, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Returning false skips both StatusBarHelper calls above.
     */
    protected boolean shouldMakeTransparent() {
        return true;
    }
}
