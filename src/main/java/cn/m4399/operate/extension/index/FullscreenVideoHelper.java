/*
 * Shows a web page's fullscreen video view in a separate OperateActivity. open stores the
 * controller, view and callback in the static videoParams and starts the activity with
 * VideoFullscreenFragment, which records itself in fullscreenFragment as it is constructed. The
 * fragment's ContainerDialog holds the stored view. Both back and a close request report SUCCESS
 * through the stored callback and do not close anything themselves. onDestroy unbinds the
 * controller and clears both statics, which lets a later open start again. close forwards to the
 * live fragment.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.component.ContainerDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.ActivityLauncher;
import cn.m4399.operate.util.ui.BaseFragment;

public class FullscreenVideoHelper {

    @SuppressLint("StaticFieldLeak")
    private static VideoParams videoParams;

    @SuppressLint("StaticFieldLeak")
    private static VideoFullscreenFragment fullscreenFragment;

    /**
     * Everything one fullscreen session needs, kept in a static so the fragment can find it after
     * the activity starts.
     */
    private static class VideoParams {

        final VideoController controller;
        final View view;
        final ResultCallback<Void> callback;

        public VideoParams(VideoController controller, View view, ResultCallback<Void> callback) {
            this.controller = controller;
            this.view = view;
            this.callback = callback;
        }
    }

    public static class VideoFullscreenFragment extends BaseFragment {

        private ContainerDialog videoDialog;

        public VideoFullscreenFragment() {
            // Once this runs, open ignores further calls until onDestroy clears the field. A
            // second open before the activity has built the fragment is not blocked by this check.
            fullscreenFragment = this;
        }

        @Override
        protected int getLayoutId() {
            return ResUtils.getLayoutId("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        protected void initContent() {
            showVideo();
        }

        @Override
        public void close() {
            // The video window is dismissed before BaseFragment closes. Nulling the field makes a
            // repeated close skip this step.
            if (videoDialog != null) {
                videoDialog.dismiss();
                videoDialog = null;
            }
            super.close();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (videoParams != null) {
                // Bound with this fragment's activity. onDestroy unbinds with the same activity.
                videoParams.controller.bind(getActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (videoParams != null) {
                videoParams.controller.unbind(getActivity());
            }
            // Both statics are cleared even when videoParams was already null, so the next open
            // always passes its guard.
            videoParams = null;
            fullscreenFragment = null;
        }

        @Override
        public boolean onBackPressed() {
            // Back does not close the page. It only reports SUCCESS, and the page's owner decides
            // what follows. Returning true consumes the key.
            if (videoParams != null) {
                videoParams.callback.onResult(Result.SUCCESS);
            }
            return true;
        }

        public void showVideo() {
            videoDialog =
                    new ContainerDialog(getActivity()) {
                        @Override
                        protected void onCreateContent(FrameLayout panel) {
                            if (videoParams != null) {
                                // The stored view is added when the dialog builds its content. If
                                // videoParams was cleared first, the panel stays empty.
                                panel.addView(videoParams.view);
                            }
                        }

                        @Override
                        protected void onCloseRequested() {
                            if (videoParams != null) {
                                // A close request is handled like back: it reports SUCCESS and
                                // leaves closing to the callback's owner.
                                videoParams.callback.onResult(Result.SUCCESS);
                            }
                        }
                    };
            videoDialog.show();
        }
    }

    public static void open(
            Activity activity,
            VideoController controller,
            View view,
            ResultCallback<Void> callback) {
        // A session already in progress makes this call do nothing, and the new controller, view
        // and callback are dropped.
        if (fullscreenFragment == null) {
            videoParams = new VideoParams(controller, view, callback);
            ActivityLauncher.of(activity, OperateActivity.class)
                    .fragment(VideoFullscreenFragment.class)
                    .start();
        }
    }

    public static void close() {
        if (fullscreenFragment != null) {
            fullscreenFragment.close();
        }
    }
}
