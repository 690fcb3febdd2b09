/*
 * Stand-in for the platform's start-up config (conf.html); part of the API stand-in.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's start-up config (conf.html), not the real server. One address,
 * one "func" parameter per kind of config: "message" (GET, ConfigRequester) names the latest
 * message for the requester (one for everyone, or for the logged-in user), "customer" (POST,
 * ReportViolationDialog) gives a logged-in user the customer service entry. Replies come from the
 * messages posted here and the server's login states.
 */
public final class StartupEndpoints {
    public static final String CONF = "https://sdk-api.example/openapiv2/conf.html";

    private static StartupEndpoints current;

    private final ApiServer server;
    private final List<JSONObject> messages = new ArrayList<>();

    private StartupEndpoints(ApiServer server) {
        this.server = server;
    }

    public static void register(ApiServer server) {
        current = new StartupEndpoints(server);
        server.route(CONF, current::conf);
    }

    /** The endpoints of the running server. */
    public static StartupEndpoints current() {
        return current;
    }

    /** Posts a message for one user (uid), or for everyone (null); returns its id. */
    public synchronized String postMessage(String uid, String title, String content) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", String.valueOf(messages.size() + 1))
                    .put("title", title)
                    .put("content", content)
                    .putOpt("uid", uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        messages.add(message);
        return message.optString("id");
    }

    private synchronized JSONObject conf(ApiServer.Request request) throws Exception {
        if (request.param("game_key").isEmpty() && request.device().optString("GAME_KEY").isEmpty()) {
            return ApiServer.reply(400, "缺少游戏标识", null);
        }
        switch (request.param("func")) {
            case "message":
                return ApiServer.reply(200, "成功", latestMessage(server.state.byState(request.param("state"))));
            case "customer":
                return server.loggedIn(this::customer).handle(request);
            default:
                return ApiServer.reply(400, "未知配置: " + request.param("func"), null);
        }
    }

    /** The newest message for everyone or for this account; an empty id without one. */
    private JSONObject latestMessage(State.Account account) throws JSONException {
        for (int i = messages.size() - 1; i >= 0; i--) {
            String uid = messages.get(i).optString("uid", null);
            if (uid == null || (account != null && uid.equals(account.uid))) {
                return messages.get(i);
            }
        }
        return new JSONObject().put("id", "");
    }

    private JSONObject customer(ApiServer.Request request, State.Account account) throws JSONException {
        JSONObject config = new JSONObject()
                .put("title", "在线客服")
                .put("navigation", 1);
        JSONObject customer = new JSONObject()
                .put("enter_url", "https://m.service.example/customer.html")
                .put("config", config);
        return ApiServer.reply(200, "成功", new JSONObject().put("customer", customer));
    }
}
