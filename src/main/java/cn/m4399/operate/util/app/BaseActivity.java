/*
 * Gives subclasses a shared onCreate that requests a window without title before any content
 * exists.
 */
package cn.m4399.operate.util.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Base of the SDK's activities: a window without title, whatever theme the manifest gives.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and any setContentView, or the request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
