/*
 * Builds a non-cancelable CommonDialog from PopupData's title, content and button names, and gives
 * the builder the two button listeners. The close and service listeners come later through chained
 * setters and are applied in bindViews, so they must be set before bindViews runs. The service
 * icon needs both its listener and a service url.
 */
package cn.m4399.operate.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.CommonDialog;

/**
 * Shows a PopupData: title, content, up to two buttons, the close icon and the customer service
 * icon. The back key does not close it; its buttons and icons act through the listeners given.
 */
public class PopupDialog extends CommonDialog {
    private final PopupData data;
    private View.OnClickListener closeListener;
    private View.OnClickListener serviceListener;

    public PopupDialog(Activity activity, PopupData data,
                       DialogInterface.OnClickListener firstListener,
                       DialogInterface.OnClickListener secondListener) {
        super(activity, new DialogBuilder()
                .setLayout(ResUtils.getLayoutId("m4399_ope_popup_dialog"))
                .setCancelable(false)
                .setTitle(data.title)
                .setMessage(data.content)
                .setPositive(label(data.firstButton), firstListener)
                .setNegative(label(data.secondButton), secondListener));
        // Kept for bindViews, which reads the service url.
        this.data = data;
    }

    /**
     * A button without a name is not shown.
     */
    private static CharSequence label(PopupData.Button button) {
        return TextUtils.isEmpty(button.name) ? null : button.name;
    }

    public PopupDialog setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public PopupDialog setServiceListener(View.OnClickListener listener) {
        serviceListener = listener;
        return this;
    }

    /**
     * The close icon shows with its listener; the service icon also needs the popup's service url.
     */
    @Override
    protected void bindViews() {
        super.bindViews();

        int close = ResUtils.getViewId("m4399_ope_id_iv_close");
        // Visibility depends only on the listener: a popup without close_button still shows the
        // icon once a listener is set.
        setViewVisible(close, closeListener != null);
        setClickListener(close, closeListener);

        int service = ResUtils.getViewId("m4399_ope_id_iv_service");
        setViewVisible(service, serviceListener != null && !TextUtils.isEmpty(data.service.url));
        // The listener is attached even when the icon is hidden; it can only fire while the view
        // shows.
        setClickListener(service, serviceListener);
    }
}
