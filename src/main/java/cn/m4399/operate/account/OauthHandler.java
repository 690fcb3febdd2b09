package cn.m4399.operate.account;

class OauthHandler {
  /**
   * Called by the page's doOauthLogin with the fragment and its url.
   */
  void handleOauth(android.support.v4.app.Fragment fragment, String url) {
    throw null;
  }
}
