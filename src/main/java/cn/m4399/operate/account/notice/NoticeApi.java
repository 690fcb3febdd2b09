/*
 * Posts notice requests to the server with the device body and user state from SdkContext.
 * fetchNotice delivers the parsed Notice to its callback. closeNotice sends a notice's id back on
 * its own thread and ignores the reply.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

class NoticeApi {

    /**
     * The request runs on a new thread, so the caller never blocks and sees no result or error.
     */
    static void closeNotice(final int id) {
        new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> map = new HashMap<>();
                                map.put(
                                        "device",
                                        SdkContext.getInstance().getUserRequestBody());
                                map.put("state", SdkContext.getInstance().getUser().state);
                                map.put("nid", String.valueOf(id));

                                HttpRequest.newPost()
                                        .setUrl("https://api.example/openapiv2/complaint-closeNotice.html")
                                        .addParams(map)
                                        .execute();
                            }
                        })
                .start();
    }

    /**
     * The response is handed to sendJson with Notice.class, and the outcome reaches the callback.
     */
    static void fetchNotice(ResultCallback<Notice> callback) {
        Map<String, String> map = new HashMap<>();
        map.put(
                "device",
                SdkContext.getInstance().getUserRequestBody());
        map.put("state", SdkContext.getInstance().getUser().state);

        HttpRequest.newPost()
                .setUrl("https://api.example/openapiv2/complaint-notice.html")
                .addParams(map)
                .sendJson(Notice.class, callback);
    }

    static class Notice {
        /**
         * This id is what closeNotice later sends as "nid".
         */
        int id;
        String title;
        String message;
    }
}
