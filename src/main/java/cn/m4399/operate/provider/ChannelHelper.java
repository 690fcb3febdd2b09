/*
 * Reads the channel identifier stored under CANAL_IDENTIFIER, or an empty string when it is unset.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.Preferences;

/**
 * 获取渠道标识。
 */
class ChannelHelper {
    String getChannel() {
        return Preferences.getString("CANAL_IDENTIFIER", "");
    }
}
