/*
 * Asks the red-dot endpoint, with the current user's uid and device, whether the float ball should
 * show its dot. It reduces the reply to Result.SUCCESS or Result.FAILED for the caller.
 * PopupManager turns the dot on only on SUCCESS.
 */
package cn.m4399.operate.floatball.popup;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

class RedDotChecker {

    void check(final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", SdkContext.getInstance().getUser().uid);
        params.put("device", SdkContext.getInstance().getUserRequestBody());

        HttpRequest.newPost()
                .setUrl("https://m.service.example/openapiv2/game-reddot.html")
                .addParams(params)
                .sendJson(NoticeData.class, new ResultCallback<NoticeData>() {
                    @Override
                    public void onResult(Result<NoticeData> result) {
                        // SUCCESS needs a successful request, code 200 and a true result field in
                        // the JSON; a missing field counts as false.
                        callback.onResult(result.isSuccess() && result.getCode() == 200
                                && result.getData().getJson().optBoolean("result", false)
                                ? Result.SUCCESS
                                : Result.FAILED);
                    }
                });
    }
}
