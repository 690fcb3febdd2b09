/*
 * Shows the login agreement fetched for LoginCheckCallback and turns the user's button choice into
 * a result for the login. Each button passes its action string from AgreementInfo to
 * onAgreementButton. "ok" needs network and reports success, "kill_process" reports code 5, and
 * "cancel" reports code 1 with the disagreement message. Links tapped in the title, content or
 * read label come back through onResult and go to JumpRouter together with this dialog.
 * Constructing the dialog also stores true under "key_need_agree".
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.provider.PayloadStub;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.CommonDialog;

/**
 * 登录协议弹窗
 */
class AgreementDialog extends CommonDialog implements ResultCallback<String> {

  /**
   * Supplies the three texts that initViews lays out.
   */
  private final AgreementInfo agreement;

  AgreementDialog(Activity activity, AgreementInfo agreement, ResultCallback<Void> callback) {
    // The positive button shows agreeText and runs agreeAction; the negative one shows
    // disagreeText and runs disagreeAction. An empty text gives that button a null label.
    super(activity,
        new BaseDialog.DialogBuilder()
            .setLayout(ResUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
            .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
            .setPositive(
                TextUtils.isEmpty(agreement.agreeText) ? null : Html.fromHtml(agreement.agreeText),
                (dialog, which) -> onAgreementButton(dialog, agreement.agreeAction, callback))
            .setNegative(
                TextUtils.isEmpty(agreement.disagreeText)
                    ? null
                    : Html.fromHtml(agreement.disagreeText),
                (dialog, which) ->
                    onAgreementButton(dialog, agreement.disagreeAction, callback)));
    // The owner activity is what onResult passes to JumpRouter and what
    // StatusBarHelper.applyForDialog checks for immersion.
    setOwnerActivity(activity);
    this.agreement = agreement;

    // Set on every construction, before the dialog is shown.
    Preferences.putBoolean("key_need_agree", true);
  }

  /**
   * Any action other than the three cases does nothing, so the dialog stays open and the callback
   * is never called. A null action throws NullPointerException at the string switch.
   */
  private static void onAgreementButton(
      DialogInterface dialog, String action, ResultCallback<Void> callback) {
    PayloadStub payload =
        SdkContext.getInstance()
            .getPayload();
    switch (action) {
      case "ok":
        // Without network the dialog stays open and the callback is not called, so the user can
        // tap again.
        if (!EnvUtils.isNetworkAvailable()) {
          UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_share_pic_down_error"));
          return;
        }

        dialog.dismiss();
        if (payload != null) {
          throw null;
        }

        callback.onResult(Result.SUCCESS);
        break;

      case "kill_process":
        dialog.dismiss();
        // LoginResultCallback treats code 5 as the signal to kill the app.
        callback.onResult(new Result<>(5, false, ResUtils.getStringId("m4399_ope_quit_game")));
        break;

      case "cancel":
        dialog.dismiss();
        // LoginResultCallback passes this failure to the login's caller as code 24.
        callback.onResult(
            new Result<>(
                1, false, ResUtils.getStringId("m4399_ope_account_login_disagreement")));
        if (payload != null) {
          throw null;
        }
        break;
    }
  }

  @Override
  public void onResult(Result<String> result) {
    // Link taps from the three AlignTextViews arrive here with the link as the result's data.
    JumpRouter.handleJumpUrl(getOwnerActivity(), this, result.getData());
  }

  @Override
  protected void initViews() {
    // 最大高度
    MaxHeightScrollView scrollView =
        (MaxHeightScrollView) findViewById(ResUtils.getViewId("m4399_ope_id_msv_read"));
    // 70dp in pixels, for example 210px at density 3, caps the scroll view so that longer text
    // scrolls inside the dialog.
    int value =
        (int)
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                70,
                ResUtils.getResources().getDisplayMetrics());
    scrollView.setMaxHeight(value);

    AlignTextView tvTitle = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_atv_title"));
    AlignTextView tvContent =
        (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_atv_content"));
    AlignTextView tvRead = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_atv_read"));

    tvTitle.setAlignText(agreement.title, ResUtils.getColorId("m4399_ope_color_333333"), 4.5F, 16);
    tvContent.setAlignText(agreement.content, ResUtils.getColorId("m4399_ope_color_333333"), 4.0F, 14);
    tvRead.setAlignText(agreement.readLabel, ResUtils.getColorId("m4399_ope_color_666666"), 4.0F, 10);

    tvTitle.setOnALabelClick(this);
    tvContent.setOnALabelClick(this);
    tvRead.setOnALabelClick(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // 先隐藏占位视图，延迟 500ms 后再显示
    View placeholder = findViewById(ResUtils.getViewId("m4399_ope_id_agreement_placeholder"));
    // Runs on every focus change, gained or lost, so each change hides the placeholder and
    // schedules it to reappear 500ms later.
    placeholder.setVisibility(View.GONE);
    placeholder.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            placeholder.setVisibility(View.VISIBLE);
          }
        },
        500);
  }
}
