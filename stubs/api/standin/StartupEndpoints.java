package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's start-up config (conf.html), not the real server. One address,
 * one "func" parameter per kind of config: "message" (GET, ConfigRequester) names the latest
 * platform message, "customer" (POST, ReportViolationDialog) gives a logged-in user the customer
 * service entry. Replies come from the messages posted here and the server's login states.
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
        // The platform starts with its welcome message.
        current.postMessage("欢迎", "欢迎来到游戏");
        server.route(CONF, current::conf);
    }

    /** The endpoints of the running server. */
    public static StartupEndpoints current() {
        return current;
    }

    /** Posts a platform message, which becomes the latest; returns its id. */
    public synchronized String postMessage(String title, String content) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", String.valueOf(messages.size() + 1))
                    .put("title", title)
                    .put("content", content);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        messages.add(message);
        return message.optString("id");
    }

    private synchronized JSONObject conf(ApiServer.Request request) throws JSONException {
        if (request.param("game_key").isEmpty() && request.device().optString("GAME_KEY").isEmpty()) {
            return ApiServer.reply(400, "缺少游戏标识", null);
        }
        switch (request.param("func")) {
            case "message":
                return ApiServer.reply(200, "成功", messages.get(messages.size() - 1));
            case "customer":
                return customer(request);
            default:
                return ApiServer.reply(400, "未知配置: " + request.param("func"), null);
        }
    }

    private JSONObject customer(ApiServer.Request request) throws JSONException {
        State.Account account = server.state.byState(request.param("state"));
        if (account == null) {
            return ApiServer.reply(401, "登录状态已失效", null);
        }
        JSONObject config = new JSONObject()
                .put("title", "在线客服")
                .put("navigation", 1);
        JSONObject customer = new JSONObject()
                .put("enter_url", "https://m.service.example/customer.html")
                .put("config", config);
        return ApiServer.reply(200, "成功", new JSONObject().put("customer", customer));
    }
}
