package cn.m4399.operate.account;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ui.BaseFragment;

public class LoginWebFragment extends BaseFragment {

  private OauthHandler oauthHandler;
  private String url;

  // 对接公众号授权登录的 JS 接口
  @Keep
  public class WechatSupport {
    /**
     * Page script calls these methods on a WebView thread, not the UI thread.
     */
    @JavascriptInterface
    public int getUrlStatus(String url) {
      // Returns the status PackageChecker gives for the url and a fixed package name.
      return PackageChecker.query(url, "com.m4399.gamecenter").getStatus();
    }

    @JavascriptInterface
    @Deprecated
    public void startDownloadGameBox() {
      if (!EnvUtils.isActive(getActivity())) {
        return;
      }

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new PackageChecker();
          SdkContext.getInstance()
              .getPayload();
          throw null;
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
      // Uses the url held by the fragment, not a value passed from the page.
      oauthHandler.handleOauth(LoginWebFragment.this, url);
    }
  }
}
