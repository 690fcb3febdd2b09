package cn.m4399.operate;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.Logger;

/**
 * Runs before the activity notice is fetched after a login.
 */
public class NoticeSupport {

    /**
     * The notice is asked for the logged-in user and shown on the SDK's current activity; this
     * records which, so a notice that does not appear can be traced.
     */
    public static void prepare() {
        SdkContext context = SdkContext.getInstance();
        Logger.debugFormat("Notice for uid %s on %s", context.getUser().uid, context.getActivity());
    }
}
