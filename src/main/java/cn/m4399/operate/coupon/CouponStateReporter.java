package cn.m4399.operate.coupon;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the platform that the VIP notice the SDK showed by itself is over for the user (no notice,
 * or its dialog or page closed), next to the VIP notice's other requests.
 */
public class CouponStateReporter {

    /**
     * Puts the current user's state under the "state" parameter, with the game's key. The reply is
     * only logged.
     */
    public static void report() {
        Map<String, String> params = new HashMap<>();
        params.put("state", SdkContext.getInstance().getUser().state);

        params.put("game_key", OperateCore.getInstance().getConfig().getGameKey());
        HttpRequest.newPost()
                .setUrl("https://m.service.example/openapiv2/boxVip-state.html")
                .addParams(params)
                .send(new ResultCallback<HttpResponse>() {
                    @Override
                    public void onResult(Result<HttpResponse> result) {
                        Logger.debugFormat("VIP state reported: %s", result);
                    }
                });
    }
}
