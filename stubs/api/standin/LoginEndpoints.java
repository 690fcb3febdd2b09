/*
 * Stand-in for the platform's account endpoints (agreement, login code exchange, logout,
 * anti-addiction check); part of the API stand-in.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's account endpoints (not the real ones): the login window's agreement
 * (label-index), the exchange of the login page's one-time code and the refresh of a login state
 * (oauth), logout (oauth-out) and the anti-addiction check (anti-check). Accounts, codes and
 * login states live in server.state; an account without real name may play for a trial of
 * TRIAL_MILLIS of the platform's time (state.now()), counted from its first check.
 */
public final class LoginEndpoints {
    static final long TRIAL_MILLIS = 60 * 60 * 1000L;

    private final State state;
    // uid -> logins so far
    private final Map<String, Integer> logins = new HashMap<>();

    private LoginEndpoints(State state) {
        this.state = state;
    }

    public static void register(ApiServer server) {
        LoginEndpoints instance = new LoginEndpoints(server.state);
        server.route("https://api.example/openapiv2/label-index.html", instance::label);
        server.route("https://m.operatorapi.example/openapiv2/oauth.html", instance::oauth);
        server.route("https://api.example/openapiv2/oauth-out.html", instance::logout);
        server.route("https://api.example/openapiv2/anti-check.html", instance::check);
    }

    private JSONObject label(ApiServer.Request request) throws Exception {
        if (!"sdk_login_window".equals(request.param("key"))) {
            return ApiServer.reply(404, "没有这个标签", null);
        }
        return ApiServer.reply(200, "成功", new JSONObject()
                .put("title", "用户协议与隐私政策")
                .put("content", "登录前请阅读<a href=\"https://m.service.example/agreement.html\">《用户协议》</a>和"
                        + "<a href=\"https://m.service.example/privacy.html\">《隐私政策》</a>。")
                .put("read_label", "点击“同意”即表示你已阅读并同意以上协议")
                .put("agree_text", "同意")
                .put("agree_action", "ok")
                .put("disagree_text", "不同意")
                .put("disagree_action", "cancel"));
    }

    private JSONObject oauth(ApiServer.Request request) throws Exception {
        if ("1".equals(request.param("refresh"))) {
            State.Account account = state.byState(request.param("state"));
            if (account == null) {
                return ApiServer.reply(401, "登录已失效，请重新登录", null);
            }
            return ApiServer.reply(200, "成功", user(account, request.param("state"), null));
        }

        String loginState = state.exchange(request.param("code"));
        if (loginState == null) {
            return ApiServer.reply(401, "授权码无效或已使用，请重新登录", null);
        }
        State.Account account = state.byState(loginState);
        int count;
        synchronized (logins) {
            count = logins.containsKey(account.uid) ? logins.get(account.uid) + 1 : 1;
            logins.put(account.uid, count);
        }
        String hello = count == 1 ? "欢迎你，" + account.nick : account.nick + "，欢迎回来";
        return ApiServer.reply(200, "成功", new JSONObject()
                .put("code", 200)
                .put("user", user(account, loginState, hello)));
    }

    private JSONObject logout(ApiServer.Request request) {
        return state.logout(request.param("state"))
                ? ApiServer.reply(200, "成功", null)
                : ApiServer.reply(401, "未登录", null);
    }

    private JSONObject check(ApiServer.Request request) throws Exception {
        State.Account account = state.byState(request.param("state"));
        if (account == null) {
            return ApiServer.reply(606, "登录状态已失效，请重新登录", null);
        }
        if (account.idChecked) {
            return ApiServer.reply(200, "成功", new JSONObject().put("limited", false).put("remaining", 0));
        }
        long now = state.now();
        long left;
        synchronized (state) {
            if (account.trialStart == 0) {
                account.trialStart = now;
            }
            left = TRIAL_MILLIS - (now - account.trialStart);
        }
        if (left <= 0) {
            return ApiServer.reply(607, "未实名账号的体验时间已用完，请完成实名认证", null);
        }
        long minutes = (left + 59999) / 60000;
        return ApiServer.reply(200, "未实名账号还可体验 " + minutes + " 分钟", new JSONObject()
                .put("limited", true)
                .put("remaining", left / 1000));
    }

    static JSONObject user(State.Account account, String loginState, String hello) throws Exception {
        JSONObject user = new JSONObject()
                .put("uid", account.uid)
                .put("username", account.name)
                .put("nick", account.nick)
                .put("state", loginState)
                .put("bindedphone", account.phone)
                .put("phone_bound", account.phone.isEmpty() ? 0 : 1)
                .put("id_checked", account.idChecked)
                .put("id_checked_real", account.idChecked)
                // 1: the real name is verified (what the id-card step reads after its page closes)
                .put("validateState", account.idChecked ? 1 : 0);
        if (hello != null) {
            user.put("hello", hello);
        }
        return user;
    }
}
