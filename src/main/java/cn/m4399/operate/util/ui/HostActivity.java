/*
 * Hosts one BaseFragment per activity: onCreate either adopts the page the fragment manager
 * restored or builds the named class with its argument bundle. It keeps the page in a field that
 * the back key handler asks first. A page that cannot be created finishes the activity at once.
 */
package cn.m4399.operate.util.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.app.BaseActivity;

/**
 * Shows the fragment class named in its Intent (with its arguments) as its whole content and asks
 * it first about the back key. Started by ActivityLauncher.
 */
public class HostActivity extends BaseActivity {

    static final String KEY_FRAGMENT_CLASS = "HostActivity.KEY_FRAGMENT_CLASS";
    static final String KEY_FRAGMENT_ARGS = "HostActivity.KEY_FRAGMENT_ARGS";

    /**
     * Null only when creation failed, and then the activity is already finishing.
     */
    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager has restored the page already
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (current instanceof BaseFragment) {
            fragment = (BaseFragment) current;
            return;
        }

        Intent intent = getIntent();
        String name = intent.getStringExtra(KEY_FRAGMENT_CLASS);
        try {
            // A class that is not a BaseFragment fails the cast, and the catch handles that as
            // well.
            fragment = (BaseFragment) Fragment.instantiate(this, name,
                    intent.getBundleExtra(KEY_FRAGMENT_ARGS));
        } catch (RuntimeException e) {
            // A missing or wrong class leaves nothing to show
            Logger.errorFormat("Cannot show fragment %s: %s", name, e);
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The page answers first; the activity's default back handling runs only when it returns
        // false.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
