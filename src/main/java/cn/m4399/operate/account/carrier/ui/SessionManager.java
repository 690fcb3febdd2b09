/*
 * Process-wide singleton that keeps the current login Session and one shared LoginLabels. The
 * instance is created lazily by the holder class on first getInstance().
 */
package cn.m4399.operate.account.carrier.ui;

import android.annotation.SuppressLint;

import cn.m4399.operate.Digests;

public class SessionManager {
    private final String token =
            Digests.sha1(String.valueOf(System.currentTimeMillis())).toUpperCase();
    private final CarrierStub stub = new CarrierStub();
    private final SessionHolder sessionHolder = new SessionHolder();
    private final LoginLabels labelBinder = new LoginLabels();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return SessionManagerHolder.instance;
    }

    public LoginLabels getLabelBinder() {
        return labelBinder;
    }

    /**
     * Returns null until setSession has been called.
     */
    public Session getSession() {
        return sessionHolder.getSession();
    }

    /**
     * The session the next one-key screen reads; it replaces the previous one.
     */
    public void setSession(Session session) {
        sessionHolder.setSession(session);
    }


    private static final class SessionManagerHolder {
        @SuppressLint("StaticFieldLeak")
        private static final SessionManager instance = new SessionManager();
    }
}
