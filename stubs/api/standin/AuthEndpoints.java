/*
 * Stand-in for the platform's real-name endpoint (flex-index.html); part of the API stand-in.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's real-name endpoint (not the real one): flex-index.html computes the
 * authentication config from the user's stored state (phone bound, id card checked) and the flow
 * the platform is set to show. The phone and id-card pages it names bind on the platform's side:
 * a run plays them by marking the account (State.Account.phone, idChecked) as those pages would.
 */
public final class AuthEndpoints {
    static final String PHONE_PAGE = "https://m.service.example/realname/phone.html";
    static final String ID_CARD_PAGE = "https://m.service.example/realname/idcard.html";

    public static AuthEndpoints INSTANCE;

    /**
     * The flow the platform is set to show: 1 auditing, 2 one step, 3 every step in order, 4 either
     * step; any other value is a flow the SDK does not know.
     */
    public volatile int dialogType = 3;

    private final State state;

    private AuthEndpoints(State state) {
        this.state = state;
    }

    public static void register(ApiServer server) {
        INSTANCE = new AuthEndpoints(server.state);
        server.route("https://api.example/openapiv2/flex-index.html", INSTANCE::flexIndex);
    }

    private JSONObject flexIndex(ApiServer.Request request) throws Exception {
        String loginState = request.param("state");
        State.Account account = state.byState(loginState);
        if (account == null) {
            return ApiServer.reply(403, "登录状态已失效，请重新登录", null);
        }

        // What the account still lacks, in the order the platform asks for it
        List<JSONObject> steps = new ArrayList<>();
        if (account.phone.isEmpty()) {
            steps.add(step("phone", PHONE_PAGE + "?state=" + loginState));
        }
        if (!account.idChecked) {
            steps.add(step("idcard", ID_CARD_PAGE + "?state=" + loginState));
        }
        // An "every step" flow with one step left asks for that step alone
        int type = dialogType == 3 && steps.size() == 1 ? 2 : dialogType;
        JSONObject config = new JSONObject();
        // Either step passes the "or" flow; the others need every step
        if (steps.isEmpty() || (type == 4 && steps.size() < 2)) {
            return ApiServer.reply(200, "已通过实名认证", config.put("status", 50));
        }

        // Any status but 50 asks for a dialog
        config.put("status", 51)
                .put("dialog_type", type)
                .put("app_id", "实名认证")
                .put("title", "根据国家规定，游戏用户需完成实名认证。<a href=\"https://m.service.example/realname/rules.html\">认证说明</a>")
                .put("tip", "<font color=\"#ffa92d\">未完成认证将无法继续游戏</font>")
                .put("first_step", new JSONObject().put("name", "以后再说"))
                .put("second_step", new JSONObject().put("name", "关闭"));
        JSONObject main = new JSONObject();
        if (type == 1) {
            // Under review: the button only names itself, no step to run
            main.put("name", "刷新审核结果");
        } else if (type == 4) {
            main.put("name", "实名认证").put("first", steps.get(1));
            config.put("first_step_group", new JSONObject().put("name", "绑定手机号").put("first", steps.get(0)));
        } else {
            main.put("name", type == 3 ? "开始认证" : label(steps.get(0))).put("first", steps.get(0));
            if (type == 3) {
                main.put("second", steps.get(1));
            }
        }
        config.put("second_step_group", main);
        return ApiServer.reply(200, "需要实名认证", config);
    }

    private static JSONObject step(String type, String data) throws Exception {
        return new JSONObject().put("type", type).put("data", data);
    }

    private static String label(JSONObject step) {
        return "phone".equals(step.optString("type")) ? "绑定手机号" : "实名认证";
    }
}
