/*
 * Supplies the broadcast action that other code sends to close the dialog showing the
 * anti-addiction web page. The action is built once when the class loads, with the game key
 * appended, so it differs per game. OperateCore's config must therefore be available before this
 * class is first touched.
 */
package cn.m4399.operate.ui.anti;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.util.ui.BaseDialog;

/**
 * Broadcast action to close dialog with Anti Webview.
 */
public class CloseSecondaryDialog extends BaseDialog {

    public static final String closeAction = "close.secondary.dialog"
            + OperateCore.getInstance().getConfig().getGameKey();

    protected CloseSecondaryDialog() {
        super(null, null);
    }

    @Override
    protected void onClose() {
        throw new AbstractMethodError();
    }
}
