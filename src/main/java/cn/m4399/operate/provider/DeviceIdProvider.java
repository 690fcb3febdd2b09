package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.OperateCore;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

class DeviceIdProvider {
    private String deviceId = "";

    private boolean isAllowed() {
        if (OperateCore.getInstance().getConfig() != null) {
            throw null;
        }
        return true;
    }

    String getDeviceId() {
        // Fetched once and cached; an empty result is retried on the next call.
        if (isAllowed() && TextUtils.isEmpty(deviceId)) {
            deviceId = SmAntiFraud.getDeviceId();
        }
        return deviceId;
    }
}
