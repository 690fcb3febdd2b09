/*
 * Hosts the login web page and exposes a JavaScript object named "WechatSupport" to it.
 * parseArguments keeps the entry URL, which doOauthLogin later passes to OauthHandler so it can
 * read the page's cookie. The oauthStarted flag is written from the page's thread and read in
 * onDestroy, where it decides whether destruction reports a cancelled login to
 * LoginManager.failLogin. The other bridge methods answer install checks and open the store page.
 */
package cn.m4399.operate.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.HtmlFragment;

/**
 * The platform's login page (HtmlFragment in OperateActivity). The page signs the user in on its
 * own site and calls doOauthLogin; closed before that, the login is cancelled.
 */
public class LoginWebFragment extends HtmlFragment {

  private OauthHandler oauthHandler;
  private String url;
  // Set on the page's thread by doOauthLogin.
  private volatile boolean oauthStarted;

  @Override
  protected boolean parseArguments() {
    // Null when the fragment has no arguments.
    url = getArguments() == null ? null : getArguments().getString(KEY_ENTRY_URL);
    oauthHandler = new OauthHandler();
    return super.parseArguments();
  }

  @Override
  protected void setupViews() {
    super.setupViews();
    webView.addJavascriptInterface(new WechatSupport(), "WechatSupport");
  }

  @Override
  public void onDestroy() {
    // Once doOauthLogin has run, the exchange's callback reports the outcome and finishes the
    // page, so destruction after that reports nothing.
    if (!oauthStarted) {
      LoginManager.getInstance().failLogin(
          new Result<>(Result.FAILED.getCode(), false,
              ResUtils.getStringId("m4399_ope_account_login_cancelled")));
    }
    super.onDestroy();
  }

  // 对接公众号授权登录的 JS 接口
  @Keep
  public class WechatSupport {
    @JavascriptInterface
    public int getUrlStatus(String url) {
      return PackageChecker.query(url, "com.m4399.gamecenter").getStatus();
    }

    @JavascriptInterface
    @Deprecated
    public void startDownloadGameBox() {
      if (!EnvUtils.isActive(getActivity())) {
        return;
      }

      // JavaScript bridge calls do not arrive on the UI thread, so the store intent starts from
      // runOnUiThread. With no app to handle it, the toast shows instead.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The app store's page of the game box, where the user installs it.
          Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=com.m4399.gamecenter"));
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
          }
        }
      });
    }

    @JavascriptInterface
    @Deprecated
    public boolean isWechatInstalled() {
      return EnvUtils.isWeChatInstalled();
    }

    @JavascriptInterface
    @Deprecated
    public boolean isGameBoxInstalled() {
      return EnvUtils.isGameCenterInstalled();
    }

    @JavascriptInterface
    public void doOauthLogin() {
      // Set before the exchange starts, so the page finishing in the exchange's callback does not
      // also report a cancel.
      oauthStarted = true;
      oauthHandler.handleOauth(LoginWebFragment.this, url);
    }
  }
}
