/*
 * Holds the SDK's per-run state in one instance: the game's session and listener set by init, the
 * application whose activity callbacks it registers, and a fixed platform provider. init must run
 * before the other calls, because SdkConfig's options, logging and networking are set up there;
 * getConfig returns null until then. login, logout and recharge hand off to LoginFlow and
 * RechargeManager. The game hears a login's result through LoginCallback and lasting account
 * changes through AccountListener. stop removes the activity tracking, and a later init adds it
 * again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.floatball.popup.PopupManager;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkConfig;
import cn.m4399.operate.support.network.RequestHeaders;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.SdkConfig;

/**
 * The SDK's start: the game calls init once from its Activity with its settings and its account
 * listener.
 */
public class OperateCore {

    /**
     * The game's long-lived listener, kept from init. The SDK decides the flag values;
     * LoginNotifier, for example, always passes switched as false.
     */
    public interface AccountListener {
        void onLogin(boolean switched, User user);

        void onLogout(boolean onlyCache);
    }

    public interface RechargeCallback {
        void onFinished(boolean success, int code, String details);
    }

    /**
     * The end of a login the game started: code 16 with the user on success, otherwise the
     * failure's code and message (24: the agreement was refused) and an empty user.
     */
    public interface LoginCallback {
        void onFinished(boolean success, int code, String message, User user);
    }

    /**
     * Opens the platform's custom pages (OrientationLauncher).
     */
    public interface PlatformProvider {
        void openCustomPage(Activity activity, String identifier, String url, ResultCallback<String> callback);
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final OperateCore INSTANCE = new OperateCore();
    private GameSession session;
    private AccountListener accountListener;
    private Application application;
    /**
     * One provider for the whole run. It only checks whether a page can open and never opens one
     * itself.
     */
    private final PlatformProvider platformProvider = new CustomPageProvider();
    // Keeps SdkContext's current activity on the activity that resumed last.
    private final Application.ActivityLifecycleCallbacks activityTracker = new ActivityTracker();

    private OperateCore() {
    }

    public static OperateCore getInstance() {
        return INSTANCE;
    }

    /**
     * Order matters: the options (app context) come first, since logging, resources, preferences
     * and the request queue all read the context through SdkConfig.
     */
    public void init(Activity activity, GameSession session, AccountListener listener) {
        this.session = session;
        this.accountListener = listener;

        // Built from the application context, not the activity, so the options do not hold on to
        // this activity.
        SdkConfig.Options options = new SdkConfig.Options(activity.getApplicationContext());
        SdkConfig.setOptions(options);
        // SdkContext builds its subsystems when first touched, so only now that the context is set.
        options.sdkName = SdkContext.SDK_NAME;
        options.userAgentSuffix = SdkContext.SDK_NAME + "/" + SdkContext.getSdkVersion();
        options.userAgent = RequestHeaders.userAgent();
        // Debug sessions log at debug level, all others at info.
        SdkConfig.initLog(SdkContext.SDK_NAME, session.isDebug() ? "debug" : "info");

        NetworkConfig.init(activity.getApplicationContext());

        // Sets the current activity now, so SDK calls made before the next resume already have an
        // activity to use.
        SdkContext.getInstance().setActivity(activity);
        application = activity.getApplication();
        // Unregistering first means a repeated init registers the tracker once, not twice.
        application.unregisterActivityLifecycleCallbacks(activityTracker);
        application.registerActivityLifecycleCallbacks(activityTracker);

        // A user who logged in during an earlier run is known again, without a new login.
        SdkContext.getInstance().restoreUser();
        // The recharge session follows the user from here on (per-user account and coupons).
        RechargeManager.getInstance().followUser();
    }

    /**
     * Starts a payment of amount (yuan) for the logged-in user; callback hears how it ended
     * (code: PayStatus, 1 when the user closed the payment screen).
     */
    public void recharge(Activity activity, int amount, String subject, RechargeCallback callback) {
        RechargeManager.getInstance().start(activity, amount, subject, callback);
    }

    /**
     * The game is leaving (the user centre's "exit game"): the SDK stops following its activities
     * and closes the float-ball popup. The configuration stays for the windows that are closing;
     * init starts again.
     */
    public void stop() {
        if (application != null) {
            // Clearing application makes a second stop skip this step; init sets it again.
            application.unregisterActivityLifecycleCallbacks(activityTracker);
            application = null;
        }
        SdkContext.getInstance().getPopupManager().dismissPopup();
    }

    /**
     * The game's configuration (game key, orientation, theme, debug); null until init.
     */
    public GameSession getConfig() {
        return session;
    }

    public AccountListener getAccountListener() {
        return accountListener;
    }

    /**
     * The game's login: the platform's agreement, its login page, then the SDK's checks. Type 21:
     * once the anti-addiction check passes, a user still logged in has their platform session
     * ended and the listener hears onLogin(false, user) (LoginManager.continueLogin); a refused
     * check ends the login with its code.
     */
    public void login(Activity activity, final LoginCallback callback) {
        LoginFlow.login(activity, 21, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                UserModel user = result.getData();
                // A failed result or a missing user gives an empty User, so the callback never
                // receives null for the user.
                callback.onFinished(result.isSuccess(), result.getCode(), result.getMessage(),
                        user == null || !result.isSuccess() ? new User() : user.toUser());
            }
        });
    }

    /**
     * Logs the user out: the platform is told, the SDK forgets the user and the listener hears
     * onLogout(true), as with the user centre's logout.
     */
    public void logout() {
        LoginFlow.clearSession(true);
    }

    /**
     * The float ball's manager: the user centre dims its background while the ball exists.
     */
    public PopupManager getFloatingViewCloser() {
        return SdkContext.getInstance().getPopupManager();
    }

    public PlatformProvider getPlatformProvider() {
        return platformProvider;
    }

    /**
     * Window animation style of the SDK's panels (DialogWindowUtils.applyWindowStyle): in
     * landscape the panel is pinned to the right edge and slides in from it, in portrait it is
     * centred and opens like a system dialog.
     */
    public int getWindowAnimation() {
        // Landscape requires both init and setLandscape(true). Before init, or in portrait, the
        // platform's standard dialog animation is used.
        if (session != null && session.isLandscape()) {
            return ResUtils.getStyleId("m4399AnimPanelRight");
        }
        return android.R.style.Animation_Dialog;
    }

    /**
     * Stateless: it only writes to SdkContext's singleton, so the single instance can be
     * unregistered and registered again across stop and init.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Only resume is tracked, so the current activity stays on a paused or destroyed
            // activity until another one resumes.
            SdkContext.getInstance().setActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
