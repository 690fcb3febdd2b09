/*
 * Keeps per-user flags for the float ball in Preferences. Each key ends with the uid read at call
 * time, so results follow whichever user is logged in. It records whether the first-create prompt
 * was used, whether the ball was tapped, and which notice times were already prompted. It also
 * compares a message id with a stored one.
 */
package cn.m4399.operate.floatball.popup;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.SdkContext;

public class PopupPrefs {

    private String firstCreateKey() {
        return "key_first_create_ball_" + provider().getUser().uid;
    }

    private String clickedBallKey() {
        return "key_has_clicked_ball_" + provider().getUser().uid;
    }

    private String promptNoticeKey(String time) {
        return "key_has_prompt_notice_" + provider().getUser().uid + "_" + time;
    }

    private String newMsgKey() {
        return "key_has_click_new_msg_" + provider().getUser().uid;
    }

    private SdkContext provider() {
        return SdkContext.getInstance();
    }

    public boolean isMsgRead(String id) {
        // A null stored value never equals id; id itself must not be null.
        return id.equals(Preferences.getString(newMsgKey(), null));
    }

    // Returns whether this notice was already prompted, and marks it as prompted
    boolean markNoticePrompted(String noticeTime) {
        // One key per notice time, so a notice with a new time prompts again.
        final boolean prompted = Preferences.getBoolean(promptNoticeKey(noticeTime), false);
        if (!prompted) {
            Preferences.putBoolean(promptNoticeKey(noticeTime), true);
        }
        return prompted;
    }

    boolean consumeFirstCreate() {
        // Defaults to true, so the first call for a uid returns true and stores false; every later
        // call returns false.
        final boolean shouldShow = Preferences.getBoolean(firstCreateKey(), true);
        if (shouldShow) {
            Preferences.putBoolean(firstCreateKey(), false);
        }
        return shouldShow;
    }


    boolean hasNotClickedBall() {
        return !Preferences.getBoolean(clickedBallKey(), false);
    }

    /**
     * The user tapped the ball.
     */
    void setBallClicked() {
        Preferences.putBoolean(clickedBallKey(), true);
    }


}
