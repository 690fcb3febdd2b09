/*
 * Keeps per-user payment state and reacts to user changes reported by an Observable. update
 * compares the incoming uid with the one held: a first user is recorded, an empty uid clears
 * everything, and a different uid clears and then records. Clearing executes the pending
 * RechargeTask, which cancels the payment in progress through the manager, and drops the amount,
 * account and coupons.
 */
package cn.m4399.operate.recharge;

import android.text.TextUtils;

import cn.m4399.operate.Account;
import cn.m4399.operate.AccountHolder;
import cn.m4399.operate.DialogManager;
import cn.m4399.operate.TicketStore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponStore;
import cn.m4399.operate.recharge.task.RechargeLock;
import cn.m4399.operate.recharge.task.RechargeTask;
import cn.m4399.operate.recharge.status.StatusHolder;

import java.util.Observable;
import java.util.Observer;

class RechargeSession implements Observer {
    final AccountHolder accountHolder = new AccountHolder();

    RechargeTask task;
    RechargeLock lock;
    final AmountHolder amountHolder = new AmountHolder();

    final CouponStore coupons = new CouponStore();
    final TicketStore ticket = new TicketStore();
    private String uid;
    final DialogManager dialogs = new DialogManager();

    final StatusHolder statusHolder = new StatusHolder();

    public RechargeSession() {
    }

    private void clearSession() {
        uid = null;
        lock = null;
        // The reference is dropped after executing, so the same task runs at most once.
        if (task != null) {
            task.execute();
            task = null;
        }
        amountHolder.reset();
        // The account and coupons were the user's.
        accountHolder.account = null;
        // A new group empties both coupon lists at once.
        coupons.groups = new CouponStore.CouponGroup();
    }

    Account getAccount() {
        return accountHolder.account;
    }

    void onUserLogged(String uid) {
        this.uid = uid;
        // A logout heard before any login leaves the session without an account.
        accountHolder.account = TextUtils.isEmpty(uid) ? null : new Account(uid);
    }

    private void onUserChanged(String uid) {
        // The previous user's payment, account and coupons end before the new user's start.
        clearSession();
        onUserLogged(uid);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Arguments that are not a UserModel are ignored, and a repeated notice with the same uid
        // changes nothing.
        if (arg instanceof UserModel) {
            UserModel model = (UserModel) arg;
            // User logged.
            if (uid == null) {
                onUserLogged(model.uid);
            } else if (TextUtils.isEmpty(model.uid)) {// User logout.
                clearSession();
            } else if (!TextUtils.equals(model.uid, uid)) {// User switched.
                onUserChanged(model.uid);
            }
        }
    }
}
