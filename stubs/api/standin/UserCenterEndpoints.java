/*
 * Stand-in for the platform's user-centre endpoints (the float ball's red dot, the newest
 * notice); part of the API stand-in.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the platform's user-centre endpoints (not the real server): the float ball's red
 * dot (game-reddot.html) and the game's newest notice (notice-list.html). A user's messages also
 * go to conf.html (StartupEndpoints), which names the latest one. Messages and notices are posted
 * by the run, as the platform's back office would.
 */
public final class UserCenterEndpoints {
    /** The group of the running stand-in. */
    public static UserCenterEndpoints INSTANCE;

    /** Message ids by uid, oldest first; all unread (the page marks them read, not the SDK). */
    private final Map<String, List<String>> messages = new HashMap<>();
    /** Notices by game key, newest last. */
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    private long lastNoticeTime;

    public static void register(ApiServer server) {
        INSTANCE = new UserCenterEndpoints();
        server.route("https://m.service.example/openapiv2/game-reddot.html", INSTANCE::redDot);
        server.route("https://m.service.example/openapiv2/notice-list.html", server.loggedIn(INSTANCE::noticeList));
    }

    /** A new message for the user; returns its id. */
    public synchronized String sendMessage(String uid) {
        String id = StartupEndpoints.current().postMessage(uid, "新消息", "你有一条新消息");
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
        return ApiServer.reply(200, "成功", unread != null && !unread.isEmpty());
    }

    /** The game's newest notice, for a logged-in user; 404 when the game has none. */
    private synchronized JSONObject noticeList(ApiServer.Request request, State.Account account) {
        List<JSONObject> list = notices.get(request.param("game_key"));
        if (list == null || list.isEmpty()) {
            return ApiServer.reply(404, "暂无公告", null);
        }
        return ApiServer.reply(200, "成功", list.get(list.size() - 1));
    }
}
