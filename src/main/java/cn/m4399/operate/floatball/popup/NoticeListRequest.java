package cn.m4399.operate.floatball.popup;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;

class NoticeListRequest {

    void request(final ResultCallback<NoticeData> callback) {
        // The notice list request starts with an empty parameter map.
        Map<String, String> params = new HashMap<>();

        OperateCore.getInstance().getConfig();
        throw null;
    }
}
