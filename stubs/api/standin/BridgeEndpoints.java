/*
 * Stand-in for the platform's endpoints behind the user centre page's calls (real-name form,
 * face check, status popup); part of the API stand-in.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's endpoints behind the user centre page's calls (not the real
 * server): the real-name form (realname-bind.html), the face check (face-verify.html) and the
 * popup for a status (popup-status.html). The face check is computed from the account: a real
 * name on record passes, otherwise it fails, and from the third failure on the attempts are used
 * up.
 */
public final class BridgeEndpoints {
    static final String FACE_PROTOCOL = "https://m.service.example/face/protocol.html";
    static final int FACE_ATTEMPTS = 3;

    public static BridgeEndpoints INSTANCE;

    /** Failed face checks by uid. */
    private final Map<String, Integer> faceFailures = new HashMap<>();

    public static void register(ApiServer server) {
        INSTANCE = new BridgeEndpoints();
        server.route("https://api.example/openapiv2/realname-bind.html", server.loggedIn(INSTANCE::realnameBind));
        server.route("https://api.example/openapiv2/face-verify.html", server.loggedIn(INSTANCE::faceVerify));
        server.route("https://m.service.example/openapiv2/popup-status.html", server.loggedIn(INSTANCE::popup));
    }

    private JSONObject realnameBind(ApiServer.Request request, State.Account account) {
        if (request.param("name").isEmpty() || !request.param("idcard").matches("\\d{17}[\\dXx]")) {
            return ApiServer.reply(400, "姓名或身份证号格式不正确", null);
        }
        if (account.idChecked) {
            return ApiServer.reply(409, "该账号已完成实名认证", null);
        }
        account.idChecked = true;
        return ApiServer.reply(200, "实名认证成功", new JSONObject());
    }

    private synchronized JSONObject faceVerify(ApiServer.Request request, State.Account account) throws Exception {
        if (request.param("protocol").isEmpty()) {
            return ApiServer.reply(400, "请先阅读并同意人脸识别协议", null);
        }
        String status;
        if (account.idChecked) {
            status = "pass";
        } else {
            int failures = faceFailures.containsKey(account.uid) ? faceFailures.get(account.uid) + 1 : 1;
            faceFailures.put(account.uid, failures);
            status = failures >= FACE_ATTEMPTS ? "limit" : "fail";
        }
        return ApiServer.reply(200, "成功", new JSONObject().put("status", status));
    }

    private JSONObject popup(ApiServer.Request request, State.Account account) throws Exception {
        if (!"1".equals(request.param("type"))) {
            return ApiServer.reply(400, "不支持的弹窗位置", null);
        }
        JSONObject popup = new JSONObject();
        switch (request.param("status")) {
            case "pass":
                popup.put("title", "人脸识别成功")
                        .put("content", "你已完成人脸识别验证")
                        .put("first_button", button("完成", "fv_exit_popup", ""))
                        .put("close_button", button("", "fv_exit_popup", ""));
                break;
            case "fail":
                popup.put("title", "人脸识别未通过")
                        .put("content", "请本人正对屏幕重新识别，或换一个已实名的账号")
                        .put("first_button", button("重新识别", "face_detect", FACE_PROTOCOL))
                        .put("second_button", button("切换账号", "switch_account", ""))
                        .put("close_button", button("", "exit_popup", ""))
                        .put("service", new JSONObject().put("url", "https://m.service.example/customer.html"));
                break;
            case "limit":
                popup.put("title", "今日识别次数已用完")
                        .put("content", "可以在游戏盒中继续认证，或退出游戏")
                        .put("first_button", button("去游戏盒", "go_to_gamebox", ""))
                        .put("second_button", button("退出游戏", "exit_game", ""))
                        .put("close_button", button("", "kill_process", ""));
                break;
            default:
                return ApiServer.reply(404, "没有这个状态的弹窗", null);
        }
        return ApiServer.reply(200, "成功", popup);
    }

    private static JSONObject button(String name, String action, String param) throws Exception {
        return new JSONObject().put("name", name).put("action", action).put("param", param);
    }
}
