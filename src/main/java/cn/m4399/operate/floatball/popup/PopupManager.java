package cn.m4399.operate.floatball.popup;

import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.ConfigRequester;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpResponse;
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
        final PopupPrefs prefs = new PopupPrefs();
        if (prefs.consumeFirstCreate()) {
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

    private void resetSession() {
        provider().getPayload();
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

                popupWindow.refresh(true);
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
                final boolean shouldPrompt = new PopupPrefs().shouldPromptNotice(
                        data.getJson().optString("time"));
                if (popupWindow != null && !shouldPrompt) {
                    popupWindow.showWithListener(new PopupFactory.PopupBuilder()
                            .setTitle(data.getJson().optString("title"))
                            .setContent(data.getJson().optString("content"))
                            .setButtonShown(!TextUtils.isEmpty(data.getJson().optString("url")))
                            .setAutoHide(true)
                            .build(), new PopupFactory.PopupDismissListener() {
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
                if (!promptShown && !new PopupPrefs().isMsgRead(msgId)) {
                    popupWindow.showWithListener(new PopupFactory.PopupBuilder()
                            .setContent(ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_fab_msg_prompt")))
                            .setButtonShown(true)
                            .setAutoHide(true)
                            .build(), new PopupFactory.PopupDismissListener() {
                    });
                    popupWindow.refresh(true);
                    promptShown = true;
                } else if (new PopupPrefs().hasNotClickedBall()) {
                    popupWindow.refresh(true);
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
                provider().getActivity();
                provider().getPayload();
            }
        }, 100);
    }

    private SdkContext provider() {
        return SdkContext.getInstance();
    }

    public void showIfAllowed() {
        if (created || paused || suspended) {
            PopupFactory.create(provider().getActivity());

            OperateCore.getInstance().getConfig();
            throw null;
        }

        startPopup();
    }

    /**
     * Called after a login: the ball's red dot is checked again for the logged-in user. Does
     * nothing without a window.
     */
    /**
     * Whether the float ball exists.
     */
    public boolean isExists() {
        return popupWindow != null;
    }

    public void refreshState() {
        if (popupWindow == null) {
            return;
        }

        requestRedDot();
    }

    /**
     * Does nothing without a window. Clearing uid makes the next login count as a first login.
     */
    public void dismissPopup() {
        if (popupWindow == null) {
            return;
        }

        popupWindow.dismiss();
        popupWindow.setCallback(null);
        popupWindow = null;

        uid = null;
    }

    public void setPopupHidden() {
        if (popupWindow != null) {
            popupWindow.setVisible(false);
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
