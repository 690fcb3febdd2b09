package cn.m4399.operate.floatball.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.NoticeData;
import cn.m4399.operate.component.JumpRouter;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * Drives the float-ball popups for the logged-in user and reacts to user changes from the observed
 * subject.
 */
public class PopupManager implements PopupFactory.PopupCallback, Observer {
    private PopupController popupWindow;

    /**
     * When any of these is set, showIfAllowed skips startPopup. All three are cleared on logout.
     */
    private boolean paused, created, suspended;
    private boolean vipChecked = false;
    private boolean promptShown = false;
    private boolean startupShown = false;

    private String uid;
    private UserCenterDialog indexPanel;

    /**
     * The platform's user-centre page.
     */
    private static final String USER_CENTER_URL = "https://m.service.example/user-center.html";

    /**
     * Registers with the subject, so update receives every notification it sends.
     */
    public PopupManager(Observable subject) {
        subject.addObserver(this);
    }

    /**
     * Shown at most once per uid, because consumeFirstCreate clears the stored flag on its first
     * read.
     */
    private void showClosePrompt() {
        if (new PopupPrefs().consumeFirstCreate()) {
            popupWindow.show(new PopupFactory.PopupBuilder()
                    .setTitle(ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_fab_close_prompt")))
                    .setContent(ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_fab_close_prompt_content")))
                    .build());
        }
    }

    private void startPopup() {
        resetSession();
        createPopup();
    }

    /**
     * A session's ball is made for the game's current activity: the window of an earlier session
     * goes, and the new one is initialised by the next createPopup.
     */
    private void resetSession() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow.setCallback(null);
        }
        popupWindow = new PopupController(PopupFactory.create(provider().getActivity()));
        created = false;
    }

    /**
     * Order matters: init only before creation, then the callback, the one-time prompt, and the
     * red dot. The red dot also starts the VIP and message checks. Any exception is reported under
     * the create tag and not rethrown.
     */
    private void createPopup() {
        try {
            if (!created) {
                popupWindow.init();
                created = true;
            }

            popupWindow.setCallback(this);

            showClosePrompt();

            requestRedDot();
        } catch (Exception e) {
            new ErrorReport()
                    .setTag("operate.popwindow.create")
                    .setException(e)
                    .report();
            e.printStackTrace();
        }
    }

    private void requestVipState() {
        // The VIP state is asked through the coupon module. Nothing sets it (getCoupon() stays
        // null), so the message prompt follows at once.
        if (provider().getCoupon() == null) {
            showMessagePrompt();
            return;
        }
        provider().getCoupon();

        new ResultCallback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                // vipChecked keeps the coupon fetch to once per session; a new login clears it.
                if (result.getData() != null
                        && result.getData().toJsonObject() != null
                        && result.getData().toJsonObject().optInt("code", 0) == 200
                        && !vipChecked) {
                    vipChecked = true;
                    provider().getCoupon();
                    throw null;
                }

                showMessagePrompt();
            }
        };

        throw null;
    }

    /**
     * The red-dot request and the VIP check start together. A reply arriving after dismissPopup
     * has cleared the window is ignored.
     */
    private void requestRedDot() {
        new RedDotChecker().check(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (popupWindow == null || !result.isSuccess()) {
                    return;
                }

                popupWindow.setRedDotVisible(true);
            }
        });

        requestVipState();
    }

    private void fetchNotice() {
        new NoticeListRequest().request(new ResultCallback<NoticeData>() {
            @Override
            public void onResult(Result<NoticeData> result) {
                if (!result.isSuccess()) {
                    return;
                }
                final NoticeData data = result.getData();
                // The value is true when this notice time was already prompted, so only a notice
                // seen for the first time is shown; the call also marks it as seen.
                final boolean prompted = new PopupPrefs().markNoticePrompted(
                        data.getJson().optString("time"));
                if (popupWindow != null && !prompted) {
                    popupWindow.showWithListener(new PopupFactory.PopupBuilder()
                            .setTitle(data.getJson().optString("title"))
                            .setContent(data.getJson().optString("content"))
                            .setButtonShown(!TextUtils.isEmpty(data.getJson().optString("url")))
                            .setAutoHide(true)
                            .build(), new PopupFactory.PopupDismissListener() {
                        @Override
                        public void onDismiss(boolean byButton) {
                            // The button leads to the notice's url
                            if (byButton) {
                                JumpRouter.handleJumpUrl(provider().getActivity(), null,
                                        data.getJson().optString("url"));
                            }
                        }
                    });
                }
            }
        });

    }

    private void showMessagePrompt() {
        new ConfigRequester().requestData(new ResultCallback<NoticeData>() {
            @Override
            public void onResult(Result<NoticeData> result) {
                // The notice list is fetched whether or not the config request succeeded.
                fetchNotice();

                if (popupWindow == null || !result.isSuccess()) {
                    return;
                }

                final String msgId = result.getData().getJson().optString("id");
                // The message prompt appears at most once per session and only for an id not
                // marked read. Otherwise the window is refreshed only while the ball has not been
                // clicked.
                // An empty id means the user has no message.
                if (!promptShown && !TextUtils.isEmpty(msgId) && !new PopupPrefs().isMsgRead(msgId)) {
                    popupWindow.showWithListener(new PopupFactory.PopupBuilder()
                            .setContent(ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_fab_msg_prompt")))
                            .setButtonShown(true)
                            .setAutoHide(true)
                            .build(), new PopupFactory.PopupDismissListener() {
                        @Override
                        public void onDismiss(boolean byButton) {
                            // The button opens the user centre, where the messages are
                            if (byButton) {
                                onBallClick();
                            }
                        }
                    });
                    popupWindow.setRedDotVisible(true);
                    promptShown = true;
                } else if (new PopupPrefs().hasNotClickedBall()) {
                    popupWindow.setRedDotVisible(true);
                }
            }
        });
    }

    private void delayedInit() {
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // The delay is 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Still logged in, and the game's activity in front: the ball comes.
                if (uid != null && EnvUtils.isActive(provider().getActivity())) {
                    showIfAllowed();
                }
            }
        }, 100);
    }

    private SdkContext provider() {
        return SdkContext.getInstance();
    }

    /**
     * Nothing without a logged-in user. A ball already made shows again (the user centre hid it),
     * unless it is paused or the user closed it; otherwise a new ball is made.
     */
    public void showIfAllowed() {
        if (uid == null) {
            return;
        }
        if (created || paused || suspended) {
            if (popupWindow != null && !paused && !suspended) {
                popupWindow.setVisible(true);
            }
            return;
        }

        startPopup();
    }

    /**
     * Whether the float ball exists.
     */
    public boolean isExists() {
        return popupWindow != null;
    }

    /**
     * Called after a login: the ball's red dot is checked again for the logged-in user. Does
     * nothing before the ball is made.
     */
    public void refreshState() {
        if (popupWindow == null || !created) {
            return;
        }

        requestRedDot();
    }

    /**
     * Clearing uid makes the next login count as a first login, with or without a window.
     */
    public void dismissPopup() {
        uid = null;
        if (popupWindow == null) {
            return;
        }

        popupWindow.dismiss();
        popupWindow.setCallback(null);
        popupWindow = null;
    }

    public void setPopupHidden() {
        if (popupWindow != null) {
            popupWindow.setVisible(false);
        }
    }

    /**
     * The ball was tapped: the user centre opens for the current user on the game's activity. The
     * panel is kept and shown again on the next tap; one whose page did not load (an error, or
     * another user since) or made on another activity is made anew. Closing it brings the ball
     * back. The red dot goes until the next check; a user who never tapped the ball has it on.
     */
    @Override
    public void onBallClick() {
        final Activity activity = provider().getActivity();
        if (!EnvUtils.isActive(activity)) {
            return;
        }
        new PopupPrefs().setBallClicked();
        if (popupWindow != null) {
            popupWindow.setRedDotVisible(false);
        }
        if (indexPanel == null || !indexPanel.isLoaded() || indexPanel.getOwnerActivity() != activity) {
            indexPanel = new UserCenterDialog(activity, USER_CENTER_URL);
            indexPanel.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showIfAllowed();
                }
            });
        }
        indexPanel.show();
    }

    /**
     * The user closed the ball: it stays away until the next login.
     */
    @Override
    public void onBallClosed() {
        suspended = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            final UserModel user = (UserModel) arg;

            // An empty uid means logout: the panel is dropped, the popup dismissed and the state
            // flags cleared.
            if (TextUtils.isEmpty(user.uid)) {
                if (indexPanel != null) {
                    indexPanel.clearPage();
                    if (indexPanel.isShowing()) {
                        indexPanel.dismiss();
                    }
                    indexPanel = null;
                }

                dismissPopup();

                created = false;
                paused = false;
                suspended = false;
            } else {
                // The first uid after logout starts a new session and resets the per-session
                // flags. A switch to another uid only marks the panel for reload.
                if (uid == null) {
                    uid = user.uid;
                    resetSession();
                    delayedInit();
                    vipChecked = false;
                    promptShown = false;
                } else if (!TextUtils.equals(user.uid, uid)) {
                    uid = user.uid;
                    if (indexPanel != null) {
                        indexPanel.setLoaded(false);
                    }
                }
            }

            // Every user notification hides the window, whatever the branch.
            if (popupWindow != null) {
                popupWindow.setVisible(false);
            }
        }
    }
}
