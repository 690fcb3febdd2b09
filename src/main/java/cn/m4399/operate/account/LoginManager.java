package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AgreementChecker;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.UserStore;
import cn.m4399.operate.account.carrier.ui.Carrier;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.FloatBanner;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.SdkConfig;
import cn.m4399.operate.util.ui.HtmlFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

/**
 * Single instance. Observers get the UserModel after each handled login result, and the value may
 * be null.
 */
class LoginManager extends Observable {

  private static final LoginManager instance = new LoginManager();
  // The platform's login page.
  private static final String LOGIN_PAGE = "https://m.operatorapi.example/oauth/login.html";
  private WeakReference<Activity> activityRef;
  private ResultCallback<UserModel> callback;
  private boolean resultHandled;
  private int loginType;
  private int switchText;
  private Result<UserModel> lastResult;
  // The user logged in when this login started: a switch ends that user's platform session.
  private UserModel previousUser;

  // 再次处理登录结果
  private void handleLoginResult(Result<UserModel> result) {
    // The callback is used once: it is cleared before it is called. A second result only logs a
    // warning.
    if (callback != null) {
      // Makes continueLogin return early until startLogin resets the flag.
      resultHandled = true;
      final UserModel user = result.getData();
      final int code = result.getCode();

      // 0, 100 and 200 become 16. 18, 20, 22, 23, 26, 607 and 608 pass through. Everything else
      // becomes 25, so 401 becomes 25.
      int finalCode =
              code == 0
                      || code == 200
                      || code == 100
                      ? 16
                      : code == 22
                      || code == 18
                      || code == 20
                      || code == 23
                      || code == 26
                      || code == 607
                      || code == 608
                      ? code
                      : 25;
      final ResultCallback<UserModel> callback = this.callback;
      this.callback = null;
      // 607 and 608 always report failure. Code 0 on a failed result still maps to 16 but keeps
      // success false.
      callback.onResult(
              new Result<>(
                      finalCode,
                      finalCode != 607
                              && finalCode != 608
                              && result.isSuccess(),
                      result.getMessage(),
                      user));

      setChanged();
      notifyObservers(user);
    } else {
      Logger.logError("WARNING: Login callback is NULL!");
    }
  }

  private void showGreeting(UserModel user) {
    // 登录结束，弹出欢迎 Banner
    try {
      // Any failure while building the banner is swallowed, so a greeting problem never breaks
      // login. An empty greeting returns after the layout is inflated.
      final TextView greetingView =
              (TextView) SdkConfig.inflateLayout(ResUtils.getLayoutId("m4399_ope_banner_login_greeting"));
      if (TextUtils.isEmpty(user.greeting)) {
        return;
      }

      greetingView.setText(user.greeting);
      // 行数需在绘制前的回调中获取
      greetingView
              .getViewTreeObserver()
              .addOnPreDrawListener(
                      new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        @SuppressLint("RtlHardcoded")
                        public boolean onPreDraw() {
                          // Removed on the first call so the gravity is set once. Returning false
                          // skips that draw pass, so the first frame shown already has the new
                          // gravity.
                          greetingView.getViewTreeObserver().removeOnPreDrawListener(this);

                          // 两行及以上居左
                          if (greetingView.getLineCount() > 1) {
                            greetingView.setGravity(Gravity.LEFT);
                          }

                          return false;
                        }
                      });
      // The banner appears after 1000ms. The dismiss is also posted at 1000ms with 3000ms, so it
      // closes about 4000ms from now. It goes on the main looper: a detached view's postDelayed
      // would wait until the banner attaches and so close it only after 5000ms.
      final FloatBanner banner =
              FloatBanner.create()
                      .setView(greetingView)
                      .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                      .setAnimations(android.R.style.Animation_Toast)
                      .setWidth(
                              ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_login_banner_width")))
                      .showDelayed(1000);
      new Handler(Looper.getMainLooper()).postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  banner.dismissDelayed(3000);
                }
              },
              1000);
    } catch (Throwable ignore) {
    }
  }

  private void showAgreement(final ResultCallback<Void> callback) {
    // activityRef is set by startLogin. If the activity is inactive, the callback is dropped
    // without a call.
    Activity activity = activityRef.get();
    if (!EnvUtils.isActive(activity)) {
      return;
    }

    AgreementChecker.getInstance().check(activity, callback);
  }

  static LoginManager getInstance() {
    return instance;
  }

  void fetchLabels(ResultCallback<AgreementInfo> callback) {
    HashMap<String, String> params = new HashMap<>();
    params.put("device", SdkContext.getInstance().getUserRequestBody());
    // Sends the state of the user SdkContext currently holds. The response is parsed as
    // AgreementInfo.
    params.put("state", SdkContext.getInstance().getUser().state);
    params.put("key", "sdk_login_window");
    HttpRequest.newPost()
            .setUrl("https://api.example/openapiv2/label-index.html")
            .addParams(params)
            .sendJson(AgreementInfo.class, callback);
  }

  void continueLogin() {
    // Returns once a result has been handled, until the next startLogin, and before any login
    // started (a user restored from an earlier run has nothing to continue).
    if (resultHandled || activityRef == null) {
      return;
    }

    // The activity may already be collected; requestBind checks whether it is active before using
    // it.
    final Activity activity = activityRef.get();
    LoginBindPhone.requestBind(
        activity,
        new ResultCallback<Void>() {
          @Override
          public void onResult(Result<Void> bindPhoneResult) {
            // Only a success with code 0 continues. The bind fragment reports 0 for both a bind
            // and a skip.
            if (!bindPhoneResult.isSuccess() || bindPhoneResult.getCode() != 0) {
              return;
            }

            showAgreement(
                new ResultCallback<Void>() {
                  @Override
                  public void onResult(Result<Void> result) {
                    // A refused agreement ends the flow here without calling the login callback.
                    if (!result.isSuccess()) {
                      return;
                    }

                    // 获取用户对象
                    final UserModel user =
                        SdkContext.getInstance()
                            .getUser();
                    // 缓存登录模块的结果
                    UserStore.save(user.isValid(), user.toUser());

                    // For these switch types the previous user's platform session ends (a logout
                    // notice is sent when valid; the new user stays stored) before onLogin. Only
                    // type 22 passes true.
                    if (loginType == 24
                        || loginType == 22
                        || loginType == 21
                        || loginType == 23
                        || loginType == 25) {
                      SessionCleaner.onSessionEnd(previousUser, false);
                      OperateCore.getInstance()
                          .getAccountListener()
                          .onLogin(loginType == 22, user.toUser());
                    }

                    // Order: tracker refresh, then the stored result goes to the callback, then
                    // greeting, then notice.
                    SdkContext.getInstance().getPopupManager().refreshState();
                    // 再次处理登录结果
                    handleLoginResult(lastResult);
                    // 显示欢迎语
                    showGreeting(user);
                    // 显示活动公告
                    NoticeManager.getInstance().showNotice();
                  }
                });
          }
        });
  }

  void startLogin(Activity activity, int loginType, ResultCallback<UserModel> callback) {
    // Resets the handled flag and stores what continueLogin reads later. A new call replaces the
    // previous callback.
    resultHandled = false;
    activityRef = new WeakReference<>(activity);
    this.loginType = loginType;
    this.switchText = ResUtils.getStringId("m4399_ope_account_switch");
    this.callback = callback;
    this.previousUser = SdkContext.getInstance().getUser();

    // With a SIM of a known carrier the carrier's one-key screen comes first (it falls back to the
    // page when the carrier gives no number, or the user picks another way).
    if (Carrier.detect() != Carrier.Other) {
      CarrierLogin.start(activity);
    } else {
      openLoginPage();
    }
  }

  /**
   * The platform's login page: the user signs in there, and the page hands the login over
   * (LoginWebFragment.WechatSupport.doOauthLogin).
   */
  void openLoginPage() {
    HashMap<String, String> params = new HashMap<>();
    params.put("game_key", OperateCore.getInstance().getConfig().getGameKey());
    HtmlFragment.newBuilder()
        .fragment(LoginWebFragment.class)
        .url(HttpMethod.buildUrl(LOGIN_PAGE, params))
        .navigation(1)
        .start(activityRef.get(), OperateActivity.class);
  }

  /**
   * The anti-addiction check's result for the user the page logged in: kept for continueLogin,
   * which reports it after the remaining steps.
   */
  void completeLogin(Result<UserModel> result) {
    lastResult = result;
    continueLogin();
  }

  /**
   * The login ended without a user (failed exchange, page closed): reported at once.
   */
  void failLogin(Result<UserModel> result) {
    handleLoginResult(result);
  }
}
