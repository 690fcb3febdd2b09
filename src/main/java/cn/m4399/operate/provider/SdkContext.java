/*
 * Eagerly created singleton that owns the SDK's user store, request builder, popup manager,
 * AntiController and status bar helper, and exposes them through facade methods. User changes go
 * through UserStore: setUser saves and notifies observers added with addObserver, restoreUser
 * reloads without notifying, and logout clears and notifies. Request bodies are delegated to
 * RequestBuilder, which reads the current user back from this same instance. The current Activity
 * is kept only through a weak reference.
 */
package cn.m4399.operate.provider;

import android.app.Activity;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ui.anti.AntiController;
import cn.m4399.operate.coupon.CouponPlaceholder;
import cn.m4399.operate.floatball.popup.PopupManager;
import cn.m4399.operate.settings.Settings;
import cn.m4399.operate.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.Observer;

public class SdkContext {

    public static final String SDK_NAME = "operate";
    /**
     * Created when the class loads, so getInstance needs no locking, and the private constructor
     * keeps this the only instance.
     */
    private static final SdkContext INSTANCE = new SdkContext();
    public SwitchState toggle = new SwitchState();
    public Settings settings = new Settings();
    private final PayloadHolder payloadHolder = new PayloadHolder();
    private final RequestBuilder requestBuilder = new RequestBuilder();
    private final UserStore userStore = new UserStore();
    /**
     * PopupManager receives the same UserStore that this class updates.
     */
    private final PopupManager popupManager = new PopupManager(userStore);
    private final AntiController antiController = new AntiController();
    private final StatusBarHelper statusBarHelper = new StatusBarHelper();
    private ResultCallback<Void> voidCallback;
    private cn.m4399.operate.ResultCallback appHelper;
    /**
     * Held weakly so a finished Activity can be collected; getActivity then returns null, as it
     * does before any setActivity call.
     */
    private WeakReference<Activity> currentActivity;
    private CouponPlaceholder coupon;


    private SdkContext() {
    }

    public static SdkContext getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return "3.12.2.503";
    }

    /**
     * 构建请求体
     *
     * @return payloadBody
     */
    public String buildRequestBody(String uid) {
        // The uid comes from the caller; getUserRequestBody uses the stored user's uid instead.
        return requestBuilder.buildRequestBody(uid);
    }

    /**
     * 添加用户信息监听
     *
     * @param observer 观察者
     */
    public void addObserver(Observer observer) {
        userStore.addObserver(observer);
    }

    public PayloadStub getPayload() {
        return payloadHolder.payload;
    }

    public void loadUser(ResultCallback<UserModel> callback) {
        userStore.refreshUser(callback);
    }

    /**
     * 删除用户信息监听
     *
     * @param ob 要删除的观察者
     */
    public void removeObserver(Observer ob) {
        userStore.deleteObserver(ob);
    }

    public String getUserRequestBody() {
        // Can generate and persist a UDID on its first call, through RequestBuilder.
        return requestBuilder.buildUidJson();
    }

    public Activity getActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Stores the user of a finished login; observers get it as the update argument.
     */
    public void setUser(UserModel user) {
        userStore.saveUser(user);
    }

    /**
     * Restores the user persisted by an earlier run (OperateCore.init).
     */
    public void restoreUser() {
        userStore.restoreUser();
    }

    /**
     * An SDK window gained or lost focus: the float-ball popup is hidden so it does not stay over
     * that window.
     */
    public void notifyFocusChanged() {
        popupManager.setPopupHidden();
    }

    public AntiController getAntiController() {
        return antiController;
    }

    public PopupManager getPopupManager() {
        return popupManager;
    }

    public CouponPlaceholder getCoupon() {
        return coupon;
    }

    public ResultCallback<Void> getVoidCallback() {
        return voidCallback;
    }

    public cn.m4399.operate.ResultCallback getAppHelper() {
        return appHelper;
    }

    public boolean isLoggedIn() {
        // Reads the stored user directly, so a missing user, or one without uid or state, counts
        // as logged out.
        return userStore.user != null && userStore.user.isValid();
    }

    public void logout() {
        // Observers then receive a fresh, empty UserModel.
        userStore.clearUser();
    }

    public String getLocalUdid() {
        return requestBuilder.getLocalUdid();
    }

    public UserModel getUser() {
        // Never null: with no stored user it returns a new empty UserModel, and changes made to
        // that object are not kept.
        return userStore.user == null ? new UserModel() : userStore.user;
    }


    @Override
    public String toString() {
        // Building this text goes through getUserRequestBody, so it can create a UDID as a side
        // effect.
        return "Device: \n" +
                getUserRequestBody() + "\n" +
                getUser().toString();
    }

    public static class SwitchState {
        private boolean enabled = true;
    }
}
