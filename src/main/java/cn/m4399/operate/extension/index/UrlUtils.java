/*
 * Appends one "name=value" pair with the right separator. For example, "a" gives "a?k=v", "a?x=1"
 * gives "a?x=1&k=v", and "a?x=1&" gives "a?x=1&k=v".
 */
package cn.m4399.operate.extension.index;

public class UrlUtils {
    public static String appendParam(String url, String paramAndValue) {
        StringBuilder builder = new StringBuilder(url);
        if (url.indexOf('?') == -1) {
            builder.append("?");
        } else {
            if (!url.endsWith("&") && !url.endsWith("?")) {
                builder.append("&");
            }
        }
        return builder.append(paramAndValue).toString();
    }
}
