package cn.m4399.operate.floatball.popup;

/**
 * Window driven by PopupManager: init, show, refresh, visibility and dismissal.
 */
class PopupController {

    public void init() {
        throw null;
    }

    public void dismiss() {
        throw null;
    }

    public void show(PopupFactory.PopupInfo info) {
        throw null;
    }


    public void showWithListener(PopupFactory.PopupInfo info, final PopupFactory.PopupDismissListener listener) {
        throw null;
    }

    public void setCallback(PopupFactory.PopupCallback callback) {
        throw null;
    }

    void setVisible(boolean visible) {
        throw null;
    }

    public void refresh(boolean isShown) {
        throw null;
    }
}
