/*
 * Posts the game key, the user's state and the device body to the notice-list endpoint. Whatever
 * the outcome, it hands the parsed NoticeData result straight to the caller's callback.
 * PopupManager's fetchNotice consumes it and prompts each notice time only once per user.
 */
package cn.m4399.operate.floatball.popup;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

class NoticeListRequest {

    void request(final ResultCallback<NoticeData> callback) {
        Map<String, String> params = new HashMap<>();

        params.put("game_key", OperateCore.getInstance().getConfig().getGameKey());
        params.put("state", SdkContext.getInstance().getUser().state);
        params.put("device", SdkContext.getInstance().getUserRequestBody());

        // The reply's result is the game's newest notice: time, title, content and url.
        HttpRequest.newPost()
                .setUrl("https://m.service.example/openapiv2/notice-list.html")
                .addParams(params)
                .sendJson(NoticeData.class, callback);
    }
}
