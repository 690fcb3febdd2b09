/*
 * Opens the customer service web page. openCustomerService builds a launcher with a default or
 * configured title and navigation. When a config is given, it also appends an sdk_54kf marker
 * query carrying orientation and alternate_link. CustomerServiceLauncher.start reads that query
 * back and either picks CustomerServiceFragment54 with a stripped URL and extra arguments, or
 * swaps in the alternate link for the builder's fragment. It then records a stat code and launches
 * the host activity; customerVip carries the config flag into that stat code.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.StatHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.util.DeviceUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.ActivityLauncher;
import cn.m4399.operate.util.ui.HostActivity;
import cn.m4399.operate.util.ui.HtmlFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CustomerServiceOpener extends TransparentFragment {
    /**
     * Static, so the flag from the last openCustomerService call that had a config stays in effect
     * for later launches, including those started from JumpRouter.
     */
    private static boolean customerVip = false;
    /**
     * Reset to empty at every start and set from the orientation query value only on the
     * CustomerServiceFragment54 path; it becomes null there when that parameter is absent.
     */
    public static String orientation;

    public static CustomerServiceLauncher newLauncher() {
        return new CustomerServiceLauncher();
    }

    public static class CustomerServiceLauncher extends HtmlFragment.Builder {

        private Map<String, String> parseQueryParams(String url) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("url", url.split("\\?sdk_54kf")[0]);
            Uri uri = Uri.parse(url);
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (String parameterName : parameterNames) {
                parameters.put(parameterName, uri.getQueryParameter(parameterName));
            }
            return parameters;
        }

        @Override
        public void start(Activity from, Class<? extends HostActivity> type) {
            String url = args.getString(KEY_ENTRY_URL);
            boolean isStandardFragment = false;
            orientation = "";
            if (!TextUtils.isEmpty(url) && url.contains("sdk_54kf")) {
                Map<String, String> parameters = parseQueryParams(url);
                // The standard fragment is used on Android 6.0 (M) and later, or when no alternate
                // link is given. Older devices with an alternate link open that link in the
                // builder's fragment instead.
                if (DeviceUtils.sdkInt >= Build.VERSION_CODES.M || TextUtils.isEmpty(parameters.get("alternate_link"))) {
                    isStandardFragment = true;
                    args.putString(KEY_ENTRY_URL, parameters.get("url"));
                    // Only an optional minus sign followed by digits passes. A value outside int
                    // range still makes parseInt throw NumberFormatException.
                    if (!TextUtils.isEmpty(parameters.get("navigation")) && parameters.get("navigation").matches("-?\\d+")) {
                        args.putInt("HtmlFragment.KEY_NAVIGATION", Integer.parseInt(parameters.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(parameters.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", parameters.get("title"));
                    }
                    orientation = parameters.get("orientation");
                } else {
                    args.putString(KEY_ENTRY_URL, parameters.get("alternate_link"));
                }
            }
            // Stat code 100 for the standard fragment, or 61 for it when customerVip is set; 98
            // for the alternate link or a URL without the marker.
            StatHelper.record(isStandardFragment ? (customerVip ? 61 : 100) : 98);
            ActivityLauncher.of(from, type).fragment(isStandardFragment ? CustomerServiceFragment54.class : fragmentClass).args(args).start();
        }
    }

    public void openCustomerService(Activity activity, String url, JSONObject serviceConfig) {
        int navigation = 0;
        // The resource title is replaced by the config's title when a config exists. optString and
        // optInt fall back to empty text and 0 for missing keys.
        String title = ResUtils.getStringValue(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
        if (serviceConfig != null) {
            title = serviceConfig.optString("title");
            navigation = serviceConfig.optInt("navigation");
            // The sdk_54kf marker makes start() parse these values back out. Values are encoded,
            // and url is expected to carry no query of its own.
            url = url + "?sdk_54kf&orientation=" + Uri.encode(serviceConfig.optString("orientation")) + "&alternate_link=" + Uri.encode(serviceConfig.optString("alternate_link"));
            customerVip = serviceConfig.optBoolean("customer_vip");
        }
        // The fragment set here is used on the alternate-link and no-marker paths; start replaces
        // it with CustomerServiceFragment54 otherwise.
        newLauncher()
                .fragment(CustomerServiceFragment.class)
                .title(title)
                .navigation(navigation)
                .url(url)
                .start(activity, OperateActivity.class);
    }
}
