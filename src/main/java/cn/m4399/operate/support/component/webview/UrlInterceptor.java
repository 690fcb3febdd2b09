/*
 * Declares the contract for taking over page navigations: matches picks the urls an implementation
 * cares about, and intercept handles one of them.
 */
package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes the urls a page navigates to that it matches, instead of the WebView loading them.
 */
public interface UrlInterceptor {

    boolean matches(String url);

    /**
     * @return true when the url is handled here and the WebView must not load it
     */
    boolean intercept(WebView view, String url);
}
