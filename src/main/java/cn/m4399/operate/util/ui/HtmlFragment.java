/*
 * Web page hosted in a HostActivity and launched through the nested Builder. The Builder packs the
 * url, navigation flag, title and id into a Bundle. parseArguments reads them back, onCreateView
 * finds the web view, setupViews configures it and initContent loads it. Load errors go through
 * HtmlDialog.showError with the same stub-then-inflated error view. The web view follows the
 * fragment's lifecycle: it resumes and pauses with it and is destroyed before the view hierarchy
 * goes.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * A page that shows the entry url (argument HtmlFragment.KEY_ENTRY_URL) in its AlWebView
 * (m4399_native_webview). Navigation 0 shows the navigation bar, any other value hides it (the
 * page draws its own). The web view exists from onCreateView on; the page loads in initContent.
 */
public class HtmlFragment extends BaseFragment {

    /**
     * The keys are plain strings, so any code that reads the Bundle must use the same text; tests
     * read this one from the launch intent.
     */
    protected static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    static final String KEY_FRAGMENT_ID = "AbsFragment.KEY_FRAGMENT_ID";

    protected AlWebView webView;
    private String url;
    /**
     * Defaults to 0, showing the bar, when the argument is absent.
     */
    private int navigation;
    private View errorView;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    protected boolean parseArguments() {
        Bundle args = getArguments();
        // A missing Bundle and a missing or empty url both report unusable arguments.
        if (args == null) {
            return false;
        }
        url = args.getString(KEY_ENTRY_URL);
        navigation = args.getInt(KEY_NAVIGATION, 0);
        return !TextUtils.isEmpty(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field from here on so the lifecycle callbacks below can reach the web view.
        webView = (AlWebView) view.findViewById(ResUtils.getViewId("m4399_native_webview"));
        return view;
    }

    @Override
    protected void setupViews() {
        // super runs first so the visibility set below is not overridden; for example,
        // navigation(1) hides the bar.
        super.setupViews();
        setViewVisible(ResUtils.getViewId("m4399_navigation_bar"), navigation == 0);

        webView.initSettings();
        // Unlike HtmlDialog, no url interceptors are passed, and the callback ignores what the
        // result carries.
        webView.prepare(url, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                showError();
            }
        });
    }

    @Override
    protected void initContent() {
        // Relies on prepare having run in setupViews.
        webView.loadContent();
    }

    /**
     * Replaces the page with the error view; a tap on it loads the entry url again.
     */
    private void showError() {
        // The field is assigned the returned view, so later errors skip the stub lookup.
        errorView = HtmlDialog.showError(errorView != null ? errorView
                : findView(ResUtils.getViewId("m4399_webview_stub_error_view")), webView, url);
    }

    /**
     * Back goes back in the page's history first.
     */
    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // True tells the host the back press was consumed.
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Guarded because webView is only set once onCreateView has run.
            webView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The web view is destroyed while the views still exist, before super tears them down.
            webView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Collects the page's arguments and starts a HostActivity that shows it.
     */
    public static class Builder {
        /**
         * Every setter writes into this one Bundle, so a reused builder carries earlier values.
         */
        protected final Bundle args = new Bundle();
        /**
         * Defaults to HtmlFragment; fragment() swaps in a subclass such as the ReceiverFragment
         * used by the tests.
         */
        protected Class<? extends BaseFragment> fragmentClass = HtmlFragment.class;

        public Builder fragment(Class<? extends BaseFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public Builder title(String title) {
            args.putString(KEY_FRAGMENT_TITLE, title);
            return this;
        }

        public Builder title(int titleRes) {
            // The string is resolved when this is called, not when the page opens.
            return title(ResUtils.getStringValue(titleRes));
        }

        public Builder url(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public Builder navigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        public Builder id(int id) {
            args.putInt(KEY_FRAGMENT_ID, id);
            return this;
        }

        public void start(Activity from, Class<? extends HostActivity> type) {
            // The launcher hands over this Bundle as the fragment's arguments; tests find it in
            // the intent under HostActivity.KEY_FRAGMENT_ARGS.
            ActivityLauncher.of(from, type).fragment(fragmentClass).args(args).start();
        }

        /**
         * The result comes back to from.onActivityResult with code.
         */
        public void startForResult(Activity from, int code, Class<? extends HostActivity> type) {
            ActivityLauncher.of(from, type).fragment(fragmentClass).args(args).startForResult(code);
        }
    }
}
