/*
 * Opens a platform custom page inside OperateActivity with a caller-chosen orientation. Each open
 * method sets the static landscape flag and then calls launch. launch asks the platform provider
 * to open the page and, on success, starts this fragment with the identifier as title and the
 * returned address. setupViews then locks the activity to sensor landscape or sensor portrait.
 * Because the flag is static, the last open call decides the orientation of the page it starts.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TransparentFragment;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.ActivityLauncher;

public class OrientationLauncher extends TransparentFragment {

    /**
     * Read in setupViews when the fragment starts, not when the open method runs.
     */
    private static boolean landscape;

    public static void openWithMode(
            Activity activity, String identifier, String url, String mode) {
        // "follow_game" copies the game's configured orientation, and "horizontal" means
        // landscape. Any other mode, including null, gives portrait.
        if ("follow_game".equals(mode)) {
            landscape = OperateCore.getInstance().getConfig().isLandscape();
            launch(activity, identifier, url);
            return;
        }

        landscape = "horizontal".equals(mode);
        launch(activity, identifier, url);
    }

    public static void openFromUrl(
            Activity activity, String identifier, String url, String paramName) {
        // 参数控制是否使用横屏显示
        landscape = url.contains(landscapeParam(paramName));
        // Example with paramName "mode": "p?a=1&mode=landscape" sets landscape and loads "p?a=1".
        // The marker is only found when "&" comes before it, so "p?mode=landscape" stays portrait
        // and keeps its query. replace removes every occurrence.
        url = url.replace(landscapeParam(paramName), "");

        launch(activity, identifier, url);
    }

    private static String landscapeParam(String paramName) {
        return "&" + paramName + "=landscape";
    }

    /**
     * The custom page shows in the orientation its open call chose.
     */
    @Override
    protected void setupViews() {
        super.setupViews();

        // The sensor variants let the device turn within the chosen orientation, for example
        // either landscape side.
        getActivity().setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private static void launch(final Activity activity, final String identifier, String url) {
        OperateCore.getInstance()
                .getPlatformProvider()
                .openCustomPage(
                        activity,
                        identifier,
                        url,
                        new ResultCallback<String>() {
                            @Override
                            public void onResult(Result<String> result) {
                                // The fragment is started only after the platform reports success.
                                // A failure opens nothing further. The page is the address the
                                // platform gave, titled with the identifier.
                                if (result.isSuccess()) {
                                    ActivityLauncher.of(activity, OperateActivity.class)
                                            .fragment(OrientationLauncher.class)
                                            .extra("AbsFragment.KEY_FRAGMENT_TITLE", identifier)
                                            .extra(KEY_ENTRY_URL, result.getData())
                                            .start();
                                }
                            }
                        });
    }
}
