/*
 * Carries the activity, login type and caller's callback from LoginFlow.login to the agreement
 * step. A fetched agreement is shown in AgreementDialog, and LoginResultCallback reads these
 * fields back once the dialog finishes. A failed fetch skips the dialog and starts the login
 * directly.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginCheckCallback implements ResultCallback<AgreementInfo> {

  final Activity activity;
  final int type;
  final ResultCallback callback;

  LoginCheckCallback(Activity activity, int type, ResultCallback callback) {
    this.activity = activity;
    this.type = type;
    this.callback = callback;
  }

  @Override
  public void onResult(Result<AgreementInfo> result) {
    // 获取协议成功
    if (result.isSuccess()) {
      AgreementInfo agreement = result.getData();
      new AgreementDialog(activity, agreement, new LoginResultCallback(this)).show();
    } else {
      // 协议获取失败，按原流程继续
      LoginManager.getInstance().startLogin(activity, type, callback);
    }
  }
}
