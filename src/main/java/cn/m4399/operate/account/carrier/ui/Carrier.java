/*
 * Maps the SIM card's operator code to one of four carriers and gives each carrier's default logo
 * drawable. detect() reads the code through readSimOperator() and matches it against fixed lists.
 * Any code outside those lists, including an empty string, falls through to Other. Callers then
 * use getLogoRes() on the result, as WoLoginActivity does when it has no configured logo.
 */
package cn.m4399.operate.account.carrier.ui;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.util.FluentMap;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.SdkConfig;

public enum Carrier {
    Mobile {
        @Override
        public int getLogoRes() {
            return ResUtils.getDrawableId("m4399_mobile_account_default_app_logo");
        }
    },

    Unicom {
        @Override
        public int getLogoRes() {
            return ResUtils.getDrawableId("unicom_account_default_app_logo");
        }
    },

    Telecom {
        @Override
        public int getLogoRes() {
            return ResUtils.getDrawableId("ct_account_default_app_logo");
        }
    },

    Other {
        @Override
        public int getLogoRes() {
            // Zero stands for no logo, so an ImageView given this id shows no image.
            return 0;
        }
    };

    /**
     * Public lookup from a lowercase carrier key to a second short name, built once when the enum
     * class loads.
     */
    public static final FluentMap<String, String> operatorNames =
            new FluentMap<String, String>()
                    .with("mobile", "cmcc")
                    .with("unicom", "wo")
                    .with("telecom", "tianyi");

    public abstract int getLogoRes();

    /**
     * Each list is checked in order and the first match wins; a missing SIM or unknown network
     * yields Other.
     */
    public static Carrier detect() {
        String opt = readSimOperator();
        Logger.debugFormat("************* %s", opt);
        // 中国移动
        if ("46000".equals(opt)
                || "46002".equals(opt)
                || "46004".equals(opt)
                || "46007".equals(opt)) {
            return Mobile;
        }
        // 中国联通
        if ("46001".equals(opt) || "46006".equals(opt) || "46009".equals(opt)) {
            return Unicom;
        }
        // 中国电信
        if ("46003".equals(opt) || "46005".equals(opt) || "46011".equals(opt)) {
            return Telecom;
        }
        // 其他
        return Other;
    }

    /**
     * 读取 SIM 卡的运营商编码（MCC+MNC），无法获取时返回空串。
     */
    public static String readSimOperator() {
        TelephonyManager telMgr =
                (TelephonyManager)
                        SdkConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            return telMgr.getSimOperator();
        }
        return "";
    }
}
