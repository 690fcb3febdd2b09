/*
 * Fetches the VIP upgrade notice for the current user and shows it in a VipUpgradeDialog. It
 * prefers the activity remembered by attach while that activity is still active, and otherwise
 * uses the SDK's current activity. The static weak reference is shared by all instances and is
 * emptied after a fallback. showNotice is handed to the dialog as its auto-show flag. dismissTask
 * turns it off and requests again, and a successful reply removes any pending run of that task
 * from the main-thread handler.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class VipNoticeManager {
    /**
     * Weak, so the activity is not kept alive by this field; get() returns null once it is
     * collected.
     */
    private static WeakReference<Activity> activityRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean showNotice = true;

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            showNotice = false;
            requestNotice();
        }
    };

    /**
     * Remembers the activity the notices of a login are shown on (NoticeSupport.prepare).
     */
    public static void attach(Activity activity) {
        activityRef = activity == null ? null : new WeakReference<>(activity);
    }

    public void requestNotice() {
        Map<String, String> params = new HashMap<>();
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("device", SdkContext.getInstance().getUserRequestBody());
        HttpRequest.newPost()
                .setUrl("https://m.service.example/openapiv2/boxVip-notice.html")
                .addParams(params)
                .sendJson(VipUpgradeInfo.class, new ResultCallback<VipUpgradeInfo>() {
                    @Override
                    public void onResult(Result<VipUpgradeInfo> result) {
                        if (result.isSuccess()) {
                            handler.removeCallbacks(dismissTask);
                            if (activityRef != null && EnvUtils.isActive(activityRef.get())) {
                                new VipUpgradeDialog(activityRef.get(), result.getData(), showNotice).show();
                            } else {
                                // The remembered activity is gone or inactive, so the dialog goes
                                // on the SDK's current activity. The reference is then emptied,
                                // which sends later replies down this branch too.
                                new VipUpgradeDialog(SdkContext.getInstance().getActivity(), result.getData(), showNotice).show();
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }
                        } else if (showNotice) {
                            // With showNotice set, a failed request is reported through
                            // CouponStateReporter; with it cleared, failures are silent.
                            CouponStateReporter.report();
                        }
                    }
                });
    }

    /**
     * Target type that sendJson fills from the reply; items holds one JSON object per grid card.
     */
    static class VipUpgradeInfo {
        String title;
        String description;
        String buttonText;
        String url;
        JSONArray items;
    }
}
