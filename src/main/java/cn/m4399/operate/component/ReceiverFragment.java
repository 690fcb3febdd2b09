/*
 * Web page fragment that closes itself when the close broadcast built by UserCenterHtmlUtils
 * arrives, and that applies StatusBarHelper handling. onInitialized sets fullscreen from
 * isFullscreen, adjusts the activity and registers the receiver on the host. onDestroy unregisters
 * the receiver and always turns fullscreen off. The layout is reapplied when the view is created
 * and when the display changes.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.extension.index.UserCenterHtmlUtils;
import cn.m4399.operate.util.ui.HtmlFragment;

public class ReceiverFragment extends HtmlFragment {

    /**
     * Set on registration and cleared after unregistering, so onDestroy unregisters it at most
     * once.
     */
    private BroadcastReceiver receiver;

    private void registerDismissReceiver(final Activity host) {
        host.registerReceiver(receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            // Close this page when the broadcast arrives
                            close();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                },
                UserCenterHtmlUtils.buildCloseFilter());
    }

    /**
     * Subclasses return true to keep the page fullscreen; this default turns it off.
     */
    protected boolean isFullscreen() {
        return false;
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();

        // Immersive
        StatusBarHelper.setFullscreenEnabled(isFullscreen());
        StatusBarHelper.adjustActivity(getActivity());

        if (getActivity() != null) {
            registerDismissReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }

        // Disable immersive mode.
        StatusBarHelper.setFullscreenEnabled(false);

        super.onDestroy();
    }

    @Override
    public void onDisplayChanged(int orientation) {
        super.onDisplayChanged(orientation);

        StatusBarHelper.adjustActivity(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarHelper.applyForActivity(getActivity());
    }
}
