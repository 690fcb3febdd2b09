package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterHtmlUtils;
import cn.m4399.operate.util.EnvUtils;

public class LogoutHelper {
  /**
   * Called last in SessionCleaner.logout with the current SDK activity: the SDK windows still open
   * for the logged-out user (user centre and its secondary windows) close.
   */
  public static void logoutWithActivity(Activity activity) {
    if (EnvUtils.isActive(activity)) {
      UserCenterHtmlUtils.closeAll(activity);
    }
  }
}
