/*
 * Part of the API stand-in (not the real server): its accounts, one-time login codes and login
 * states.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The API stand-in's own state: accounts, one-time login codes and login states.
 */
public final class State {

    /** One platform account. */
    public static final class Account {
        public final String uid;
        public final String name;
        public String nick;
        public String phone = "";
        public boolean idChecked;
        // When the account's trial began on the platform's clock (its first check); 0 before.
        public long trialStart;

        Account(String uid, String name) {
            this.uid = uid;
            this.name = name;
            this.nick = name;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private int nextUid = 10001;
    // How far a run has moved the platform's clock on from the wall clock.
    private long clockOffset;

    /** The platform's time: the wall clock, moved on as a run moves its own (advanceClock). */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public synchronized Account createAccount(String name) {
        Account account = new Account(String.valueOf(nextUid++), name);
        accounts.put(account.uid, account);
        return account;
    }

    public synchronized Account account(String uid) {
        return accounts.get(uid);
    }

    /** The account whose bound phone is this number, or null. */
    public synchronized Account byPhone(String phone) {
        for (Account account : accounts.values()) {
            if (account.phone.equals(phone)) {
                return account;
            }
        }
        return null;
    }

    /** A one-time code, as the login page hands out after the user signs in. */
    public synchronized String issueCode(Account account) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, account.uid);
        return code;
    }

    /** Exchanges a code for a new login state; null when the code is unknown or used. */
    public synchronized String exchange(String code) {
        String uid = codes.remove(code);
        if (uid == null) {
            return null;
        }
        String state = UUID.randomUUID().toString().replace("-", "");
        states.put(state, uid);
        return state;
    }

    /** The account logged in under a state, or null. */
    public synchronized Account byState(String state) {
        String uid = states.get(state);
        return uid == null ? null : accounts.get(uid);
    }

    public synchronized boolean logout(String state) {
        return states.remove(state) != null;
    }
}
