/*
 * Holds a single Session, null until set; each set replaces it.
 */
package cn.m4399.operate.account.carrier.ui;

class SessionHolder {
    private Session session;

    Session getSession() {
        return session;
    }

    void setSession(Session session) {
        this.session = session;
    }
}
