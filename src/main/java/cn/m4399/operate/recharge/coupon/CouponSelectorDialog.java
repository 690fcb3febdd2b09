/*
 * Opens a full-width HtmlDialog and, in initViews, registers a CouponSelectorJsInterface under
 * opeNativeApi. The interface carries the preselected coupon id, the change flag and both
 * callbacks. The page pulls user and SDK facts through user and sdk. It reports its choice through
 * couponSelector, which replaces RechargeManager's coupon list and calls listener. It can also
 * open a coupon obtaining page, start the login error flow or run a platform action. Interface
 * methods run on a WebView background thread, so UI work is posted to the activity.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionHandler;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.LoginFlow;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.PackageUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.SdkConfig;
import cn.m4399.operate.util.ui.HtmlDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Web dialog with the coupon selector page at url. The page reads the payment's user and SDK facts
 * and reports the coupon chosen through CouponSelectorJsInterface.
 */
public class CouponSelectorDialog extends HtmlDialog {
    private final String activelySelectiveCouponId;
    private final boolean couponSelectChanged;
    private final ResultCallback<String> listener;
    private final ResultCallback<Void> refreshListener;

    /**
     * listener gets the id of the coupon chosen; refreshListener is handed to the page's interface.
     */
    public CouponSelectorDialog(Activity activity, String url, String activelySelectiveCouponId,
                                boolean couponSelectChanged, ResultCallback<String> listener,
                                ResultCallback<Void> refreshListener) {
        super(activity, url, 0, new DialogBuilder().setWidth(ViewGroup.LayoutParams.MATCH_PARENT));
        this.activelySelectiveCouponId = activelySelectiveCouponId;
        this.couponSelectChanged = couponSelectChanged;
        this.listener = listener;
        this.refreshListener = refreshListener;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The interface gets the web view itself so couponObtain can reload the selector page.
        webView.addJavascriptInterface(new CouponSelectorJsInterface(getOwnerActivity(), webView,
                activelySelectiveCouponId, couponSelectChanged, listener, refreshListener), "opeNativeApi");
    }

@Keep
static class CouponSelectorJsInterface {
    private final AlWebView alWebView;
    private final Activity activity;
    private final String activelySelectiveCouponId;
    private final boolean couponSelectChanged;
    private final ResultCallback<String> listener;
    private final ResultCallback<Void> refreshListener;

    public CouponSelectorJsInterface(Activity activity, AlWebView alWebView, String activelySelectiveCouponId, boolean couponSelectChanged, ResultCallback<String> listener, ResultCallback<Void> refreshListener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.activelySelectiveCouponId = activelySelectiveCouponId;
        this.couponSelectChanged = couponSelectChanged;
        this.listener = listener;
        this.refreshListener = refreshListener;
    }

    /**
     * Opens the page where the user obtains coupons (data: {"url"}); once it closes, the selector
     * page reloads and refreshListener hears it.
     */
    @JavascriptInterface
    public void couponObtain(String data) throws JSONException {
        // Parsed on the calling thread, so malformed data throws before any dialog opens; a
        // missing url becomes an empty string.
        final String url = new JSONObject(data).optString("url");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the posted runnable because dialogs must be created on the UI
                // thread.
                HtmlDialog page = new HtmlDialog(activity, url, 0,
                        new DialogBuilder().setWidth(ViewGroup.LayoutParams.MATCH_PARENT));
                page.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This is WebView's reload of the current page, not reload(String), so the
                        // entry url stays the same; refreshListener must not be null.
                        alWebView.reload();
                        refreshListener.onResult(Result.SUCCESS);
                    }
                });
                page.show();
            }
        });
    }

    @JavascriptInterface
    public void couponSelector(String data) throws JSONException {
        final JSONObject root = new JSONObject(data);
        // Parse coupon list
        JSONArray array;
        List<Coupon> coupons = new ArrayList<>();
        // A missing or empty list leaves coupons empty, so the stored coupons are cleared below.
        // Every entry becomes a Coupon, and a non-object entry gets an empty id.
        if ((array = root.optJSONArray("useAbleList")) != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                Coupon coupon = new Coupon();
                coupon.parse(array.optJSONObject(i));
                coupons.add(coupon);
            }
        }

        // Replace the stored coupons
        RechargeManager.getInstance().getCoupons().clear();
        // The list is filled before the listener is posted, so the listener already sees the new
        // coupons.
        RechargeManager.getInstance().getCoupons().addAll(coupons);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // listener gets coupon_id, the user's choice; best_coupon_id only goes into the
                // report below.
                listener.onResult(new Result<>(Result.SUCCESS, root.optString("coupon_id")));
            }
        });

        // Send coupon pos
        JSONObject info = new JSONObject();
        info.put("coupon_id", root.optString("best_coupon_id"));
        // optInt gives 0 when coupon_pos is absent.
        info.put("coupon_pos", root.optInt("coupon_pos"));
        EventReporter.report(108, String.valueOf(info));
    }

    @JavascriptInterface
    public void kickOut(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // Uses SdkContext's current activity, not the dialog's, and passes the page's toast text
        // with the fixed code.
        LoginFlow.showLoginError(SdkContext.getInstance().getActivity(), 606, json.optString("toast"));
    }

    @JavascriptInterface
    public void performAction(String data) throws JSONException {
        // The whole data object is the action: Action.parse reads its fields, then perform runs it
        // against the dialog's activity on the bridge thread.
        JSONObject json = new JSONObject(data);
        ActionHandler.Action action = new ActionHandler.Action();
        action.parse(json);
        ActionHandler.perform(activity, action);
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        // Returns JSON text for the page to parse. isPortrait is the negation of the configured
        // landscape flag, and a null activelySelectiveCouponId is written as JSON null.
        return new JSONStringer()
                .object()
                .key("device")
                .value(SdkContext.getInstance().getUserRequestBody())
                .key("versionName")
                .value(PackageUtils.getCachedAppVersionName())
                .key("versionCode")
                .value(PackageUtils.getCachedAppVersionCode())
                .key("ua")
                .value(SdkConfig.getOptions().userAgent)
                .key("isPortrait")
                .value(!OperateCore.getInstance().getConfig().isLandscape())
                .key("activelySelectiveCouponId")
                .value(activelySelectiveCouponId)
                .key("couponSelectChanged")
                .value(couponSelectChanged)
                .endObject().toString();
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // Reads the current user on every call, so the page always sees the latest login;
        // accountType falls back to a fixed default when no login type is stored.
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
                .endObject().toString();
    }
}
}
