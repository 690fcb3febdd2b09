package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's user-centre endpoints (not the real server): the float ball's red
 * dot (game-reddot.html), the user's latest message (conf.html, func=message) and the game's
 * newest notice (notice-list.html). Messages and notices are posted by the run, as the platform's
 * back office would.
 */
public final class UserCenterEndpoints {
    /** The group of the running stand-in. */
    public static UserCenterEndpoints INSTANCE;

    private final ApiServer server;
    /** Message ids by uid, oldest first; all unread (the page marks them read, not the SDK). */
    private final Map<String, List<String>> messages = new HashMap<>();
    /** Notices by game key, newest last. */
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    private int nextMessage = 1;
    private long lastNoticeTime;

    private UserCenterEndpoints(ApiServer server) {
        this.server = server;
    }

    public static void register(ApiServer server) {
        INSTANCE = new UserCenterEndpoints(server);
        server.route("https://m.service.example/openapiv2/game-reddot.html", INSTANCE::redDot);
        // conf.html is shared with other groups (func=customer): see the issue-8 report.
        server.route("https://sdk-api.example/openapiv2/conf.html", INSTANCE::conf);
        server.route("https://m.service.example/openapiv2/notice-list.html", INSTANCE::noticeList);
    }

    /** A new message for the user; returns its id. */
    public synchronized String sendMessage(String uid) {
        String id = "msg-" + nextMessage++;
        messages.computeIfAbsent(uid, k -> new ArrayList<>()).add(id);
        return id;
    }

    /** Publishes a notice of the game; its time (seconds) is later than any before. */
    public synchronized JSONObject publishNotice(String gameKey, String title, String content, String url)
            throws Exception {
        lastNoticeTime = Math.max(lastNoticeTime + 1, System.currentTimeMillis() / 1000);
        JSONObject notice = new JSONObject().put("time", String.valueOf(lastNoticeTime))
                .put("title", title).put("content", content).put("url", url);
        notices.computeIfAbsent(gameKey, k -> new ArrayList<>()).add(notice);
        return notice;
    }

    /** The red dot shows while the user has an unread message. */
    private synchronized JSONObject redDot(ApiServer.Request request) {
        List<String> unread = messages.get(request.param("uid"));
        return ApiServer.reply(200, "success", unread != null && !unread.isEmpty());
    }

    /** func=message: the id of the logged-in user's latest message, "" without one. */
    private synchronized JSONObject conf(ApiServer.Request request) throws Exception {
        if (!"message".equals(request.param("func"))) {
            return ApiServer.reply(400, "unknown func " + request.param("func"), null);
        }
        State.Account account = server.state.byState(request.param("state"));
        if (account == null) {
            return ApiServer.reply(401, "not logged in", null);
        }
        List<String> ids = messages.get(account.uid);
        String latest = ids == null || ids.isEmpty() ? "" : ids.get(ids.size() - 1);
        return ApiServer.reply(200, "success", new JSONObject().put("id", latest));
    }

    /** The game's newest notice, for a logged-in user; 404 when the game has none. */
    private synchronized JSONObject noticeList(ApiServer.Request request) {
        if (server.state.byState(request.param("state")) == null) {
            return ApiServer.reply(401, "not logged in", null);
        }
        List<JSONObject> list = notices.get(request.param("game_key"));
        if (list == null || list.isEmpty()) {
            return ApiServer.reply(404, "no notice", null);
        }
        return ApiServer.reply(200, "success", list.get(list.size() - 1));
    }
}
