/*
 * Customer service page that, after the parent's setup, sets the activity's orientation from the
 * static CustomerServiceOpener.orientation value.
 */
package cn.m4399.operate.extension.ics;

import android.content.pm.ActivityInfo;

import cn.m4399.operate.component.CustomerServiceOpener;

/**
 * The standard (54kf) customer service page. It shows in the orientation its config asks for
 * ("landscape" or "portrait"); any other value keeps the activity's orientation.
 */
public class CustomerServiceFragment54 extends CustomerServiceFragment {

    @Override
    protected void setupViews() {
        super.setupViews();

        // Calling equals on the literal means a null orientation simply matches neither branch.
        if ("landscape".equals(CustomerServiceOpener.orientation)) {
            // The SENSOR variants let the sensor choose either landscape, or either portrait,
            // direction.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("portrait".equals(CustomerServiceOpener.orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
