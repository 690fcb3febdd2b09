/*
 * An immutable bundle of a login screen's resource ids, its privacy text and two flags. The
 * constructor fills every field once and getters only read them, so nothing changes after
 * construction. For layouts, logo and animations, 0 means none or keep the existing one, as the
 * constructor's parameters describe. Only the screen that reads the config decides what each value
 * does; this class only carries the values.
 */
package cn.m4399.operate;

/**
 * How a one-key login screen looks and behaves: its layouts (the screen, the privacy dialog, the
 * extra views), the privacy text, the logo, the finish animations and two switches.
 */
public class LoginConfig {
    private final int layout;
    private final int dialogLayout;
    private final int extendLayout;
    private final PrivacyText privacy;
    private final int logoRes;
    private final int enterAnim;
    private final int exitAnim;
    private final boolean autoFinish;
    private final boolean privacyChecked;

    /**
     * @param layout         layout of the screen, with the ct_account_* and ct_auth_* views
     * @param dialogLayout   layout of the privacy dialog, with the ct_account_dialog_* views
     * @param extendLayout   extra views for the extension container, 0 for none
     * @param privacy        the privacy sentence with its links
     * @param logoRes        logo drawable, 0 to keep the layout's or the carrier's logo
     * @param enterAnim      animation of the next screen when this one finishes, 0 for none
     * @param exitAnim       animation of this screen when it finishes, 0 for none
     * @param autoFinish     whether a failed login finishes the screen when "other way" is hidden
     * @param privacyChecked whether the privacy box starts ticked
     */
    public LoginConfig(int layout, int dialogLayout, int extendLayout, PrivacyText privacy, int logoRes,
                       int enterAnim, int exitAnim, boolean autoFinish, boolean privacyChecked) {
        // No argument is checked. A null privacy or a 0 layout is stored as given and left to the
        // screen that reads it.
        this.layout = layout;
        this.dialogLayout = dialogLayout;
        this.extendLayout = extendLayout;
        this.privacy = privacy;
        this.logoRes = logoRes;
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        this.autoFinish = autoFinish;
        this.privacyChecked = privacyChecked;
    }

    public int getLayout() {
        return layout;
    }

    public int getDialogLayout() {
        return dialogLayout;
    }

    public int getExtendLayout() {
        return extendLayout;
    }

    public PrivacyText getPrivacy() {
        return privacy;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public int getEnterAnim() {
        return enterAnim;
    }

    public int getExitAnim() {
        return exitAnim;
    }

    public boolean isAutoFinish() {
        return autoFinish;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }
}
