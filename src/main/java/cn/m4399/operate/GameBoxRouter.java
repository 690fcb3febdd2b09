/*
 * Builds a view Intent for the game box package. Chained page methods put the page name and its
 * arguments as extras, and open sends the Intent. open adds the game key once the SDK is
 * initialised, and falls back to openWebPage when the app is missing or the Intent cannot start.
 * The fallback uses only the url and title fields, which only url, title and gameBoxActivity set;
 * the other pages' extras reach only the app.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.TransparentFragment;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.HtmlFragment;

/**
 * Opens a page of the game box app for this game: the page and its arguments go as extras of a
 * view Intent to the app. Without the app the page's web address (url) opens in the SDK's web
 * page with its title; a page without one shows a toast that asks to install the app.
 */
public class GameBoxRouter {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * One Intent per router. Every call adds extras to it, and a later page call overwrites the
     * page extra, so the last page chosen wins.
     */
    private final Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(GAME_BOX_PACKAGE);
    // The web page shown when the app is missing
    private String title;
    private String url;

    /**
     * Returns this so a page choice chains with url and title, as in gameBoxActivity.
     */
    private GameBoxRouter page(String page) {
        intent.putExtra("page", page);
        return this;
    }

    // 游戏圈
    public GameBoxRouter circle() {
        return page("circle");
    }

    // 攻略
    public GameBoxRouter strategy() {
        return page("strategy");
    }

    // 动态
    public GameBoxRouter dynamic() {
        return page("dynamic");
    }

    // 礼包
    public GameBoxRouter gift() {
        return page("gift");
    }

    // 帖子详情
    public GameBoxRouter postDetail(int postId) {
        intent.putExtra("post_id", postId);
        return page("post_detail");
    }

    // 官网
    public GameBoxRouter website() {
        return page("website");
    }

    // 领取优惠券
    public GameBoxRouter coupon(String coupon) {
        intent.putExtra("coupon", coupon);
        return page("coupon");
    }

    // 游戏盒活动页，没有游戏盒时打开活动的网页
    public GameBoxRouter gameBoxActivity(int activityId, String entryUrl) {
        intent.putExtra("activity_id", activityId);
        intent.putExtra("url", entryUrl);
        // The entry URL goes both into the Intent for the app and into the fallback field, so this
        // page still opens as a web page when the app is missing.
        return url(entryUrl).page("activity");
    }

    // 游戏盒工具，toolId 为 -1 时没有指定工具
    public GameBoxRouter tool(int toolId, String title, String url) {
        intent.putExtra("tool_id", toolId);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return page("tool");
    }

    // 没有游戏盒时网页的标题
    public GameBoxRouter title(String title) {
        this.title = title;
        return this;
    }

    // 没有游戏盒时打开的网页
    public GameBoxRouter url(String url) {
        this.url = url;
        return this;
    }

    public void open(Activity activity) {
        if (!EnvUtils.isActive(activity)) {
            return;
        }
        // Checked first, so a missing app goes straight to the web page without the game key extra
        // being added.
        if (!EnvUtils.isGameCenterInstalled()) {
            openWebPage(activity);
            return;
        }

        GameSession session = OperateCore.getInstance().getConfig();
        if (session != null) {
            // Before init the Intent goes out with no game_key extra.
            intent.putExtra("game_key", session.getGameKey());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // An installed app that cannot take this Intent falls back to the web page as well.
            openWebPage(activity);
        }
    }

    private void openWebPage(Activity activity) {
        // With no fallback address only a toast is shown. title may be null and is passed on as it
        // is.
        if (TextUtils.isEmpty(url)) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
            return;
        }
        HtmlFragment.newBuilder().fragment(TransparentFragment.class)
                .title(title)
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
