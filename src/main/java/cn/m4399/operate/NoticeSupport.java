/*
 * Logs which user and activity a login's notices are for, then attaches VipNoticeManager to
 * SdkContext's current activity, which the SDK keeps on the activity that resumed last.
 */
package cn.m4399.operate;

import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.util.Logger;

/**
 * Runs before the activity notice is fetched after a login.
 */
public class NoticeSupport {

    /**
     * The notices of a login belong to the activity the SDK is on when they are asked for: the VIP
     * notice that follows the activity notice is shown there while it is active.
     */
    public static void prepare() {
        SdkContext context = SdkContext.getInstance();
        Logger.debugFormat("Notice for uid %s on %s", context.getUser().uid, context.getActivity());
        VipNoticeManager.attach(context.getActivity());
    }
}
