/*
 * Runs the carrier one-key login. start asks the carrier's pre-login for a masked number and an
 * access code, moves to the UI thread, stores a WoSession holding the screen's config and LISTENER
 * in SessionManager, and then starts WoLoginActivity with both values. LISTENER later routes the
 * screen's outcome to OauthHandler, to the platform login page, or to LoginManager.failLogin.
 * config builds that screen's LoginConfig, and link builds its three privacy links.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import carrier.wo.WoPreLogin;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.account.carrier.ui.SessionManager;
import cn.m4399.operate.account.onekey.wo.WoLoginActivity;
import cn.m4399.operate.account.onekey.wo.WoSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;

/**
 * The carrier's one-key login, tried first when the SIM has a known carrier: the carrier's
 * pre-login gives the masked number and an access code, and WoLoginActivity shows them. Without a
 * number, or when the user picks another way, the platform's login page opens instead.
 */
class CarrierLogin {
  // The pages the privacy links open.
  private static final String CARRIER_TERMS = "https://carrier.example/wo/terms.html";
  private static final String AGREEMENT = "https://m.service.example/agreement.html";
  private static final String PRIVACY = "https://m.service.example/privacy.html";

  /**
   * The screen's outcome: the access code joins the page's login path; "other way" opens the
   * page; back cancels the login.
   */
  private static final ResultCallback<String> LISTENER = new ResultCallback<String>() {
    // Shared by every session, so it keeps no per-login state and reads the current session from
    // SessionManager.
    @Override
    public void onResult(Result<String> result) {
      if (result.isSuccess()) {
        // The cast relies on start having stored a WoSession before the screen opened, and another
        // session type here would throw.
        WoSession session = (WoSession) SessionManager.getInstance().getSession();
        // The access code and the session's SessionInfo go to OauthHandler, which carries on the
        // login.
        new OauthHandler().handleAccessCode(result.getData(), session.getInfo());
      } else if (result.getCode() == 80201) {
        LoginManager.getInstance().openLoginPage();
      } else {
        LoginManager.getInstance().failLogin(new Result<UserModel>(result.getCode(), false, result.getMessage()));
      }
    }
  };

  static void start(final Activity activity) {
    WoPreLogin.preLogin(activity, new WoPreLogin.Callback() {
      @Override
      public void onResult(final int code, final String message, final String maskedNumber,
                           final String accessCode) {
        // The carrier SDK answers on its own thread.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Any non-OK pre-login result falls back to the platform page, so a missing number
            // never fails the login.
            if (code != WoPreLogin.OK) {
              Logger.debugFormat("Carrier pre-login: %d %s", code, message);
              LoginManager.getInstance().openLoginPage();
              return;
            }
            // Must come before startActivity, since LISTENER reads this session back on success.
            SessionManager.getInstance().setSession(new WoSession(config(activity), LISTENER));
            activity.startActivity(new Intent(activity, WoLoginActivity.class)
                .putExtra(WoLoginActivity.KEY_DESENSITISED_PHONE_NO, maskedNumber)
                .putExtra(WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE, accessCode));
          }
        });
      }
    });
  }

  /**
   * The SDK's screen: its layouts, the carrier's terms and the platform's agreements as links,
   * the carrier's logo, a fade when it closes, and the privacy box left for the user to tick.
   */
  private static LoginConfig config(Activity activity) {
    // All three links share this one colour resource.
    int color = activity.getResources().getColor(ResUtils.getColorId("ct_account_color_privacy_link"));
    // format is null, so the sentence comes from the string resource, and the links fill its
    // placeholders in this order.
    PrivacyText privacy = new PrivacyText(null, ResUtils.getStringId("ct_account_privacy_format"),
        link(color, "ct_account_privacy_carrier_terms", CARRIER_TERMS),
        link(color, "ct_account_privacy_agreement", AGREEMENT),
        link(color, "ct_account_privacy_policy", PRIVACY));
    return new LoginConfig(ResUtils.getLayoutId("ct_account_login_activity"),
        ResUtils.getLayoutId("ct_account_privacy_dialog"), 0, privacy, 0,
        android.R.anim.fade_in, android.R.anim.fade_out, true, false);
  }

  private static PrivacyText.PrivacyLink link(int color, String titleName, String url) {
    // The title comes from the string resource named titleName, and the shown text is that title
    // in book-title marks, so a title X shows as 《X》.
    String title = ResUtils.getStringValue(ResUtils.getStringId(titleName));
    return new PrivacyText.PrivacyLink("《" + title + "》", color, title, url);
  }
}
