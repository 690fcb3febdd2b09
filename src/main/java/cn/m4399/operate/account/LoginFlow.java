/*
 * Static entry points of the account flow. login first fetches the agreement labels and continues
 * through LoginCheckCallback, while signOut and clearSession pass through to SdkContext and
 * SessionCleaner. showLoginError handles only the verification codes.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterHtmlUtils;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.UiUtils;

public class LoginFlow {
  public static void signOut() {
    SdkContext.getInstance().logout();
  }

  public static void showLoginError(
          final Activity activity, final int code, final String message) {
    // Only codes 606 to 609 act; any other code returns with no toast. For these codes,
    // user-centre windows close, the session is cleared with onlyCache false, and the message is
    // shown, all on the UI thread.
    boolean verifyCode =
            code == 606
                    || code == 607
                    || code == 608
                    || code == 609;
    if (!verifyCode) {
      return;
    }

    activity.runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                UserCenterHtmlUtils.closeAll(activity);
                LoginFlow.clearSession(false);
                UiUtils.showToast(message);
              }
            });
  }

  public static void clearSession(boolean onlyCache) {
    SessionCleaner.logout(onlyCache);
  }

  public static void login(Activity activity, int loginType, ResultCallback<UserModel> callback) {
    LoginManager.getInstance()
            .fetchLabels(new LoginCheckCallback(activity, loginType, callback));
  }
}
