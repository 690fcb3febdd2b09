package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.UiUtils;

/**
 * Opens a page of the game box app for this game: the page and its arguments go as extras of a
 * view Intent to the app. Without the app a toast asks to install it.
 */
public class GameBoxRouter {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    private final Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(GAME_BOX_PACKAGE);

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

    // 官网
    public GameBoxRouter website() {
        return page("website");
    }

    // 领取优惠券
    public GameBoxRouter coupon(String coupon) {
        intent.putExtra("coupon", coupon);
        return page("coupon");
    }

    // 游戏盒活动页
    public GameBoxRouter gameBoxActivity(int activityId, String entryUrl) {
        intent.putExtra("activity_id", activityId);
        intent.putExtra("url", entryUrl);
        return page("activity");
    }

    // 游戏盒工具，toolId 为 -1 时没有指定工具
    public GameBoxRouter tool(int toolId, String title, String url) {
        intent.putExtra("tool_id", toolId);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return page("tool");
    }

    public GameBoxRouter title(String title) {
        intent.putExtra("title", title);
        return this;
    }

    public GameBoxRouter url(String url) {
        intent.putExtra("url", url);
        return this;
    }

    public void open(Activity activity) {
        if (!EnvUtils.isActive(activity)) {
            return;
        }
        if (!EnvUtils.isGameCenterInstalled()) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
            return;
        }

        GameSession session = OperateCore.getInstance().getConfig();
        if (session != null) {
            intent.putExtra("game_key", session.getGameKey());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_game_box_not_installed"));
        }
    }
}
