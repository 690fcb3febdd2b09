/*
 * Hosts a web page in a transparent fragment and lets the page report that the user's real-name or
 * guardian data changed. The page does this by calling finishActivity on the "android" bridge or
 * by sending a named event to the "AppBridge" bridge. Both paths only set realNameUpdated, and
 * nothing is reloaded while the page is open. When the fragment is destroyed with the flag set,
 * the user is reloaded and run through the anti-addiction login check. After that the secondary
 * dialog is told to close and the session timer is restarted.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountResults;
import cn.m4399.operate.ui.anti.CloseSecondaryDialog;
import cn.m4399.operate.component.TransparentFragment;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment
        extends TransparentFragment {

    /**
     * Never cleared once set, so a single report from the page is enough to trigger the reload on
     * destroy.
     */
    private boolean realNameUpdated;

    @Override
    public void onDestroy() {
        // Deferring the reload to destruction means it runs once, however many updates the page
        // reported.
        if (realNameUpdated) {
            refreshUser();
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // WebView makes injected objects visible only to pages loaded after the call, so both
        // bridges are added before super.onViewCreated runs.
        webView.addJavascriptInterface(new ForeignJsInterface(), "android");
        webView.addJavascriptInterface(this, "AppBridge");

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reloads the user, then runs it through AntiController.login as a session check, which first
     * drops the old session's timer and check. A failed reload only shows its message as a toast.
     */
    private void refreshUser() {
        SdkContext.getInstance().loadUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    SdkContext.getInstance().getAntiController().login(result.getData(), false, true,
                            new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    // A result that needs re-authentication only shows its
                                    // message: the dialog stays open and the timer is not
                                    // restarted.
                                    if (AccountResults.needsReauth(result)) {
                                        UiUtils.showToast(result.getMessage());
                                    } else {
                                        // Closes the secondary dialog.
                                        Intent i = new Intent(CloseSecondaryDialog.closeAction);
                                        // This runs from onDestroy, so the reply can arrive after
                                        // the fragment has left its activity; in that case the
                                        // broadcast is skipped.
                                        if (getActivity() != null) {
                                            getActivity().sendBroadcast(i);
                                        }

                                        if (AccountResults.isSuccessCode(result)) {
                                            AccountResults.refreshLogin();
                                        }

                                        SdkContext.getInstance().getAntiController().restart();
                                    }
                                }
                            });
                } else {
                    UiUtils.showToast(result.getMessage());
                }
            }
        });

        // Called as soon as loadUser returns, not from its callback, so the void callback reports
        // SUCCESS whatever the reload and check later yield.
        if (SdkContext.getInstance().getVoidCallback() != null) {
            SdkContext.getInstance().getVoidCallback().onResult(Result.SUCCESS);
        }
    }

    @Keep
    private class ForeignJsInterface {

        @JavascriptInterface
        public void finishActivity(String json) {
            // The JSON argument plays no part: any call marks the update and closes, which leads
            // to the reload in onDestroy.
            realNameUpdated = true;
            close();
        }

        @JavascriptInterface
        public String device() {
            return SdkContext.getInstance().getUserRequestBody();
        }
    }

    @JavascriptInterface
    @Keep
    public void send(String json) {
        try {
            JSONObject event = new JSONObject(json);
            // A message without a name yields "", which matches none of the events, so such
            // messages change nothing.
            String action = event.optString("name", "");
            if ("sec:abroad/realname/success".equals(action) || // 实名注册，防沉迷注册完成
                    "sec:guardian/updated".equals(action) || // 监护人换绑
                    "sec:realname/updated".equals(action)) { // 实名修改
                realNameUpdated = true;
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed, and the flag keeps its value.
            e.printStackTrace();
        }
    }
}
