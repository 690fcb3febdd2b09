/*
 * Stand-in for the platform's activity and VIP notices; part of the API stand-in.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's notices (not the real server): the activity notices shown after a
 * login, which a user may close for good, and the VIP upgrade notices, which a user reads once.
 * Notices are added here by the run; replies come from them, the users' closed and read marks and
 * the server's login states.
 */
public final class NoticeEndpoints {
    /** Reply code of "nothing to show" (the SDK goes on to the VIP notice). */
    public static final int NO_NOTICE = 10605;

    private static NoticeEndpoints current;

    private final List<JSONObject> notices = new ArrayList<>();
    private final List<JSONObject> vipNotices = new ArrayList<>();
    /** Per uid: ids of the notices closed, of the VIP notices read, and how often the VIP state came. */
    private final Map<String, Set<Integer>> closed = new HashMap<>();
    private final Map<String, Set<Integer>> read = new HashMap<>();
    private final Map<String, Integer> stateReports = new HashMap<>();

    public static void register(ApiServer server) {
        current = new NoticeEndpoints();
        server.route("https://api.example/openapiv2/complaint-notice.html", server.loggedIn(current::notice));
        server.route("https://api.example/openapiv2/complaint-closeNotice.html",
                server.loggedIn(current::closeNotice));
        server.route("https://m.service.example/openapiv2/boxVip-notice.html", server.loggedIn(current::vipNotice));
        server.route("https://m.service.example/openapiv2/boxVip-read.html", server.loggedIn(current::vipRead));
        server.route("https://m.service.example/openapiv2/boxVip-state.html", server.loggedIn(current::vipState));
    }

    /** The endpoints of the running server. */
    public static NoticeEndpoints current() {
        return current;
    }

    /** Adds an activity notice for one user; returns its id. */
    public synchronized int addNotice(String uid, String title, String message) throws JSONException {
        int id = notices.size() + 1;
        notices.add(new JSONObject().put("id", id).put("uid", uid).put("title", title).put("message", message));
        return id;
    }

    /** Adds a VIP upgrade notice for one user; items are {icon, corner_mark, title}. */
    public synchronized int addVipNotice(String uid, String title, String description, String buttonText,
                                         String url, JSONArray items) throws JSONException {
        int id = vipNotices.size() + 1;
        vipNotices.add(new JSONObject().put("id", id).put("uid", uid).put("title", title)
                .put("description", description).put("button_text", buttonText).put("url", url)
                .put("items", items));
        return id;
    }

    private static Set<Integer> marks(Map<String, Set<Integer>> marks, String uid) {
        Set<Integer> ids = marks.get(uid);
        if (ids == null) {
            ids = new HashSet<>();
            marks.put(uid, ids);
        }
        return ids;
    }

    /** The user's first notice without a mark, or null. */
    private static JSONObject firstUnmarked(List<JSONObject> all, Set<Integer> marked, String uid) {
        for (JSONObject notice : all) {
            if (notice.optString("uid").equals(uid) && !marked.contains(notice.optInt("id"))) {
                return notice;
            }
        }
        return null;
    }

    private synchronized JSONObject notice(ApiServer.Request request, State.Account account) {
        JSONObject notice = firstUnmarked(notices, marks(closed, account.uid), account.uid);
        return notice == null ? ApiServer.reply(NO_NOTICE, "暂无公告", null) : ApiServer.reply(200, "成功", notice);
    }

    private synchronized JSONObject closeNotice(ApiServer.Request request, State.Account account) {
        for (JSONObject notice : notices) {
            if (notice.optString("id").equals(request.param("nid")) && notice.optString("uid").equals(account.uid)) {
                marks(closed, account.uid).add(notice.optInt("id"));
                return ApiServer.reply(200, "成功", null);
            }
        }
        return ApiServer.reply(404, "没有这条公告", null);
    }

    private synchronized JSONObject vipNotice(ApiServer.Request request, State.Account account) {
        JSONObject notice = firstUnmarked(vipNotices, marks(read, account.uid), account.uid);
        return notice == null ? ApiServer.reply(NO_NOTICE, "暂无会员通知", null) : ApiServer.reply(200, "成功", notice);
    }

    /** Marks the VIP notice the user is shown (the first unread) as read. */
    private synchronized JSONObject vipRead(ApiServer.Request request, State.Account account) {
        JSONObject notice = firstUnmarked(vipNotices, marks(read, account.uid), account.uid);
        if (notice == null) {
            return ApiServer.reply(NO_NOTICE, "暂无会员通知", null);
        }
        marks(read, account.uid).add(notice.optInt("id"));
        return ApiServer.reply(200, "成功", null);
    }

    private synchronized JSONObject vipState(ApiServer.Request request, State.Account account) throws JSONException {
        if (request.param("game_key").isEmpty()) {
            return ApiServer.reply(400, "缺少游戏标识", null);
        }
        Integer reports = stateReports.get(account.uid);
        reports = reports == null ? 1 : reports + 1;
        stateReports.put(account.uid, reports);
        return ApiServer.reply(200, "成功", new JSONObject().put("reports", reports));
    }
}
