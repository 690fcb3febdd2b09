/*
 * Saves the checked user through UserStore whether valid or not. The game's onLogin is called only
 * for a valid user, and only once init has set a listener.
 */
package cn.m4399.operate;

/**
 * Tells the game side about a user whose check passed: the game-side login state is saved and,
 * for a valid user, the game's account listener hears onLogin (not a switch: the same user).
 */
public class LoginNotifier {

    public static void notifyLogin(boolean valid, User user) {
        UserStore.save(valid, user);

        OperateCore.AccountListener listener = OperateCore.getInstance().getAccountListener();
        if (valid && listener != null) {
            listener.onLogin(false, user);
        }
    }
}
