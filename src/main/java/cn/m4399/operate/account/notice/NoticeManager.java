/*
 * Fetches a notice and, on success, shows it in a NoticeDialog. When the dialog closes, the notice
 * is dismissed on the server if the user ticked the "don't remind" box. Either way, a VIP notice
 * request follows. A failure with code 10605 skips the dialog and goes straight to the VIP
 * request. Any other failure ends the flow.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.m4399.operate.NoticeSupport;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class NoticeManager {

    /**
     * Created eagerly when the class loads; the private constructor stops other instances.
     */
    private static final NoticeManager instance = new NoticeManager();

    private NoticeManager() {
        super();
    }

    public static NoticeManager getInstance() {
        return instance;
    }

    public void showNotice() {
        // Runs before the fetch on every call.
        NoticeSupport.prepare();

        NoticeApi.fetchNotice(
                new ResultCallback<NoticeApi.Notice>() {
                    @Override
                    public void onResult(Result<NoticeApi.Notice> result) {
                        if (result.isSuccess()) {
                            final NoticeApi.Notice notice = result.getData();
                            NoticeDialog dialog = new NoticeDialog(notice.title, notice.message);
                            dialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface d) {
                                            // The checkbox is read on dismiss, so its state at
                                            // closing is what counts, however the dialog was
                                            // closed.
                                            CheckBox cbSelectNotTip =
                                                    ((NoticeDialog) d)
                                                            .findViewById(
                                                                    ResUtils.getViewId(
                                                                            "m4399_ope_id_cb_select_not_tip"));
                                            if (cbSelectNotTip.isChecked()) {
                                                // notice.id is captured as final from the fetched
                                                // result, so the id sent is the one shown.
                                                NoticeApi.closeNotice(notice.id);
                                            }

                                            new VipNoticeManager().requestNotice();
                                        }
                                    });
                            dialog.show();
                        } else if (result.getCode() == 10605) {
                            new VipNoticeManager().requestNotice();
                        }
                    }
                });
    }
}
