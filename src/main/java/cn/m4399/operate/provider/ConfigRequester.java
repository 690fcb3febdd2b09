package cn.m4399.operate.provider;

import cn.m4399.operate.NoticeData;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ResultCallback;

public class ConfigRequester {

    public void requestData(ResultCallback<NoticeData> callback) {
        HttpRequest.newGet();
        OperateCore.getInstance().getConfig();
        throw null;
    }
}
