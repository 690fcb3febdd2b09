package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

class DeviceIdProvider {
    private String deviceId = "";

    private boolean isAllowed() {
        if (OperateCore.getInstance().getConfig() != null) {
            // In a started game the fingerprint SDK reads the device only after the user agreed
            // to the privacy terms.
            return !Preferences.getBoolean("key_need_agree", true);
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
