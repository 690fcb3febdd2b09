/*
 * Gives pages shown by HostActivity a fixed lifecycle: onCreate records whether parseArguments
 * accepted the arguments, and that flag later gates setupViews and initContent. A page whose
 * arguments fail never binds views and closes its host as soon as the activity is created. close,
 * onNavReturn and the back key decide when the host finishes.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.util.ResUtils;

/**
 * A page that a HostActivity shows. Hooks, in order: parseArguments (onCreate; false closes the
 * page and skips the rest), getLayoutId (onCreateView), setupViews (onViewCreated), initContent
 * and onInitialized (onActivityCreated). The navigation bar (m4399_navigation_bar), when the
 * layout has one, shows the title argument and its return button calls onNavReturn.
 */
public class BaseFragment extends Fragment {

    /**
     * Read only from getArguments in setupViews; a missing key gives a null title.
     */
    static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    private boolean argumentsValid;
    /**
     * True by default, so the host handles the back key as usual.
     */
    private boolean cancelable = true;

    protected int getLayoutId() {
        // Default page layout; subclasses with a layout of their own override this.
        return ResUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    /**
     * Reads the arguments; false when the page has nothing to show.
     */
    protected boolean parseArguments() {
        return true;
    }

    /**
     * Finds and binds the views.
     */
    protected void setupViews() {
        View bar = findView(ResUtils.getViewId("m4399_navigation_bar"));
        if (bar != null) {
            Bundle args = getArguments();
            new NavigationBar(bar)
                    .title(args == null ? null : args.getString(KEY_FRAGMENT_TITLE))
                    .onBack(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavReturn();
                        }
                    });
        }
    }

    /**
     * Shows the page's content.
     */
    protected void initContent() {
    }

    /**
     * Runs once the page is set up and its content started.
     */
    protected void onInitialized() {
    }

    protected void onNavReturn() {
        close();
    }

    /**
     * Called with the new orientation when the host's configuration changes.
     */
    public void onDisplayChanged(int orientation) {
    }

    /**
     * The host asks this first on the back key; true keeps the page. A page that is not cancelable
     * keeps it.
     */
    public boolean onBackPressed() {
        return !cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Closes the page together with its host activity.
     */
    public void close() {
        Activity activity = getActivity();
        // Skips finish when the host is already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        View view = getView();
        // Null before onCreateView or once the view is destroyed; a T that does not match the view
        // throws ClassCastException in the caller.
        return view == null ? null : (T) view.findViewById(viewId);
    }

    protected void setViewVisible(int viewId, boolean visible) {
        View view = findView(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, so a recreated page parses its saved arguments again.
        argumentsValid = parseArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are not bound for a page that is about to close.
        if (argumentsValid) {
            setupViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!argumentsValid) {
            // close finishes the host, so a page with bad arguments never shows content.
            close();
            return;
        }
        initContent();
        onInitialized();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached only when the host activity handles configuration changes itself; otherwise the
        // activity is recreated and this page rebuilt.
        onDisplayChanged(newConfig.orientation);
    }
}
