/*
 * Runs the optional bind-phone step of the login. requestBind either reports success at once or
 * prepares and opens a web page, and the page's fragment reports back when it is destroyed. The
 * switches, URL, title and callback are static and shared between requestBind and the fragment, so
 * a second request replaces the stored callback. The page reaches the fragment through the
 * JavaScript object "bindPhoneCallback", and any UserModel published by SdkContext closes the
 * page.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.SimpleCallback;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TransparentFragment;
import cn.m4399.operate.main.bindphone.BindPhoneLauncher;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.HtmlFragment;
import cn.m4399.operate.util.ui.NavigationBar;

import java.util.Observable;
import java.util.Observer;

public class LoginBindPhone {

  // 开关
  private static boolean bindEnabled;
  private static boolean skipEnabled;
  private static String bindUrl;
  private static String bindTitle;
  // 回调
  private static ResultCallback<Void> callback;

  /**
   * 未开启绑定或地址为空时直接回调成功，否则打开绑定页面。
   */
  public static void requestBind(Activity activity, ResultCallback<Void> callback) {
    // An inactive activity returns here without calling the callback.
    if (!EnvUtils.isActive(activity)) {
      return;
    }
    // Binding off or no address set: the caller gets success at once and no page opens.
    if (!bindEnabled || TextUtils.isEmpty(bindUrl)) {
      callback.onResult(Result.SUCCESS);
      return;
    }

    // Stored statically because BindPhoneFragment reads it in onDestroy, after this method has
    // returned.
    LoginBindPhone.callback = callback;
    BindPhoneLauncher.prepare(
        new SimpleCallback() {
          @Override
          public void onComplete(int code, String message) {
            // The page opens only when preparation reports 0. Any other code is reported to the
            // stored callback as a failure.
            if (code == 0) {
              HtmlFragment.newBuilder()
                  .fragment(BindPhoneFragment.class)
                  .title(bindTitle)
                  .url(bindUrl)
                  .navigation(0)
                  .start(activity, OperateActivity.class);
            } else {
              LoginBindPhone.callback.onResult(new Result<Void>(code, false, message));
            }
          }
        });
  }

  public static class BindPhoneFragment extends TransparentFragment implements Observer {

    private int resultCode;
    private String resultMessage;

    @Override
    protected void setupViews() {
      super.setupViews();

      if (!EnvUtils.isActive(getActivity())) {
        return;
      }

      // Without skip, the dialog cannot be cancelled and onBackPressed also stops the back key.
      setCancelable(skipEnabled);
      // Registered here and removed in onDestroy; update closes the page when a UserModel is
      // published.
      SdkContext.getInstance().addObserver(this);
      // The page calls result and onResult through this name.
      webView.addJavascriptInterface(this, "bindPhoneCallback");

      // 导航
      final NavigationBar bar = new NavigationBar(findView(ResUtils.getViewId("m4399_navigation_bar")));
      bar.tools(
          ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
          new NavigationBar.ToolItem(ResUtils.getViewId("m4399_operate_nav_right"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              close();
            }
          }));

      int gone;
      // With skip, the right nav item becomes the skip label and the return button is hidden;
      // without skip, the right item is hidden and the return button stays.
      if (skipEnabled) {
        TextView skipView = (TextView) findView(ResUtils.getViewId("m4399_operate_nav_right"));
        skipView.setText(
            ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_account_bind_skip")));
        skipView.setTextSize(14);
        skipView.setTextColor(
            ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_bind_skip")));
        gone = ResUtils.getViewId("m4399_nav_return");
      } else {
        gone = ResUtils.getViewId("m4399_operate_nav_right");
      }

      setViewVisible(gone, false);
    }

    @Override
    public boolean onBackPressed() {
      // Disable backwards clicking
      return !skipEnabled;
    }

    @Override
    protected void onNavReturn() {
      close();
    }

    @JavascriptInterface
    @Keep
    public void result(int code, String message) {
      // Records the page's result without closing it. Code 1 also hides the skip label.
      this.resultCode = code;
      this.resultMessage = message;
      if (code == 1) {
        hideSkipLabel(code);
      }
    }

    private void hideSkipLabel(int code) {
      setViewVisible(ResUtils.getViewId("m4399_operate_nav_right"), false);
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
      // The page's final report: the stored code decides the outcome in onDestroy.
      this.resultCode = code;
      this.resultMessage = message;
      close();
    }

    @Override
    public void onDestroy() {
      // Every way of closing the page ends here. For example, if the page reported 2, the callback
      // gets success with code 0. If the page is closed with no report, resultCode stays 0, so
      // without skip the session is cleared and code 1 fails, which makes
      // LoginManager.continueLogin stop.
      if (resultCode == 2
          || resultCode == 1
          || skipEnabled) {
        callback.onResult(new Result<>(0, true, resultMessage));
      } else {
        LoginFlow.clearSession(false);
        callback.onResult(new Result<>(1, false, resultMessage));
      }
      SdkContext.getInstance().removeObserver(this);
      super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
      // Only UserModel arguments close the page; other notifications are ignored.
      if (arg instanceof UserModel) {
        close();
      }
    }
  }
}
