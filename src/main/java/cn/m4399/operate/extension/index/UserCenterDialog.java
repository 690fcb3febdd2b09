/*
 * A web-based user centre for the current user, hosted in AlWebView. It talks to the page through
 * callJs on "opeApi" functions and receives calls through the "opeNativeApi" interface. initViews
 * loads the page. Each show styles the window, subscribes to SdkContext, registers the close,
 * network, display and local video receivers, and sends pending events such as first open and
 * recharge. dismiss releases those registrations. The loaded flag, set by the interface callback
 * and cleared by showError, decides whether back goes to the page and whether focus and first-open
 * events are sent. Fullscreen video is passed to FullscreenVideoHelper; on return the inline video
 * is muted and then played on WiFi or paused on mobile.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.floatball.popup.PopupPrefs;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.NetworkUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.HtmlDialog;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {

    /**
     * Close receiver from the latest show. It is nulled on dismiss, so a repeated dismiss passes
     * null and unregisters nothing.
     */
    private BroadcastReceiver receiver;
    private DialogWindowUtils.DisplayChangeListener displayListener;
    /**
     * Keeps onFirstOpenWindow to one delivery. show sends it when the page is already loaded, and
     * the interface callback sends it when the page has not been loaded yet.
     */
    private boolean firstOpenSent;
    /**
     * When true, show tells the page that the screen changed.
     */
    private boolean changeScreen;
    /**
     * True once the page's native interface has called back, and false again after showError.
     */
    private boolean loaded;
    /**
     * Captured once at construction and handed to the JS interface. A later user change reaches
     * the page through update instead.
     */
    private String userId;

    private VideoController videoController;
    private UserCenterVideoReceiver videoReceiver;

    /**
     * From KitKat on, the script is evaluated directly. Earlier versions run it as a "javascript:"
     * URL.
     */
    private void runJs(final String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJs(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * Fetches notice config and tells the page to show the message red dot when the notice id is
     * non-empty and not yet marked read in PopupPrefs. A failed request does nothing.
     */
    private void checkRedDot() {
        new ConfigRequester()
                .requestData(
                        new ResultCallback<NoticeData>() {
                            @Override
                            public void onResult(Result<NoticeData> result) {
                                if (!result.isSuccess()) {
                                    return;
                                }
                                NoticeData data = result.getData();
                                JSONObject jsonObject = data.getJson();

                                String id = jsonObject.optString("id");

                                // 消息
                                // An empty id: the user has no message.
                                boolean msgRead = new PopupPrefs().isMsgRead(id);
                                if (!msgRead && !id.isEmpty()) {
                                    webView.callJs("opeApi.onMSGRedDotVisible");
                                }
                            }
                        });
    }

    /**
     * The bounds are read once, when this runs in initViews. In portrait, a finger-down outside
     * 0..dialogRight by 0..dialogHeight cancels the dialog and consumes the touch. With
     * dialogRight 1080, a touch at x = 1100 cancels. Landscape touches, and every event other than
     * finger-down, go on to the WebView.
     */
    private void setupTouch() {
        final int dialogRight = DialogWindowUtils.getVisibleEdge(getWindow(), "right");
        final int dialogHeight = DialogWindowUtils.getVisibleEdge(getWindow(), "height");

        findViewById(ResUtils.getViewId("m4399_native_webview"))
                .setOnTouchListener(
                        new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                    return false;
                                }

                                float x = event.getX();
                                float y = event.getY();
                                if (!OperateCore.getInstance().getConfig().isLandscape()) {
                                    if (x < 0 || x > dialogRight) {
                                        cancel();
                                        return true;
                                    }
                                    if (y < 0 || y > dialogHeight) {
                                        cancel();
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
    }

    private void pauseVideo() {
        runJs("{document.getElementById('thread_video').pause();}");
    }

    private void playVideo() {
        runJs("{document.getElementById('thread_video').play();}");
    }

    /**
     * Mutes the inline video, then pauses it on a mobile network or plays it on WiFi. Other
     * network types leave playback as it is.
     */
    private void restoreVideo() {
        setVideoMuted(true);

        String networkType = NetworkUtils.getNetworkType();
        // 关闭视频时，移动网络下暂停播放，WiFi 下继续播放
        if (NetworkUtils.isMobile(networkType)) {
            pauseVideo();
        } else if (NetworkUtils.isWifi(networkType)) {
            playVideo();
        }
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent in this process through that
     * manager arrive.
     */
    private void registerVideoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoReceiver, filter);
    }

    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoReceiver);
    }

    private void setVideoMuted(boolean muted) {
        runJs(String.format("{document.getElementById('thread_video').muted = %b;}", muted));
    }

    private class UserCenterChromeClient extends AlWebView.ChromeClient {

        /**
         * One-shot flags. Each matching step runs on the first progress callback that meets its
         * condition.
         */
        private boolean needShowOnLoad = true;
        private boolean needRedDotCheck = true;

        public UserCenterChromeClient(AlWebView view) {
            super(view);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The red dot is checked once, on the first callback above 99.
            if (newProgress > 99 && needRedDotCheck) {
                checkRedDot();

                needRedDotCheck = false;
            }
            // The placeholder parent is shown on the first progress callback, whatever its value.
            if (needShowOnLoad) {
                DialogWindowUtils.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                needShowOnLoad = false;
            }
        }

        /**
         * Hands the page's video view to FullscreenVideoHelper. When the fullscreen page reports
         * back or a close request, onCustomViewHidden tells the WebView to leave fullscreen, which
         * leads to onHideCustomView. The video is then unmuted and played.
         */
        @Override
        public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback callback) {
            // 全屏显示视频，打开一个窗口
            FullscreenVideoHelper.open(
                    getOwnerActivity(),
                    videoController,
                    view,
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            callback.onCustomViewHidden();
                        }
                    });

            setVideoMutedJs(false);
            playVideoJs();
        }

        /**
         * Closes the fullscreen page, then mutes the inline video and, by network type, pauses it
         * on mobile or plays it on WiFi. restoreVideo applies that rule, and the let-based scripts
         * below apply it again.
         */
        @Override
        public void onHideCustomView() {
            // 效果与 showCustomView 相反
            FullscreenVideoHelper.close();

            restoreVideo();
            setVideoMutedJs(true);
            String networkType = NetworkUtils.getNetworkType();
            if (NetworkUtils.isMobile(networkType)) {
                pauseVideoJs();
            } else if (NetworkUtils.isWifi(networkType)) {
                playVideoJs();
            }
        }

        private void pauseVideoJs() {
            String js =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.pause();\n"
                            + "}";
            evaluateJs(js);
        }

        private void playVideoJs() {
            String js =
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.play();\n"
                            + "}";
            evaluateJs(js);
        }

        private void setVideoMutedJs(boolean mute) {
            String js =
                    String.format(
                            "{\n" + "    let videoEle = document.getElementById('thread_video');\n"
                                    + "    videoEle.muted = %b;\n" + "}\n",
                            mute);
            evaluateJs(js);
        }

        /**
         * Same version split as runJs, using the dialog's webView.
         */
        private void evaluateJs(final String js) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJs(js, null);
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }

    /**
     * Registered on every show and unregistered on dismiss. Each broadcast re-applies the mute and
     * network rule.
     */
    public class UserCenterVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            restoreVideo();
        }
    }

    /**
     * Blanks the page without closing the dialog.
     */
    public void clearPage() {
        webView.loadUrl("about:blank");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Shows the error container in place of the WebView, closes the secondary window, hides the
     * placeholder and clears loaded, so back now cancels the dialog. Tapping the error view does
     * nothing while the network is unavailable. Otherwise it restores the WebView and reloads the
     * dialog's url.
     */
    @Override
    public void showError(String url, String desc) {
        super.showError(url, desc);

        final View container = findViewById(ResUtils.getViewId("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        DialogWindowUtils.sendViceBroadcast(getOwnerActivity());

        DialogWindowUtils.setPlaceholderVisibility(this, View.GONE);

        setLoaded(false);

        errorView
                .findViewById(ResUtils.getViewId("m4399_webview_error_view_container"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!EnvUtils.isNetworkAvailable()) {
                                    return;
                                }
                                DialogWindowUtils.setPlaceholderVisibility(
                                        UserCenterDialog.this, View.VISIBLE);
                                webView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                                container.setVisibility(View.GONE);
                                webView.reload(UserCenterDialog.this.url);
                            }
                        });
    }

    /**
     * The user centre of the current user, showing the platform's user-centre page at url.
     */
    public UserCenterDialog(Activity activity, String url) {
        super(activity, url, 0, new DialogBuilder().setLayout(ResUtils.getLayoutId("m4399_ope_user_center_dialog")));
        userId = SdkContext.getInstance().getUser().uid;
        videoReceiver = new UserCenterVideoReceiver();
    }

    @Override
    public void dismiss() {
        // The observer and close receiver are released before the window goes. The network
        // monitor, display listener and video receiver are released after it. NetworkChangeMonitor
        // is static, so this clears its listener for every caller.
        SdkContext.getInstance().removeObserver(this);

        DialogWindowUtils.unregisterCloseReceiver(getOwnerActivity(), receiver);
        receiver = null;
        super.dismiss();
        NetworkChangeMonitor.unregister(getOwnerActivity());

        DialogWindowUtils.unregisterDisplayListener(getOwnerActivity(), displayListener);

        unregisterVideoReceiver();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The controller gets the Application and the WebView. onStart attaches and binds it, and
        // onStop undoes this in reverse order.
        videoController = new VideoController(getOwnerActivity().getApplication(), webView);

        webView.initSettings();
        webView.addJavascriptInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        webView,
                        this,
                        userId,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                // The first callback sends onFirstOpenWindow only if the page was
                                // not yet loaded. Every callback sets loaded to true.
                                if (!firstOpenSent) {
                                    if (!isLoaded()) {
                                        webView.callJs("opeApi.onFirstOpenWindow");
                                        firstOpenSent = true;
                                    }
                                }
                                setLoaded(true);
                            }
                        }),
                "opeNativeApi");

        webView.setWebChromeClient(new UserCenterChromeClient(webView));

        webView.loadContent();

        // Must run after the window exists, because it measures the dialog window through
        // getVisibleEdge.
        setupTouch();

        setClickListener(ResUtils.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate, so the window and its decor already exist.
        DialogWindowUtils.applyWindowStyle(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        // Intentionally left empty.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once loaded, back is passed to the page's own handler. Before that, it cancels the
        // dialog. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLoaded()) {
                webView.callJs("opeApi.onBackPressed");
            } else {
                cancel();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        videoController.attach();
        videoController.bind(getOwnerActivity());

        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        videoController.unbind(getOwnerActivity());
        videoController.detach();

        webView.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        SdkContext.getInstance().notifyFocusChanged();

        // When the activity's decor is not shown but the dialog gains focus, the page is told to
        // pause (true). Otherwise it receives hasFocus. Either message is sent only while showing
        // and loaded.
        if (!getOwnerActivity().getWindow().getDecorView().isShown() && hasFocus) {
            if (isShowing() && isLoaded()) {
                webView.callJs("opeApi.onChangePauseFlag", true);
            }
        } else if (isShowing() && isLoaded()) {
            webView.callJs("opeApi.onChangePauseFlag", hasFocus);
        }
    }

    @Override
    public void show() {
        super.show();
        // Marks the cached size stale, so the next getVisibleEdge call re-measures.
        DialogWindowUtils.setLayoutDirty(true);

        if (changeScreen) {
            webView.callJs("opeApi.onChangeScreen");
        }

        DialogWindowUtils.setupDialogViews(this);

        SdkContext.getInstance().addObserver(this);

        receiver = DialogWindowUtils.registerCloseReceiver(getOwnerActivity(), this, "userCenter");

        // The monitor holds one listener, so this replaces any listener registered elsewhere.
        NetworkChangeMonitor.register(
                getOwnerActivity(),
                new NetworkChangeMonitor.NetworkChangeListener() {
                    @Override
                    public void onNetworkChanged(String netType) {
                        if (webView != null) {
                            webView.callJs("opeApi.networkChange", netType);
                        }
                    }
                });

        DialogWindowUtils.applyNotch(getWindow());

        // Covers a page that loaded before the dialog was shown.
        if (!firstOpenSent) {
            if (isLoaded()) {
                webView.callJs("opeApi.onFirstOpenWindow");
                firstOpenSent = true;
            }
        }

        // The listener is stored so dismiss() can remove it. Below API 17 it stays null, which
        // unregisterDisplayListener ignores.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 注意，如果 target API < 17 的话，不检查 VERSION 可能会导致 NoClassDefFound Error.
            DialogWindowUtils.registerDisplayListener(
                    getOwnerActivity(),
                    displayListener =
                            new DialogWindowUtils.DisplayChangeListener() {
                                @Override
                                public void onDisplayChanged(int displayId) {
                                    super.onDisplayChanged(displayId);

                                    // Ignores display changes while the owner activity is not
                                    // active.
                                    if (EnvUtils.isActive(getOwnerActivity())) {
                                        DialogWindowUtils.applyNotch(getWindow());
                                    }
                                }
                            });
        }

        // 检查是否有新的充值成功
        if (RechargeManager.getInstance().isRechargeSucceeded()) {
            webView.callJs("opeApi.onRecharge");

            RechargeManager.getInstance().setRechargeSucceeded(false);
        }

        registerVideoReceiver();
    }

    @Override
    public void update(Observable observable, Object o) {
        // When the user changes, the page refreshes its user data and the secondary window is
        // closed.
        if (o instanceof UserModel) {
            if (webView != null) {
                webView.callJs("opeApi.onUserRefresh");
            }

            DialogWindowUtils.sendViceBroadcast(getOwnerActivity());
        }
    }
}
