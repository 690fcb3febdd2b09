/*
 * Observable holder of the current UserModel, with Persistence as its durable copy. saveUser and
 * clearUser call setChanged before notifyObservers, without which Observable skips the
 * notification. restoreUser and a successful refreshUser replace the user without notifying
 * anyone.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.Persistence;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.Observable;

class UserStore extends Observable {
    UserModel user;

    void clearUser() {
        if (user != null) {
            // The old object is emptied and persisted first, so references still held elsewhere
            // also see an empty user; observers then get a new instance.
            user.clear();
        }
        user = new UserModel();

        setChanged();
        notifyObservers(user);
    }

    /**
     * Holds the logged-in user, saves it and tells the observers.
     */
    void saveUser(UserModel user) {
        this.user = user;
        Persistence.save(user);

        setChanged();
        notifyObservers(user);
    }

    /**
     * Takes back the user saved by an earlier run, without telling the observers.
     */
    void restoreUser() {
        user = Persistence.load();
    }

    /**
     * 刷新登录状态
     */
    public void refreshUser(final ResultCallback<UserModel> callback) {
        // Fails at once, without a request, unless a user with uid and state is held.
        if (user == null || !user.isValid()) {
            callback.onResult(new Result<UserModel>(Result.FAILED));
            return;
        }

        final SdkContext core = SdkContext.getInstance();
        // Posts the current user's state and device JSON, with source falling back to "operator"
        // when no login type is stored.
        HttpRequest.newPost()
                .setUrl("https://m.operatorapi.example/openapiv2/oauth.html")
                .addParam("refresh", "1")
                .addParam("device", core.getUserRequestBody())
                .addParam("state", core.getUser().state)
                .addParam("source", Preferences.getString(UserModel.KEY_LOGIN_TYPE, "operator"))
                .sendJson(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            // Replaces and saves the user without notifying observers; the
                            // callback receives every result, whether it succeeded or not.
                            user = result.getData();
                            Persistence.save(user);
                        }
                        callback.onResult(result);
                    }
                });
    }

}
