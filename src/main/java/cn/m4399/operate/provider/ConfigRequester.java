package cn.m4399.operate.provider;

import cn.m4399.operate.GameSession;
import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ConfigRequester {

    /**
     * GETs the message part of the platform config. The reply's result object (its "id" is the
     * latest message) reaches the callback as NoticeData.
     */
    public void requestData(ResultCallback<NoticeData> callback) {
        HttpRequest request = HttpRequest.newGet();
        GameSession session = OperateCore.getInstance().getConfig();
        // A GET carries its parameters in the query.
        Map<String, String> query = new HashMap<>();
        query.put("func", "message");
        query.put("game_key", session == null ? "" : session.getGameKey());
        query.put("device", SdkContext.getInstance().getUserRequestBody());
        query.put("state", SdkContext.getInstance().getUser().state);
        request.setUrl(HttpMethod.buildUrl("https://sdk-api.example/openapiv2/conf.html", query))
                .sendJson(NoticeData.class, callback);
    }
}
