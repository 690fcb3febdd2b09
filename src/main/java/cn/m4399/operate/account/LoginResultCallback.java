/*
 * Maps AgreementDialog's outcome. Success starts the login with the owner's saved arguments, and
 * code 5 from "kill_process" kills the app through the current SDK activity. Any other failure,
 * such as code 1 from "cancel", reaches the caller as a failed code 24 with the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.PackageUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

class LoginResultCallback implements ResultCallback<Void> {

  final LoginCheckCallback owner;

  LoginResultCallback(LoginCheckCallback owner) {
    this.owner = owner;
  }

  @Override
  public void onResult(Result<Void> result) {
    if (result.isSuccess()) {
      LoginManager.getInstance().startLogin(owner.activity, owner.type, owner.callback);
    } else if (result.getCode() == 5) {
      PackageUtils.killApp(SdkContext.getInstance().getActivity());
    } else {
      owner.callback.onResult(new Result<>(24, false, result.getMessage()));
    }
  }
}
