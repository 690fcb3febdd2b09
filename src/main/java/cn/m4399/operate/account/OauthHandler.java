package cn.m4399.operate.account;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.CookieManager;

import cn.m4399.operate.account.carrier.ui.SessionInfo;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Turns the login page's sign-in into the SDK's user: the page leaves a one-time code in its
 * cookie ("code"), which oauth.html exchanges for the user and a login state. The carrier's
 * one-key screen hands over an access code instead (handleAccessCode).
 */
class OauthHandler {
  /**
   * Called by the page's doOauthLogin with the fragment and its url.
   */
  void handleOauth(Fragment fragment, String url) {
    HttpRequest.newPost()
        .setUrl("https://m.operatorapi.example/openapiv2/oauth.html")
        .addParam("code", readCode(CookieManager.getInstance().getCookie(url)))
        .addParam("device", SdkContext.getInstance().getUserRequestBody())
        .sendJson(OauthModel.class, exchanged(fragment.getActivity()));
  }

  /**
   * The carrier's one-key login: its access code, exchanged for the user by oauth-carrier.html,
   * which asks the carrier named by the session's SDK for the number.
   */
  void handleAccessCode(String accessCode, SessionInfo info) {
    HttpRequest.newPost()
        .setUrl("https://m.operatorapi.example/openapiv2/oauth-carrier.html")
        .addParam("access_code", accessCode)
        .addParam("carrier", info.carrier)
        .addParam("sdk", info.name)
        .addParam("sdk_version", info.version)
        .addParam("device", SdkContext.getInstance().getUserRequestBody())
        .sendJson(OauthModel.class, exchanged(null));
  }

  /**
   * Both exchanges end alike: the page (if any) is finished, and the user goes on to the login.
   */
  private static ResultCallback<OauthModel> exchanged(final Activity page) {
    return new ResultCallback<OauthModel>() {
      @Override
      public void onResult(Result<OauthModel> result) {
        // The page has done its part either way.
        if (page != null) {
          page.finish();
        }

        final UserModel user = result.getData() == null ? null : result.getData().user;
        if (!result.isSuccess() || user == null || !user.isValid()) {
          LoginManager.getInstance().failLogin(new Result<>(result, user));
          return;
        }

        // The check decides whether the user may play, and its result is the login's. A passed
        // check stores the user (persisted, observers told) and starts the user's session; the
        // game hears of the login from the login's own steps (LoginManager.continueLogin). A
        // refused one (606 to 609) ends the login with its code: the user is not kept, and a user
        // still logged in keeps their session.
        SdkContext.getInstance().getAntiController().requestUser(user, false, true,
            new ResultCallback<Object>() {
              @Override
              public void onResult(Result<Object> checked) {
                if (!AccountResults.isSuccessCode(checked)) {
                  LoginManager.getInstance().failLogin(new Result<>(checked, user));
                  return;
                }
                SdkContext.getInstance().setUser(user);
                LoginManager.getInstance().completeLogin(new Result<>(checked, user));
              }
            });
      }
    };
  }

  private static String readCode(String cookies) {
    if (TextUtils.isEmpty(cookies)) {
      return "";
    }
    for (String cookie : cookies.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && "code".equals(pair[0])) {
        return pair[1];
      }
    }
    return "";
  }
}
