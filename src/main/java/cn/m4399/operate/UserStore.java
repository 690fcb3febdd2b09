/*
 * Holds the game-side login state as two static fields written together by save.
 */
package cn.m4399.operate;

/**
 * The login state as the game side sees it: whether a user is logged in, and which one. The login
 * flow saves it after each login, the logout saves an empty user marked invalid.
 */
public class UserStore {
    private static boolean valid;
    /**
     * Starts as an empty user, so user is non-null even before the first save.
     */
    private static User user = new User();

    public static synchronized void save(boolean valid, User user) {
        // synchronized keeps valid and user from being seen half-updated by another synchronized
        // access.
        UserStore.valid = valid;
        // A null user is kept as an empty one, so the stored user is never null.
        UserStore.user = user == null ? new User() : user;
    }
}
