package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.SdkContext;

public class LogoutHelper {
  /**
   * Called last in SessionCleaner.logout with the current SDK activity.
   */
  public static void logoutWithActivity(Activity activity) {
    SdkContext.getInstance()
        .getPayload();
    throw null;
  }
}
