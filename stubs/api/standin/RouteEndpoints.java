package standin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's customer service config (conf.html, func=customer), not the real
 * server. conf.html belongs to the start-up group (StartupEndpoints), whose reply carries the same
 * customer block: this group serves it only while that group is absent, so the route job runs on
 * its own. A logged-in user gets the customer service entry; an unknown login state gets 401.
 */
public final class RouteEndpoints {
    static final String CONF = "https://sdk-api.example/openapiv2/conf.html";

    private final ApiServer server;

    private RouteEndpoints(ApiServer server) {
        this.server = server;
    }

    public static void register(ApiServer server) {
        try {
            Class.forName("standin.StartupEndpoints");
        } catch (ClassNotFoundException e) {
            server.route(CONF, new RouteEndpoints(server)::conf);
        }
    }

    private JSONObject conf(ApiServer.Request request) throws JSONException {
        if (!"customer".equals(request.param("func"))) {
            return ApiServer.reply(400, "未知配置: " + request.param("func"), null);
        }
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
