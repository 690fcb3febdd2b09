/*
 * Builds the device and user JSON that requests carry, for example as the "device" parameter of
 * the config and refresh calls. Both entry points pick buildBasicJson while the key_need_agree
 * preference is true, which is its default, and buildFullJson once it is false. Both builders
 * leave the JSON object open, so the entry point appends UID and then closes it. The full form
 * adds screen, model, system, network and fingerprint fields to the basic set. The channel, the
 * UDIDs and the fingerprint id come from helper objects, while the screen resolution and the game
 * version are filled in lazily and then kept in fields.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.CachedValue;
import cn.m4399.operate.GameSession;
import cn.m4399.operate.MockConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.DeviceInfo;
import cn.m4399.operate.util.NetworkUtils;
import cn.m4399.operate.util.PackageUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.SdkConfig;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 构造请求所需的设备信息 JSON。
 */
class RequestBuilder {
    // ========== 随机变参
    // 设备网络状态
    private final CachedValue<String> networkType = new CachedValue<>(new Callable<String>() {
        @Override
        public String call() {
            // The lookup is handed to CachedValue together with 60000L instead of running on every
            // build; only buildFullJson reads it.
            return NetworkUtils.getNetworkType();
        }
    }, 60000L);
    // 屏幕分辨率
    private String screenResolution;

    // ========== 静态变参
    // 设备型号
    private String deviceModel = DeviceInfo.model;
    // 设备型号版本
    private String deviceModelVersion = DeviceInfo.modelVersion;
    // 游戏版本
    private String gameVersion;
    // 运行模式
    private String runtime;

    // ========== 持有子系统
    private final DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
    private final ChannelHelper channelHelper = new ChannelHelper();
    /**
     * The UDID key reads UdidHolder, while DEVICE_IDENTIFIER comes from UdidManager, which
     * generates and persists a value when none is stored.
     */
    private final UdidHolder udidHolder = new UdidHolder();
    private final UdidManager udidManager = new UdidManager();

    /**
     * Returns an object that is begun but not ended; every caller appends UID and then calls
     * endObject().
     */
    private JSONStringer buildBasicJson() throws JSONException {
        final SdkContext core = SdkContext.getInstance();
        final GameSession config = OperateCore.getInstance().getConfig();

        // The first call to getDeviceIdentifier can create and persist a new UDID as a side
        // effect.
        JSONStringer data = new JSONStringer().object()
                .key("DEVICE_IDENTIFIER").value(getDeviceIdentifier())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkContext.getSdkVersion())
                .key("GAME_KEY");
        // Without a session, GAME_KEY and DEBUG are written as empty strings. DEBUG is a boolean
        // otherwise, so its JSON type depends on whether a session exists.
        if (config != null) {
            data.value(config.getGameKey());
        } else {
            data.value("");
        }

        // gameVersion stays null until buildUidJson has read it.
        data.key("GAME_VERSION").value(gameVersion)
                .key("BID").value(SdkConfig.getContext().getPackageName())
                .key("RUNTIME").value(runtime)
                .key("CANAL_IDENTIFIER").value(channelHelper.getChannel())
                .key("UDID").value(udidHolder.getUdid())
                .key("DEBUG");
        if (config != null) {
            data.value(config.isDebug());
        } else {
            data.value("");
        }

        // SdkContext.getUser() substitutes an empty UserModel when none is stored, so VIP_INFO is
        // then its default "".
        data.key("GAME_BOX_VERSION")
                .value(PackageUtils.getCachedGameCenterVersionName())
                .key("VIP_INFO")
                .value(core.getUser() == null ? "" : core.getUser().vipInfo)
                .key("TEAM");
        if (core.getPayload() != null) {
            core.getPayload();
            throw null;
        } else {
            data.value("");
        }

        // An empty UserModel has server "0", so SERVER_SERIAL "0" is sent even when nobody is
        // logged in. The key is dropped only when server was set to null or "".
        String serverSerial = core.getUser() == null ? "" : core.getUser().server;
        if (!TextUtils.isEmpty(serverSerial)) {
            data.key("SERVER_SERIAL").value(serverSerial);
        }
        return data;
    }

    /**
     * Post-consent superset of buildBasicJson, also left open for the caller to finish.
     */
    private JSONStringer buildFullJson() throws JSONException {
        final SdkContext core = SdkContext.getInstance();
        final GameSession config = getGameSession();

        JSONStringer data = new JSONStringer().object()
                .key("DEVICE_IDENTIFIER").value(getDeviceIdentifier())
                .key("SCREEN_RESOLUTION").value(getScreenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(deviceModelVersion)
                .key("SYSTEM_VERSION").value(DeviceInfo.modelVersion)
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkContext.getSdkVersion())
                .key("GAME_KEY");
        if (config != null) {
            data.value(config.getGameKey());
        } else {
            data.value("");
        }

        data.key("GAME_VERSION").value(gameVersion)
                .key("BID").value(SdkConfig.getContext().getPackageName())
                .key("RUNTIME").value(runtime)
                .key("CANAL_IDENTIFIER").value(channelHelper.getChannel())
                .key("UDID").value(udidHolder.getUdid())
                .key("DEBUG");
        if (config != null) {
            data.value(config.isDebug());
        } else {
            data.value("");
        }

        // NETWORK_TYPE is read through the cached networkType value.
        data.key("NETWORK_TYPE").value(networkType.get())
                .key("GAME_BOX_VERSION")
                .value(PackageUtils.getCachedGameCenterVersionName())
                .key("VIP_INFO")
                .value(core.getUser() == null ? "" : core.getUser().vipInfo)
                .key("TEAM");
        if (core.getPayload() != null) {
            core.getPayload();
            throw null;
        } else {
            data.value("");
        }

        // A game_mock_sm_key entry in MockConfig replaces the fingerprint id. The fingerprint id
        // is still fetched first, because it is the default argument. The key is omitted when the
        // chosen value is empty.
        String smKey = MockConfig.getString("game_mock_sm_key", deviceIdProvider.getDeviceId());
        if (!TextUtils.isEmpty(smKey)) {
            data.key("DEVICE_IDENTIFIER_SM").value(smKey);
        }

        String serverSerial = core.getUser() == null ? "" : core.getUser().server;
        if (!TextUtils.isEmpty(serverSerial)) {
            data.key("SERVER_SERIAL").value(serverSerial);
        }

        return data;
    }

    /**
     * Computed once as width*height; for example, 1080 and 1920 give "1080*1920". Later size
     * changes are not picked up.
     */
    private String getScreenResolution() {
        if (screenResolution == null) {
            screenResolution = ResUtils.getScreenWidth() + "*" + ResUtils.getScreenHeight();
        }
        return screenResolution;
    }


    /**
     * Uses the caller's uid rather than the stored user's, and unlike buildUidJson it does not
     * load gameVersion. A JSONException is printed and "{}" is returned.
     */
    String buildRequestBody(String uid) {
        try {
            JSONStringer stringer = Preferences.getBoolean("key_need_agree", true) ?
                    buildBasicJson() : buildFullJson();
            // UID has to be added before endObject(), because the builders leave the object open.
            stringer.key("UID").value(uid);
            return stringer.endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * 获取设备UDID(全局唯一标识)
     */
    String getDeviceIdentifier() {
        // Delegates to the synchronized UdidManager, which keeps the value in memory after the
        // first load or generation.
        return udidManager.getUdid();
    }

    /**
     * 带当前用户 UID 的设备信息 json
     */
    String buildUidJson() {
        // The read happens at most once, since readGameVersion returns "" rather than null on
        // failure, which leaves gameVersion non-null.
        if (getGameSession() != null && gameVersion == null) {
            // The game's version is known once the SDK runs inside the started game.
            gameVersion = readGameVersion();
        }

        try {
            JSONStringer stringer = Preferences.getBoolean("key_need_agree", true) ?
                    buildBasicJson() : buildFullJson();

            SdkContext core = SdkContext.getInstance();
            // A missing user or a null uid is sent as an empty UID.
            String userId = core.getUser() != null && core.getUser().uid != null
                    ? core.getUser().uid : "";
            stringer.key("UID").value(userId);
            return stringer.endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * The host game's versionName, or "" when the package manager does not know it.
     */
    private static String readGameVersion() {
        try {
            Context context = SdkConfig.getContext();
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The current session from OperateCore, or null while it has none.
     */
    GameSession getGameSession() {
        return OperateCore.getInstance().getConfig();
    }


    /**
     * Returns the UdidHolder value, not the generated UDID that getDeviceIdentifier returns.
     */
    String getLocalUdid() {
        return udidHolder.getUdid();
    }
}
