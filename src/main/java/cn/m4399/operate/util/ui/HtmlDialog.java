/*
 * Shows a web page in a dialog. The constructor fills in layout and theme defaults before
 * BaseDialog receives the builder. initViews wires the web view's error callback and the optional
 * navigation bar, and initData starts the load. The static showError is shared with HtmlFragment:
 * each caller keeps its error view in a field that starts null, is found as the stub on the first
 * error, and then holds the inflated view that later errors reuse.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Dialog that shows the page at url in its AlWebView (m4399_native_webview). Without a layout
 * from the builder it uses m4399_ope_support_fragment_html; theme is the window style used when
 * the builder names none. The page loads in initData, after every hook has set the view up; a
 * failed page shows the error view, and a tap on it loads url again.
 */
public class HtmlDialog extends BaseDialog {

    /**
     * Entry page, and the url a retry reloads whatever page failed.
     */
    protected final String url;
    protected AlWebView webView;
    protected View errorView;

    public HtmlDialog(Activity activity, String url, int theme, DialogBuilder builder) {
        // withDefaults is static because it has to run before super can take the builder.
        super(activity, withDefaults(builder, theme));
        this.url = url;
    }

    /**
     * A null builder becomes a new one, and only fields still 0 are filled, so a caller's own
     * layout or theme wins; for example, a builder with a theme set ignores the theme argument.
     */
    private static DialogBuilder withDefaults(DialogBuilder builder, int theme) {
        if (builder == null) {
            builder = new DialogBuilder();
        }
        if (builder.layout == 0) {
            builder.setLayout(ResUtils.getLayoutId("m4399_ope_support_fragment_html"));
        }
        if (builder.theme == 0) {
            builder.setTheme(theme);
        }
        return builder;
    }

    /**
     * Interceptors of the urls the page navigates to.
     */
    protected UrlInterceptor[] createUrlInterceptors() {
        // Returns an empty array, so a plain HtmlDialog intercepts nothing; subclasses override
        // this to add interceptors.
        return new UrlInterceptor[0];
    }

    @Override
    protected void initViews() {
        // The layout must hold an AlWebView under this id, or the cast or the calls below fail.
        webView = (AlWebView) findViewById(ResUtils.getViewId("m4399_native_webview"));
        webView.initSettings();
        webView.prepare(url, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                // The retry set up by showError always reloads this.url, not the url this result
                // reports.
                showError(result.getData(), result.getMessage());
            }
        }, createUrlInterceptors());

        // Null when the layout has no bar, and then the title and back hooks are skipped.
        View bar = findViewById(ResUtils.getViewId("m4399_navigation_bar"));
        if (bar != null) {
            new NavigationBar(bar).title(builder.title).onBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routed through onBackPressed so the button steps back in page history before
                    // closing.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void initData() {
        // Depends on prepare having run in initViews.
        webView.loadContent();
    }

    /**
     * Replaces the page with the error view (inflated from m4399_webview_stub_error_view on the
     * first error).
     */
    public void showError(String url, String desc) {
        // The stored view is reused because an inflated ViewStub leaves its parent, so a second
        // lookup of the stub id would not find it.
        errorView = showError(errorView != null ? errorView
                : findViewById(ResUtils.getViewId("m4399_webview_stub_error_view")), webView, this.url);
    }

    /**
     * Shows errorView (inflated first when it is still the stub) in place of webView; a tap on it,
     * when online, loads url again. Returns the shown view, null without one. HtmlFragment's error
     * view works the same.
     */
    static View showError(View errorView, final AlWebView webView, final String url) {
        // Inflates only on the first error; an already inflated view passes through unchanged.
        if (errorView instanceof ViewStub) {
            errorView = ((ViewStub) errorView).inflate();
        }
        // If there is no error view, the web view stays visible and nothing changes.
        if (errorView == null) {
            return null;
        }
        final View shown = errorView;
        shown.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // The retry target is optional; without it the error view cannot be dismissed by a tap.
        View retry = shown.findViewById(ResUtils.getViewId("m4399_webview_error_view_container"));
        if (retry != null) {
            // Set again on every error, replacing the previous listener on the same view.
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, a tap keeps the error view
                    if (!EnvUtils.isNetworkAvailable()) {
                        return;
                    }
                    shown.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.reload(url);
                }
            });
        }
        return shown;
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public void onBackPressed() {
        // webView is null until initViews runs, so an early back press goes straight to super.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
