/*
 * Dispatches an in-SDK jump string to its target by prefix, checked in a fixed order. Targets are
 * clipboard copy, the feedback page, customer service pages, game box screens through
 * GameBoxRouter, and the ID card binding page; anything else opens as a web page in
 * TransparentFragment. Each branch strips its prefix with String.replace and pulls optional
 * parameters, such as titles, out of the remaining text by searching for marker substrings. Only
 * the game box tool branch catches its own parsing errors; number parsing in the post detail and
 * activity branches can throw out of the method.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.MiscUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.util.UiUtils;
import cn.m4399.operate.util.ui.HtmlFragment;

public class JumpRouter {

    public static void handleJumpUrl(Activity activity, Object ext_target, String targetUrl) {
        // targetUrl must be non-null. replace removes every occurrence of the marker, not just the
        // prefix, so 'copy:a copy:b' copies 'a b'.
        if (targetUrl.startsWith("copy:")) {
            MiscUtils.copyToClipboard(targetUrl.replace("copy:", ""));
            UiUtils.showToastRes(ResUtils.getStringId("m4399_ope_auth_copy_success"));
        } else if (targetUrl.startsWith("jump-to-feedback")) {
            // 'fullscreen' anywhere in the string opens the feedback page fullscreen.
            FeedbackPage.open(activity, targetUrl.contains("fullscreen"));
        } else if (targetUrl.startsWith("jump-to-server:") || targetUrl.startsWith("jump-to-54-server:")) {
            boolean jumpToServer = targetUrl.startsWith("jump-to-server:");
            String serverTitle = ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
            String url = targetUrl.replace(jumpToServer ? "jump-to-server:" : "jump-to-54-server:", "");
            if (targetUrl.contains("&title=")) {
                // The title runs from after '&title=' to the next '&' or the end. For
                // 'jump-to-server:u?a=1&title=Help&x=2' the title is 'Help' and the URL becomes
                // 'u?a=1&x=2'. The 54 variant keeps the title parameter in its URL.
                String title = targetUrl.substring(targetUrl.indexOf("&title=")).replace("&title=", "");
                serverTitle = title.indexOf("&") > 0 ? title.substring(0, title.indexOf("&")) : title;
                if (jumpToServer) url = url.replace("&title=" + serverTitle, "");
            }
            CustomerServiceOpener.newLauncher()
                    .fragment(!jumpToServer && DeviceUtils.sdkInt >= Build.VERSION_CODES.M ? CustomerServiceFragment54.class : CustomerServiceFragment.class)
                    .title(serverTitle)
                    .url(url)
                    .start(activity, OperateActivity.class);
        } else if (targetUrl.startsWith("jump-to-circle")) {
            new GameBoxRouter().circle().open(activity);
        } else if (targetUrl.startsWith("jump-to-strategy")) {
            new GameBoxRouter().strategy().open(activity);
        } else if (targetUrl.startsWith("jump-to-dynamic")) {
            new GameBoxRouter().dynamic().open(activity);
        } else if (targetUrl.startsWith("jump-to-gift")) {
            new GameBoxRouter().gift().open(activity);
        } else if (targetUrl.startsWith("jump-to-website")) {
            new GameBoxRouter().website().open(activity);
        } else if (targetUrl.startsWith("jump-to-post-detail:")) {
            String postId = targetUrl.replace("jump-to-post-detail:", "");
            // Non-numeric text throws NumberFormatException out of this method.
            new GameBoxRouter().postDetail(Integer.parseInt(postId)).open(activity);
        } else if (targetUrl.startsWith("jump-to-post-coupon:")) {
            String coupon = targetUrl.replace("jump-to-post-coupon:", "");
            new GameBoxRouter().coupon(coupon).open(activity);
        } else if (targetUrl.startsWith("jump-to-game-box-activies:")) {
            String entryUrl = targetUrl.replace("jump-to-game-box-activies:", "");
            // The activity id is the last path segment without '.html', so '.../act/123.html'
            // gives 123. A non-numeric segment, or a URL with no path, throws out of this method.
            int actId = Integer.parseInt(Uri.parse(entryUrl).getLastPathSegment().replace(".html", ""));
            new GameBoxRouter().gameBoxActivity(actId, entryUrl).open(activity);
        } else if (targetUrl.startsWith("jump-to-game-box-tool:")) {
            try {
                String url = targetUrl.replace("jump-to-game-box-tool:", "");
                // toolId stays '-1' when no tool id marker is present.
                String host, toolId = "-1", title = null;
                // Markers are tested on targetUrl but indexed in url, which differs only by the
                // stripped prefix. For example,
                // 'jump-to-game-box-tool:h&game-box-tool-id=7&game-box-tool-title=T' gives host
                // 'h', id 7 and title 'T'.
                if (targetUrl.contains("&game-box-tool-id=")) {
                    host = url.substring(0, url.indexOf("&game-box-tool-id="));
                    // 18 and 21 are the lengths of '&game-box-tool-id=' and
                    // '&game-box-tool-title='. The id stops at the next '&'.
                    toolId = url.substring(url.indexOf("&game-box-tool-id=") + 18);
                    if (toolId.contains("&")) toolId = toolId.substring(0, toolId.indexOf("&"));
                } else {
                    host = targetUrl.contains("&game-box-tool-title=") ? url.substring(0, url.indexOf("&game-box-tool-title=")) : url;
                }
                // The title runs to the end of the string, including any parameters that follow
                // it.
                title = targetUrl.contains("&game-box-tool-title=") ? url.substring(url.indexOf("&game-box-tool-title=") + 21) : null;
                new GameBoxRouter().title(title).url(host).tool(Integer.parseInt(toolId), title, host).open(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (targetUrl.startsWith("jump-to-auth-H5:")) {
            String url = targetUrl.replace("jump-to-auth-H5:", "");
            int orientation = -1;
            // The orientation marker is removed from the URL. The code passes 0 for landscape, 1
            // for portrait and -1 when neither marker is present.
            if (url.contains("&bindIdCardFragmentOrientation=landscape")) {
                url = url.replace("&bindIdCardFragmentOrientation=landscape", "");
                orientation = 0;
            } else if (url.contains("&bindIdCardFragmentOrientation=portrait")) {
                url = url.replace("&bindIdCardFragmentOrientation=portrait", "");
                orientation = 1;
            }
            String title = null;
            if (url.contains("&jump-to-auth-H5-title=")) {
                // The title is everything after the marker. The marker and then the title text are
                // removed from the URL.
                title = url.substring(url.indexOf("&jump-to-auth-H5-title=")).replace("&jump-to-auth-H5-title=", "");
                url = url.replace("&jump-to-auth-H5-title=", "").replace(title, "");
            }
            // The result passed to this callback is ignored.
            BindIdCardFragment.open(activity, true, orientation, title, url, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                }
            });
        } else {
            // Default use WebFragment.
            String title = null;
            // The title runs to the end of the string. With a title, the page gets navigation 0
            // and the title parameter is cut from the URL; without one, it gets navigation 1.
            if (targetUrl.contains("&android-custom-title=")) {
                title = targetUrl.substring(targetUrl.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
            }
            HtmlFragment.newBuilder().fragment(TransparentFragment.class)
                    .navigation(title == null ? 1 : 0)
                    .title(title)
                    .url(title != null ? targetUrl.replace("&android-custom-title=" + title, "") : targetUrl)
                    .start(activity, OperateActivity.class);
        }
    }
}
