/*
 * Stand-in for the device-fingerprint SDK (com.ishumei.mirror.smantifraud.SmAntiFraud), an outside
 * closed SDK that no package registry serves. It is compiled for the build and the tests only and
 * is not shipped in the SDK's jar. The real SDK sends many device signals to its own servers and
 * gets an id back; this stand-in derives a stable id from the device's build properties, so the
 * same device always gets the same id and different devices get different ones.
 */
package com.ishumei.mirror.smantifraud;

import android.os.Build;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmAntiFraud {
    private static String deviceId;

    /**
     * 64 hex characters: SHA-256 of the build fingerprint, brand, manufacturer, model, board and
     * hardware.
     */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            String signals = Build.FINGERPRINT + '|' + Build.BRAND + '|' + Build.MANUFACTURER + '|'
                    + Build.MODEL + '|' + Build.BOARD + '|' + Build.HARDWARE;
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(signals.getBytes(Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    builder.append(String.format("%02x", b & 0xFF));
                }
                deviceId = builder.toString();
            } catch (NoSuchAlgorithmException e) {
                // Without SHA-256 there is no id, as when the real SDK cannot reach its servers.
                return "";
            }
        }
        return deviceId;
    }
}
