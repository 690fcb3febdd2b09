/*
 * Shows the violation-report web page as a full-width dialog with a navigation bar. initViews
 * registers the dialog under two JavaScript names. Through them the page reads the game and user
 * data from arg() and calls onCommitSuccess() to close the dialog. initViews also starts an
 * asynchronous config request and hides the customer-service button. The request's callback shows
 * that button only when the response has a "customer" block, and stores the entry URL and config
 * that the button's click handler passes to CustomerServiceOpener. The navigation bar's second
 * tool closes the dialog and returns to the game.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.component.CustomerServiceOpener;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.NavigationBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Report violation dialog.
 */
public class ReportViolationDialog extends IndexDialog {
    private static final String URL = "https://m.service.example/report.html";
    private String title;
    /**
     * Null until the config response carries a "customer" block; until then the service button
     * stays hidden, so its click never runs without them.
     */
    private String enterUrl;
    private JSONObject serviceConfig;

    public ReportViolationDialog(Activity activity, String title) {
        super(activity, URL, new DialogBuilder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html"))
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT), false);
        this.title = title;
    }

    private void loadServiceConfig() {
        Map<String, String> params = new HashMap<>();
        // The device body and user state identify the caller, and func "customer" asks only for
        // the customer-service block.
        params.put("device", SdkContext.getInstance().getUserRequestBody());
        params.put("func", "customer");
        params.put("state", SdkContext.getInstance().getUser().state);

        HttpRequest.newPost().setUrl("https://sdk-api.example/openapiv2/conf.html")
                .addParams(params)
                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        // Any failure, or a code other than 200, returns quietly and leaves the
                        // service button hidden.
                        if (!result.isSuccess() || result.getCode() != 200) {
                            return;
                        }
                        JSONObject customer = result.getData().getJson().optJSONObject("customer");
                        if (customer != null) {
                            setViewVisible(ResUtils.getViewId("m4399_ope_id_iv_service"), true);
                            // A missing "enter_url" gives an empty string, and a missing "config"
                            // leaves serviceConfig null.
                            enterUrl = customer.optString("enter_url");
                            serviceConfig = customer.optJSONObject("config");
                        }
                    }
                });
    }

    @JavascriptInterface
    @Keep
    public String arg() {
        // The page commits the report for this game and user.
        UserModel user = SdkContext.getInstance().getUser();
        try {
            return new JSONStringer()
                    .object()
                    .key("game_key")
                    .value(OperateCore.getInstance().getConfig().getGameKey())
                    .key("landscape")
                    .value(OperateCore.getInstance().getConfig().isLandscape())
                    .key("uid")
                    .value(user.uid)
                    .key("state")
                    .value(user.state)
                    .endObject()
                    .toString();
        } catch (JSONException ignored) {
            // The page gets an empty string instead of an exception if building the JSON fails.
            return "";
        }
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Called by the page once the report is committed, so the dialog closes without user
        // action.
        close();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The same object is exposed under two names, so a page calling either name reaches arg()
        // and onCommitSuccess().
        JsBridge.addJavascriptInterface(this, "reportViolationNatives");
        JsBridge.addJavascriptInterface(this, "CommitComplaintsSuccess");

        // Runs asynchronously; the callback switches the service button on later, after the hide
        // call at the end of this method.
        loadServiceConfig();

        new NavigationBar(findViewById(ResUtils.getViewId("m4399_ope_id_ll_container"))).onBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).title(title).tools(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                new NavigationBar.ToolItem(ResUtils.getViewId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Customer service as conf.html configured it.
                        new CustomerServiceOpener().openCustomerService(getOwnerActivity(), enterUrl, serviceConfig);
                    }
                }),
                new NavigationBar.ToolItem(ResUtils.getViewId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "to game" tool closes only this dialog.
                        close();
                    }
                }));
        // The service button starts hidden; only a successful config response makes it visible.
        setViewVisible(ResUtils.getViewId("m4399_ope_id_iv_service"), false);
    }
}
