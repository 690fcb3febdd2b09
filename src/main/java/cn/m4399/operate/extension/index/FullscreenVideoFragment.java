/*
 * Shows one video full screen from the URL in the fragment's arguments. parseArguments reads the
 * URL, initContent opens a VideoDialog on it, and onPause and onResume pass the fragment's
 * lifecycle on to that dialog. Closing the dialog also closes the fragment and sends a local
 * broadcast so other listeners can restore their video state.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.m4399.operate.component.VideoDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.BaseFragment;

/**
 * Plays the video passed under "VIDEO_URL" in full screen.
 */
public class FullscreenVideoFragment extends BaseFragment {
    private String videoUrl;
    private VideoDialog videoDialog;
    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean parseArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A bundle without the key still counts as parsed, and the dialog then gets an empty
            // URL.
            videoUrl = bundle.getString("VIDEO_URL", "");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void initContent() {
        final Context context = getContext();
        if (context != null) {
            videoDialog = new VideoDialog(context, videoUrl) {
                @Override
                public void dismiss() {
                    // The dialog goes first, then close() ends the fragment, and only then does
                    // the local broadcast go out.
                    super.dismiss();
                    close();
                    LocalBroadcastManager.getInstance(context).
                            sendBroadcast(
                                    new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
                }
            };
        }
        videoDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoDialog != null) {
            videoDialog.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoDialog != null) {
            videoDialog.resume();
        }
    }


}
