/*
 * Static checks that sort a Result's code into success, re-login and bind-success groups, plus a
 * hook that resumes the pending login.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.util.Result;

public class AccountResults {

  public static boolean isSuccessCode(Result<?> result) {
    final int code = result.getCode();
    return code == 100
            || code == 200;
  }

  public static boolean needsReauth(Result<?> result) {
    final int code = result.getCode();
    // True for any failed result whatever its code, and also for codes 401 to 403 even when the
    // result succeeded.
    return !result.isSuccess()
        || code == 401
        || code == 402
        || code == 403;
  }

  public static boolean isBindSuccess(Result<?> result) {
    final int code = result.getCode();
    // Broader than isSuccessCode: 201 and 202 also count as a bind success.
    return code == 100
        || code == 200
        || code == 201
        || code == 202;
  }

  public static void refreshLogin() {
    LoginManager.getInstance().continueLogin();
  }
}
