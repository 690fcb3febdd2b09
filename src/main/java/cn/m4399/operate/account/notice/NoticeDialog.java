/*
 * Shows a notice dialog with a title and a message in aligned text views over the SdkContext
 * activity. bindViews fills the views. Taps on links in the message come back through onResult and
 * are passed to JumpRouter with the tapped data.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.MiscUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.ui.BaseDialog;

public class NoticeDialog extends BaseDialog implements ResultCallback<String> {
    private final String title;
    /**
     * Not final, because bindViews rewrites the line breaks in place.
     */
    private String message;

    public NoticeDialog(String title, String message) {
        super(
                SdkContext.getInstance().getActivity(),
                new DialogBuilder()
                        .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                        .setLayout(ResUtils.getLayoutId("m4399_ope_notice_main_dialog"))
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.title = title;
        this.message = message;
    }

    @Override
    public void onResult(Result<String> result) {
        // Runs for link taps in the message, because bindViews registers this dialog as the label
        // listener.
        JumpRouter.handleJumpUrl(SdkContext.getInstance().getActivity(), this, result.getData());
    }

    @Override
    protected void initViews() {
        setClickListener(
                ResUtils.getViewId("m4399_ope_id_base_dialog_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        // Called after the close listener is attached.
        initData();
    }

    @Override
    protected void bindViews() {
        ((MaxHeightScrollView) findViewById(ResUtils.getViewId("m4399_ope_id_scroll_tip_text")))
                .setMaxHeight(ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_operate_notice_dialog_max_height")));
        AlignTextView tvTitle = findViewById(ResUtils.getViewId("m4399_ope_id_atv_title"));
        // An empty title leaves the title view as the layout defines it.
        if (MiscUtils.allNotEmpty(title)) {
            tvTitle.setAlignText(title, ResUtils.getColorId("m4399_ope_color_333333"), 4f, 16);
        }
        if (MiscUtils.allNotEmpty(message)) {
            // Converts only "\r\n" pairs: "a\r\nb" becomes "a<br/>b", and a bare "\n" stays
            // unchanged.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage = findViewById(ResUtils.getViewId("m4399_ope_id_atv_message"));
            atvMessage.setAlignText(
                    message, ResUtils.getColorId("m4399_ope_color_666666"), 3f, 14);
            atvMessage.setOnALabelClick(this);
        }
    }
}
