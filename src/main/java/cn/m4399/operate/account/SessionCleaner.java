/*
 * Ends a user's platform session. onSessionEnd sends the logout notice for a given user, as
 * happens for the previous user after a switch, and signs out of SdkContext only when onlyCache is
 * true. logout works on the current user: a valid user's notice is sent, then the local state is
 * always cleared. Clearing runs in this order: SdkContext sign-out, an empty User saved as not
 * logged in, the controller from getAntiController reset, the listener's onLogout, and closing SDK
 * windows on the current activity. Both logout requests ignore their responses.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.User;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

class SessionCleaner {
  /**
   * 发送登出通知。
   *
   * @param user User going to logout.
   */
  private static void postLogoutRequest(UserModel user) {
    final Map<String, String> data = new HashMap<>();
    // Built from the given user's uid rather than the current user's, because after a switch
    // SdkContext already holds the new user.
    data.put("device", SdkContext.getInstance().buildRequestBody(user.uid));
    data.put("state", user.state);
    HttpRequest.newPost()
        .setUrl("https://api.example/openapiv2/oauth-out.html")
        .addParams(data)
        .send(
            new ResultCallback<HttpResponse>() {
              @Override
              public void onResult(Result<HttpResponse> result) {
                // Ignore.
              }
            });
  }

  static void onSessionEnd(UserModel user, final boolean onlyCache) {
    // An invalid user, for example when no one was logged in before the switch, sends nothing.
    if (user.isValid()) {
      SessionCleaner.postLogoutRequest(user);
    }

    if (SdkContext.getInstance().getCoupon() != null) {
      SdkContext.getInstance().getCoupon();
      throw null;
    }

    // With false, which is what LoginManager passes after a switch, the new user stays signed in.
    if (onlyCache) {
      LoginFlow.signOut();
    }
  }

  /**
   * 清除登录状态：已登录时上报退出请求，随后清除本地登录态并分发登出事件。
   */
  static void logout(final boolean onlyCache) {
    final UserModel user = SdkContext.getInstance().getUser();
    // 登录态则上报登出，不管如何都清除本地缓存状态
    if (user.isValid()) {
      if (SdkContext.getInstance().getCoupon() != null) {
        SdkContext.getInstance().getCoupon();
        throw null;
      }

      // Params for logout
      final Map<String, String> data = new HashMap<>();
      // Uses the current user's body, which is still set because this runs before signOut.
      data.put("device", SdkContext.getInstance().getUserRequestBody());
      data.put("state", user.state);

      HttpRequest.newPost()
          .setUrl("https://api.example/openapiv2/oauth-out.html")
          .addParams(data)
          .sendJson(
              NoticeData.class,
              new ResultCallback<NoticeData>() {
                @Override
                public void onResult(Result<NoticeData> result) {
                  // Ignore.
                }
              });
    }

    // 记录退出
    LoginFlow.signOut();
    // 维护缓存中的登录状态
    UserStore.save(false, new User());

    // Listeners get onLogout only after the stored user and this controller have been reset.
    SdkContext.getInstance().getAntiController().reset();
    // 分发
    OperateCore.getInstance().getAccountListener().onLogout(onlyCache);
    LogoutHelper.logoutWithActivity(SdkContext.getInstance().getActivity());
  }
}
