/*
 * Answers the user center web page's JavaScript calls. The query methods (user, game, sdk, device,
 * gameBox, sync) return JSON strings built on the spot from the SDK's state. The action methods
 * post their UI work to the activity's main thread, because WebView calls these methods on its own
 * bridge thread. There they open dialogs, fragments or system screens and, when done, often call
 * back into the page through opeApi.personalSettingLayoutRefresh. Face verification chains a
 * request, a popup and the popup's button actions, one of which can start another verification.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.GameSession;
import cn.m4399.operate.LogoutCallback;
import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.SessionStore;
import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.component.CustomerServiceOpener;
import cn.m4399.operate.component.ImageViewerDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.PersonInfoDialog;
import cn.m4399.operate.main.authenticate.AuthManager;
import cn.m4399.operate.popup.PopupData;
import cn.m4399.operate.popup.PopupDialog;
import cn.m4399.operate.popup.PopupHelper;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.NetworkUtils;
import cn.m4399.operate.util.PackageUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.ActivityLauncher;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.CommonDialog;
import cn.m4399.operate.util.ui.LoadingDialog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** Methods exposed to the user center web page. */
@Keep
public class UserCenterJsInterface {
    /**
     * All UI work is posted to this activity, and it parents every dialog opened for the page.
     */
    private final Activity activity;
    /**
     * The dialog that hosts the page: openNewWindow does nothing unless it is showing, sdk()
     * reports errors into it only when it is a UserCenterDialog, and hidePlaceholder hides its
     * placeholder.
     */
    private final Dialog dialog;
    /**
     * Appended to every key in sync(), so values stored for one user never mix with another's.
     */
    private final String uid;
    /**
     * Told of success once the page asks to hide its placeholder, which marks the page as loaded.
     */
    private final ResultCallback<Void> listener;
    /**
     * The WebView carrying the page: used to call page functions back and to read the page's
     * current URL.
     */
    private final AlWebView alWebView;

    public UserCenterJsInterface(
            Activity activity,
            AlWebView alWebView,
            Dialog dialog,
            String uid,
            ResultCallback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.uid = uid;
        this.listener = listener;
    }

    @JavascriptInterface
    public void performAction(String action) throws JSONException {
        // The action is parsed and performed at once on the calling thread, not posted to the UI
        // thread like the other actions; malformed JSON throws JSONException back through the
        // bridge.
        JSONObject specAction = new JSONObject(action);
        ActionHandler.Action a = new ActionHandler.Action();
        a.parse(specAction);
        ActionHandler.perform(activity, a);
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // All fields come from the current user model except accountType, which is read from
        // preferences with a fallback when none was saved.
        UserModel user = SdkContext.getInstance().getUser();
        return new JSONStringer()
                .object()
                .key("uid")
                .value(user.uid)
                .key("accessToken")
                .value(user.accessToken)
                .key("state")
                .value(user.state)
                .key("avatar")
                .value(user.avatar)
                .key("nick")
                .value(user.nick)
                .key("name")
                .value(user.name)
                .key("server")
                .value(user.server)
                .key("accountType")
                .value(Preferences.getString(UserModel.KEY_LOGIN_TYPE, "4399"))
                .key("vipLevel")
                .value(user.level)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String game() throws JSONException {
        GameInfo gameInfo = RechargeManager.getInstance().getAccount();
        JSONStringer jsonStringer = new JSONStringer().object().key("union");
        // Without an account (no user logged in) the union is empty; the key is the game's own.
        if (gameInfo == null) {
            jsonStringer
                    .value("")
                    .key("key");
        } else {
            jsonStringer
                    .value(gameInfo.union)
                    .key("key");
        }
        // Both branches leave the stringer just after the "key" key, so this value completes it,
        // giving for example {"union":"","key":<game key>} when there is no account.
        return jsonStringer
                .value(OperateCore.getInstance().getConfig().getGameKey())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void kickOut(String options) throws JSONException {
        JSONObject from = new JSONObject(options);
        // The login error is shown with code 606 on the SDK's current activity rather than this
        // interface's, using the page's "toast" text, or an empty string when that field is
        // missing.
        LoginFlow.showLoginError(SdkContext.getInstance().getActivity(),
                606,
                from.optString("toast"));
    }

    /**
     * The SDK's facts for the page: version, game key, orientation and the device body the SDK's
     * requests carry. Without them the page cannot work: the user centre shows its error view.
     */
    @JavascriptInterface
    public String sdk() {
        try {
            GameSession config = OperateCore.getInstance().getConfig();
            return new JSONStringer()
                    .object()
                    .key("version")
                    .value(SdkContext.getSdkVersion())
                    .key("gameKey")
                    .value(config.getGameKey())
                    .key("isPortrait")
                    .value(!config.isLandscape())
                    .key("device")
                    .value(SdkContext.getInstance().getUserRequestBody())
                    .endObject()
                    .toString();
        } catch (final Throwable wrong) {
            // The error view must be shown on the UI thread, while the page gets an empty string
            // at once; any other kind of dialog shows nothing.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (dialog instanceof UserCenterDialog) {
                                UserCenterDialog ucd = (UserCenterDialog) dialog;
                                ucd.showError(alWebView.getUrl(), String.valueOf(wrong));
                            }
                        }
                    });
            return "";
        }
    }

    /**
     * Values the page keeps with the SDK, per user (the key ends with the user's uid, as the float
     * ball's flags do): keys maps each key to the value to store, or to null to only ask for it.
     * Answers every key's stored value ("" when none). The page marks the latest message read
     * under "key_has_click_new_msg", which the float ball's prompt and the red dot read.
     */
    @JavascriptInterface
    public String sync(String keys) throws JSONException {
        JSONObject jsonObject = new JSONObject(keys);
        JSONObject values = new JSONObject();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String next = iterator.next();
            // For example, with uid 42 and keys {"a":"1","b":null}, "a_42" is set to "1" and
            // "b_42" is left alone, and the answer is {"a":"1","b":<stored b_42 or "">}.
            String key = next + "_" + uid;
            // A JSON null only asks for the stored value and never clears it.
            if (!jsonObject.isNull(next)) {
                Preferences.putString(key, jsonObject.getString(next));
            }
            // The value is read back after any write, so the answer always reflects what is now
            // stored.
            values.put(next, Preferences.getString(key, ""));
        }
        return values.toString();
    }

    @JavascriptInterface
    public String device() throws JSONException {
        // The device facts for the page: model, the SDK's device version value, API level and
        // current network type.
        return new JSONStringer()
                .object()
                .key("model")
                .value(Build.MODEL)
                .key("version")
                .value(DeviceUtils.version)
                .key("api")
                .value(Build.VERSION.SDK_INT)
                .key("network")
                .value(NetworkUtils.getNetworkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        // Whether the game box is installed, the local UDID and the game box's version name and
        // code, as PackageUtils reports them.
        return new JSONStringer()
                .object()
                .key("installed")
                .value(EnvUtils.isGameCenterInstalled())
                .key("udid")
                .value(SdkContext.getInstance().getLocalUdid())
                .key("versionName")
                .value(PackageUtils.getGameCenterVersionName())
                .key("versionCode")
                .value(PackageUtils.getGameCenterVersionCode())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void openNewWindow(String info) throws JSONException {
        // The JSON is parsed on the bridge thread, so a malformed string throws before anything is
        // posted.
        final JSONObject object = new JSONObject(info);
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread when the runnable runs, because the hosting
                        // dialog may have closed between the call and now; a new window then never
                        // opens without its parent.
                        if (dialog == null || !dialog.isShowing()) {
                            return;
                        }
                        String title = object.optString("title");
                        String url = object.optString("url");
                        boolean showNav = object.optBoolean("showNavigationBar");
                        boolean hasClose = object.optBoolean("closeVisibility");
                        // Sent before the new dialog is shown, so the secondary windows already
                        // open close first and at most one stays open at a time.
                        DialogWindowUtils.sendViceBroadcast(activity);
                        PersonInfoDialog d;
                        // With the navigation bar the dialog gets a builder carrying the title;
                        // without it the title from the page is not used.
                        if (showNav) {
                            d = new PersonInfoDialog(activity, url, new BaseDialog.DialogBuilder().setTitle(title), hasClose);
                        } else {
                            d = new PersonInfoDialog(activity, url, hasClose);
                        }
                        d.show();
                    }
                });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The same broadcast that openNewWindow sends before opening, so only the
                        // open secondary windows close and the calling page stays.
                        DialogWindowUtils.sendViceBroadcast(activity);
                    }
                });
    }

    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The page's current URL goes along with the image URL.
                        new ImageViewerDialog(activity, alWebView.getUrl(), url)
                                .show();
                    }
                });
    }

    @JavascriptInterface
    public void openFullscreenVideo(final String url) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // FullscreenVideoFragment reads the URL under "VIDEO_URL" in
                        // OperateActivity, so this key must stay the same as the one the fragment
                        // reads.
                        ActivityLauncher.of(activity, OperateActivity.class)
                                .fragment(FullscreenVideoFragment.class)
                                .extra("VIDEO_URL", url)
                                .start();
                    }
                });
    }

    @JavascriptInterface
    public void bindIdCardClick(final String title, final String btnName) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        NewBindIdCardFragment.show(
                                activity,
                                title,
                                btnName,
                                new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        // The page is refreshed whatever the result, success or
                                        // not.
                                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                                    }
                                });
                    }
                });
    }

    @JavascriptInterface
    public void bindPhone(final String config) throws JSONException {
        final JSONObject js = new JSONObject(config);

        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String title = js.optString("title");
                        // Only whether a "btn_x" object is present counts; its content is not
                        // read.
                        boolean hasClose = js.optJSONObject("btn_x") != null;
                        String content = js.optString("content");
                        String name = "";
                        String url = "";

                        JSONArray buttons = js.optJSONArray("buttons");
                        JSONObject button = null;
                        // Only the first button and its first URL entry are used. For example
                        // {"buttons":[{"name":"Go","url":[{"value":"u"}]}]} gives name "Go" and
                        // URL "u", and any missing level leaves the value empty.
                        if (buttons != null && (button = buttons.optJSONObject(0)) != null) {
                            name = button.optString("name");
                            JSONArray buttonUrl = button.optJSONArray("url");
                            JSONObject firstUrl = buttonUrl != null ? buttonUrl.optJSONObject(0) : null;
                            url = firstUrl != null ? firstUrl.optString("value") : "";
                        }

                        new CouponVerifyDialog(
                                activity,
                                title,
                                content,
                                name,
                                url,
                                hasClose,
                                new ResultCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        // Success is reported to the coupon iframe's own page, not
                                        // to the top-level page.
                                        alWebView.loadJavascript("javascript:window.frames['couponIframe']"
                                                + ".frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
                                    }
                                })
                                .show();
                    }
                });
    }

    @JavascriptInterface
    public void bindPhoneClick(
            final String title, final String url, final boolean hasClose) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final BindPhoneDialog dialog =
                                new BindPhoneDialog(activity, title, url, hasClose);
                        dialog.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // The page is refreshed only for result codes 1 and 2; any
                                        // other code leaves it as it is.
                                        if (dialog.resultCode == 1
                                                || dialog.resultCode == 2) {
                                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                                        }
                                    }
                                });
                        dialog.show();
                    }
                });
    }

    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        new CommonDialog(
                                activity,
                                new BaseDialog.DialogBuilder()
                                        .setPositive(
                                                ResUtils.getStringId("m4399_ope_uc_action_logout"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        // The session is cleared first, then this
                                                        // confirmation closes, then the close broadcasts
                                                        // take down the user center windows.
                                                        LoginFlow.clearSession(true);
                                                        dialog.dismiss();
                                                        DialogWindowUtils.sendCloseBroadcasts(activity);
                                                    }
                                                })
                                        .setMessage(ResUtils.getStringId("m4399_ope_uc_logout_warning_msg"))
                                        .setNegative(
                                                ResUtils.getStringId("m4399_action_cancel"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }))
                                .show();
                    }
                });
    }

    /**
     * Face verification of the user, under the user protocol at userProtocolUrl: the platform
     * checks the user against the real name on record and answers the check's status, whose popup
     * tells the user what comes next.
     */
    @JavascriptInterface
    public void faceVerify(final String userProtocolUrl) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final LoadingDialog loading =
                                LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
                        HttpRequest.newPost()
                                .setUrl("https://api.example/openapiv2/face-verify.html")
                                .addParam("state", SdkContext.getInstance().getUser().state)
                                .addParam("device", SdkContext.getInstance().getUserRequestBody())
                                .addParam("protocol", userProtocolUrl)
                                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                                    @Override
                                    public void onResult(Result<NoticeData> result) {
                                        loading.dismiss();
                                        if (!result.isSuccess()) {
                                            UiUtils.showToast(result.getMessage());
                                            return;
                                        }
                                        // On success the "status" field of the answer chooses
                                        // which popup handleFaceVerifyStatus shows.
                                        handleFaceVerifyStatus(result.getData().getJson().optString("status"));
                                    }
                                });
                    }
                });
    }


    @JavascriptInterface
    public void serviceClick(String config) throws JSONException {
        final JSONObject fields = new JSONObject(config);
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The config object is null when the page sends none, since optJSONObject
                        // then returns null.
                        new CustomerServiceOpener().openCustomerService(
                                activity,
                                fields.optString("serviceUrl"),
                                fields.optJSONObject("config"));
                    }
                });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The listener is told before the placeholder is hidden, both on the UI
                        // thread.
                        listener.onResult(Result.SUCCESS);
                        DialogWindowUtils.setPlaceholderVisibility(dialog, View.GONE);
                    }
                });
    }

    @JavascriptInterface
    public void cancelAccountClick(
            final String title, final String url, final boolean hasClose) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        new CancelAccountHtmlDialog(activity, title, url, hasClose).show();
                    }
                });
    }

    /**
     * With the game box the switch is login type 22 (the game hears a switched login); without it,
     * the switch the popups offer (type 25), and the page is refreshed after it.
     */
    @JavascriptInterface
    public void switchAccount() {
        // Unlike most actions here, the login starts on the bridge's calling thread and is not
        // posted to the UI thread.
        if (!EnvUtils.isGameCenterInstalled()) {
            LoginFlow.login(activity, 25, new ResultCallback<UserModel>() {
                @Override
                public void onResult(Result<UserModel> result) {
                    if (result.isSuccess()) {
                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                    }
                }
            });
            return;
        }

        // The result is ignored with type 22, so the page is not refreshed from here.
        LoginFlow.login(activity, 22, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
    }

    @JavascriptInterface
    public void log(String args, String message) {
        // Only writes the page's two strings to the debug log.
        Logger.debugFormat("%s, %s", args, message);
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Opens the system settings screen on top of the game.
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Below API 21 the call does nothing and gives the page no answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ScreenRecorder.start(activity);
                        }
                    }
                });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The same close broadcasts as logout sends, but the session is kept.
                        DialogWindowUtils.sendCloseBroadcasts(activity);
                    }
                });
    }

    @JavascriptInterface
    public void authenticate(final String callbackName) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // callbackName names a page function that gets the authentication's code
                        // and message when it ends.
                        AuthManager authManager = new AuthManager();
                        authManager.start(activity, new cn.m4399.operate.ResultCallback() {
                            @Override
                            public void onResult(int code, String message) {
                                alWebView.callJs(callbackName, code, message);
                            }
                        });
                    }
                });
    }

    @JavascriptInterface
    public void changePasswordClick(
            final String url, final String title, final boolean hasClose) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The bridge takes url before title, while the dialog takes title before
                        // url.
                        new ChangePasswordDialog(activity, title, url, hasClose).show();
                    }
                });
    }

    /**
     * Asks PopupHelper for the setting-type popup that matches the status. Each of the popup's two
     * buttons and its close control sends its own action and param to handlePopupAction, and the
     * service link opens the customer service page at the popup's service URL. A failed request
     * only shows its message.
     */
    private void handleFaceVerifyStatus(final String status) {
        PopupHelper.request(null, status, PopupHelper.Type.setting.code,
                new ResultCallback<PopupData>() {
                    @Override
                    public void onResult(Result<PopupData> result) {
                        if (!result.isSuccess()) {
                            UiUtils.showToast(result.getMessage());
                            return;
                        }
                        final PopupData data = result.getData();
                        final PopupDialog popup = new PopupDialog(activity, data,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The listener gets the popup as a DialogInterface, so it
                                        // is cast back to PopupDialog for handlePopupAction.
                                        handlePopupAction(activity, (PopupDialog) dialog, data.firstButton.action, data.firstButton.param);
                                    }
                                }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handlePopupAction(activity, (PopupDialog) dialog, data.secondButton.action, data.secondButton.param);
                            }
                        });
                        popup.setCloseListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handlePopupAction(activity, popup, data.closeButton.action, data.closeButton.param);
                            }
                        }).setServiceListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CustomerServiceOpener.newLauncher()
                                        .fragment(CustomerServiceFragment.class)
                                        .title(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"))
                                        .url(data.service.url)
                                        .start(activity, OperateActivity.class);
                            }
                        });
                        popup.show();
                    }
                });
    }

    private void handlePopupAction(Activity activity, final Dialog dialog, String action,
                            String param) {
        // The action strings come from the popup data; an unknown action does nothing and leaves
        // the popup open.
        switch (action) {
            case "exit_game":
                // exit_game clears the session, stops the core, closes the popup, resets the anti
                // controller and closes every user center window, in that order.
                SessionStore.clear(false, new LogoutCallback());
                OperateCore.getInstance().stop();
                dialog.dismiss();
                SdkContext.getInstance().getAntiController().reset();
                UserCenterHtmlUtils.closeAll(activity);
                break;
            case "exit_popup":
                // exit_popup first checks the user's state again; the popup closes only if no new
                // login is needed.
                handleExitPopup(activity, dialog);
                break;
            case "fv_exit_popup":

                // fv_exit_popup closes the popup and refreshes the page with no other check.
                dialog.dismiss();
                alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                break;
            case "face_detect":
                // This runs from a click on the UI thread, where runOnUiThread runs its work at
                // once, so the new request and loading dialog start before this popup is
                // dismissed; param is the protocol URL.
                faceVerify(param);
                dialog.dismiss();
                break;
            case "go_to_gamebox":
                // go_to_gamebox leaves the popup open and launches the game box from the SDK's
                // current activity.
                new GameBoxLauncher()
                        .open()
                        .launch(SdkContext.getInstance().getActivity());
                break;
            case "switch_account":
                // The popup closes only after a successful login.
                switchAccount(activity, dialog);
                break;
            case "kill_process":
                dialog.dismiss();
                // kill_process closes the popup and resets the anti controller before the app is
                // ended.
                SdkContext.getInstance().getAntiController().reset();
                PackageUtils.killApp(SdkContext.getInstance().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Login type 25, as in the page's switchAccount without a game box; a failed or cancelled
     * login leaves the popup showing.
     */
    private void switchAccount(final Activity activity, final DialogInterface dialog) {
        LoginFlow.login(activity, 25,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            dialog.dismiss();
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
    }

    private void handleExitPopup(final Activity activity, final DialogInterface dialog) {
        final LoadingDialog loading =
                LoadingDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        // Asks the anti controller for the current user's state again, with the flags true and
        // false, while a loading dialog is shown.
        SdkContext.getInstance().getAntiController().requestUser(
                SdkContext.getInstance().getUser(), true, false, new ResultCallback() {
                    @Override
                    public void onResult(Result aResult) {
                        loading.dismiss();
                        // When a new login is needed only the message shows and the popup stays;
                        // otherwise it closes, the page refreshes, the login refreshes after a
                        // successful bind, and the anti controller's state refreshes last.
                        if (AccountResults.needsReauth(aResult)) {
                            UiUtils.showToast(aResult.getMessage());
                        } else {
                            dialog.dismiss();
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                            if (AccountResults.isBindSuccess(aResult)) {
                                AccountResults.refreshLogin();
                            }
                            SdkContext.getInstance().getAntiController().refreshState();
                        }
                    }
                });
    }
}
