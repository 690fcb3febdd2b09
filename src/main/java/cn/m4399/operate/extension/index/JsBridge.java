/*
 * Keeps one ordered registry of script interfaces for the whole process and copies it onto any
 * WebView. Both methods lock on the class, so entries added from any thread show up in insertion
 * order.
 */
package cn.m4399.operate.extension.index;

import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JS interfaces every SDK page gets: each AlWebView adds them before it loads its content. A name
 * added again replaces the earlier object.
 */
public class JsBridge {

    /**
     * LinkedHashMap keeps a name in its first position even after put replaces its object.
     */
    private static final Map<String, Object> interfaces = new LinkedHashMap<>();

    public static synchronized void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public static synchronized void applyTo(WebView view) {
        for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
            view.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
    }
}
