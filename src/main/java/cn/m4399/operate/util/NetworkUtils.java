/*
 * Classifies the active connection by asking ConnectivityManager, through the SDK's stored
 * context, for the active network and, when it is mobile, its radio subtype. getNetworkType
 * produces the label, and isMobile and isWifi test a label it returned, so callers can classify
 * once and then test the string.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Names the current network: "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (other mobile), "OTHER"
 * (for example Ethernet) or "NONE".
 */
public class NetworkUtils {

    public static String getNetworkType() {
        // SdkConfig.getContext must already return a context; a missing connectivity service
        // counts as no network.
        ConnectivityManager manager = (ConnectivityManager) SdkConfig.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also reports "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "OTHER";
        }

        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN (mobile data carried over Wi-Fi) is reported as "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Any subtype not listed, including unknown ones, gives "MOBILE", which isMobile still
            // accepts.
            default:
                return "MOBILE";
        }
    }

    /**
     * A null or unrecognised label gives false.
     */
    public static boolean isMobile(String networkType) {
        return "2G".equals(networkType) || "3G".equals(networkType) || "4G".equals(networkType)
                || "5G".equals(networkType) || "MOBILE".equals(networkType);
    }

    public static boolean isWifi(String networkType) {
        return "WIFI".equals(networkType);
    }
}
