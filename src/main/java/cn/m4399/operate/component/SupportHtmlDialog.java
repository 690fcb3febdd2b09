package cn.m4399.operate.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ui.BaseDialog;
import cn.m4399.operate.util.ui.HtmlDialog;

public class SupportHtmlDialog extends HtmlDialog {
    /**
     * The passed builder's theme, layout, width and cancelable settings are overwritten, so
     * callers cannot change them through it.
     */
    public SupportHtmlDialog(Activity activity, String url, int theme, BaseDialog.DialogBuilder dialogBuilder) {
        super(activity,
                url,
                theme,
                dialogBuilder.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setLayout(ResUtils.getLayoutId("m4399_ope_support_fragment_html"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setCancelable(true));
        setOwnerActivity(activity);
    }

    public SupportHtmlDialog(Activity activity, String url, BaseDialog.DialogBuilder dialogBuilder) {
        // Passes theme 0; the builder's fullscreen theme is set regardless.
        this(activity, url, 0, dialogBuilder);
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        StatusBarHelper.applyForDialog(this);
    }

    @Override
    protected UrlInterceptor[] createUrlInterceptors() {
        return new UrlInterceptor[]{
                new UrlInterceptor() {

                    @Override
                    public boolean intercept(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public boolean matches(String url) {
                        // url must be non-null for this check.
                        return url.startsWith("m4399://");
                    }
                }};
    }
}
