/*
 * show stores the callback statically, then starts OperateActivity with this fragment and the
 * title and button label as extras. setupViews wires the button to submit. submit checks both
 * trimmed fields, shows a loading dialog and posts them with the user's state and device body. On
 * success it reloads the user before the callback fires and the page closes, so listeners see the
 * refreshed user. On failure it dismisses the loading dialog and shows the server's message.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.ActivityLauncher;
import cn.m4399.operate.util.ui.BaseFragment;
import cn.m4399.operate.util.ui.LoadingDialog;

/**
 * Real-name form of the user centre: the user's name and id card number, sent to the platform.
 * After a bind the platform accepts, the user is loaded again and the callback hears success once.
 * The callback is static because the page is started by class.
 */
public class NewBindIdCardFragment extends BaseFragment {
    private static final String KEY_BUTTON_NAME = "NewBindIdCardFragment.KEY_BUTTON_NAME";
    /**
     * Each show overwrites it, so only the latest caller hears the result.
     */
    private static ResultCallback<Void> callback;

    public static void show(Activity activity, String title, String btnName, ResultCallback<Void> callback) {
        NewBindIdCardFragment.callback = callback;
        ActivityLauncher.of(activity, OperateActivity.class)
                .fragment(NewBindIdCardFragment.class)
                .extra("AbsFragment.KEY_FRAGMENT_TITLE", title)
                .extra(KEY_BUTTON_NAME, btnName)
                .start();
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_new_bind_id_card_fragment");
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        final EditText name = findView(ResUtils.getViewId("m4399_ope_id_et_real_name"));
        final EditText idCard = findView(ResUtils.getViewId("m4399_ope_id_et_id_card"));
        Button submit = findView(ResUtils.getViewId("m4399_ope_id_btn_bind_id_card"));
        // The label comes from the show extras, not from the layout.
        submit.setText(getArguments().getString(KEY_BUTTON_NAME));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a field holding only spaces counts as empty in submit.
                submit(name.getText().toString().trim(), idCard.getText().toString().trim());
            }
        });
    }

    private void submit(String name, String idCard) {
        // Either field empty, for example a name of only spaces that trims to nothing, stops here
        // with a toast and sends no request.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_bind_id_card_incomplete"));
            return;
        }

        // Dismissed on every response path, so a failed or successful request both remove it.
        final LoadingDialog loading = LoadingDialog.show(getActivity(), ResUtils.getStringId("m4399_ope_loading"));
        HttpRequest.newPost()
                .setUrl("https://api.example/openapiv2/realname-bind.html")
                .addParam("state", SdkContext.getInstance().getUser().state)
                .addParam("device", SdkContext.getInstance().getUserRequestBody())
                .addParam("name", name)
                .addParam("idcard", idCard)
                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        // A refused bind keeps the form open with the platform's message.
                        if (!result.isSuccess()) {
                            loading.dismiss();
                            UiUtils.showToast(result.getMessage());
                            return;
                        }
                        // The user reload's own result is ignored: the loading dialog closes, the
                        // callback fires and the page closes even if the reload fails.
                        SdkContext.getInstance().loadUser(new ResultCallback<UserModel>() {
                            @Override
                            public void onResult(Result<UserModel> user) {
                                loading.dismiss();
                                // Nulled after the call, so a second success in the same process
                                // reports nothing unless show sets a new callback.
                                if (callback != null) {
                                    callback.onResult(Result.SUCCESS);
                                    callback = null;
                                }
                                close();
                            }
                        });
                    }
                });
    }
}
