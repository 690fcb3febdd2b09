/*
 * Turns a page's JSON action into a jump. Action.parse keeps only the url field, and perform
 * passes it to JumpRouter on the activity's UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.component.JumpRouter;

import org.json.JSONObject;

/**
 * Performs the actions platform pages ask for. An action names a jump URL, which JumpRouter opens.
 */
public class ActionHandler {

    public static class Action {
        /**
         * Empty until parse. optString gives an empty string for a missing key, so perform then
         * returns without posting anything.
         */
        String url = "";

        public void parse(JSONObject json) {
            url = json.optString("url");
        }
    }

    /**
     * Pages call from their own thread, so the jump runs on the UI thread. An action without a URL
     * does nothing.
     */
    public static void perform(final Activity activity, final Action action) {
        if (TextUtils.isEmpty(action.url)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JumpRouter.handleJumpUrl(activity, action, action.url);
            }
        });
    }
}
