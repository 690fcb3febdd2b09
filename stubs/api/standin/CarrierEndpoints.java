/*
 * Stand-in for the platform's one-key login endpoint (oauth-carrier.html); part of the API
 * stand-in.
 */
package standin;

import org.json.JSONObject;

import carrier.wo.WoPreLogin;

/**
 * Stand-in for the platform's one-key login endpoint (not the real one): oauth-carrier.html takes
 * the access code of the carrier's pre-login, asks the carrier for the number it stands for (the
 * carrier stand-in's resolve) and logs in the account bound to that phone, or opens a new one for
 * it. The reply is shaped as oauth.html's.
 */
public final class CarrierEndpoints {
    private final State state;

    private CarrierEndpoints(State state) {
        this.state = state;
    }

    public static void register(ApiServer server) {
        CarrierEndpoints instance = new CarrierEndpoints(server.state);
        server.route("https://m.operatorapi.example/openapiv2/oauth-carrier.html", instance::login);
    }

    private JSONObject login(ApiServer.Request request) throws Exception {
        if (!"unicom".equals(request.param("carrier"))) {
            return ApiServer.reply(400, "不支持该运营商的一键登录", null);
        }
        String number = WoPreLogin.resolve(request.param("access_code"));
        if (number == null) {
            return ApiServer.reply(401, "运营商授权码无效或已使用，请重新登录", null);
        }
        String hello;
        State.Account account;
        synchronized (state) {
            account = state.byPhone(number);
            if (account == null) {
                account = state.createAccount(number);
                account.nick = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
                account.phone = number;
                hello = "欢迎你，" + account.nick;
            } else {
                hello = account.nick + "，欢迎回来";
            }
        }
        String loginState = state.exchange(state.issueCode(account));
        return ApiServer.reply(200, "成功", new JSONObject()
                .put("code", 200)
                .put("user", LoginEndpoints.user(account, loginState, hello)));
    }
}
