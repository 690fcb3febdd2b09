/*
 * Stand-in for the carrier's one-key login SDK (the Unicom "wo" pre-login), outside closed code
 * that no package registry serves. It is compiled for the build and the tests only and is not
 * shipped in the SDK's jar. The real SDK asks the carrier's gateway, over the mobile network,
 * which number the SIM has, and hands back that number masked and a one-time access code; the
 * app's server later gives the code to the carrier's server for the number. This stand-in answers
 * from the device: the SIM operator (MCC+MNC) must be one of Unicom's, and the number is the one
 * the device reports for its SIM. resolve() stands for the carrier's server.
 */
package carrier.wo;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WoPreLogin {
    public static final int OK = 0;
    public static final int NOT_UNICOM = 1;
    public static final int NO_NUMBER = 2;

    /** Called once, on a worker thread, with OK and the masked number and access code, or an error. */
    public interface Callback {
        void onResult(int code, String message, String maskedNumber, String accessCode);
    }

    // access code -> the number it stands for; each code is used once
    private static final Map<String, String> codes = new HashMap<>();

    private WoPreLogin() {
    }

    public static void preLogin(Context context, final Callback callback) {
        final TelephonyManager telephony =
                (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String operator = telephony == null ? null : telephony.getSimOperator();
                if (!"46001".equals(operator) && !"46006".equals(operator) && !"46009".equals(operator)) {
                    callback.onResult(NOT_UNICOM, "非联通网络，无法取号", null, null);
                    return;
                }
                String number;
                try {
                    number = telephony.getLine1Number();
                } catch (SecurityException e) {
                    number = null;
                }
                if (TextUtils.isEmpty(number) || number.length() < 7) {
                    callback.onResult(NO_NUMBER, "取号失败", null, null);
                    return;
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                synchronized (codes) {
                    codes.put(code, number);
                }
                String masked = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
                callback.onResult(OK, "ok", masked, code);
            }
        }).start();
    }

    /** The carrier's server: the number an access code stands for, or null when unknown or used. */
    public static String resolve(String accessCode) {
        synchronized (codes) {
            return codes.remove(accessCode);
        }
    }
}
