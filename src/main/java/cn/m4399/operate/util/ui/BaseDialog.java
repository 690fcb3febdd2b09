/*
 * Gives the SDK's dialogs one construction path: a DialogBuilder, never null once the constructor
 * ends, carries the layout, width, theme, cancel rule, texts and buttons, and onCreate turns it
 * into a sized window. Subclasses plug in through the empty hooks instead of overriding onCreate,
 * and the find-and-set helpers let them touch views a layout may lack. close pairs the onClose
 * hook with dismiss.
 */
package cn.m4399.operate.util.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * Base of the SDK's dialogs. The builder names the layout, width, theme and the texts and buttons
 * a dialog shows. onCreate calls the hooks in this order: preInit, (layout set and window sized),
 * initViews, bindViews, onPrepare, initData.
 */
public class BaseDialog extends Dialog {

    final DialogBuilder builder;

    public BaseDialog(Context context, DialogBuilder builder) {
        // No builder gives theme 0, which makes Dialog use its default dialog theme.
        super(context, builder == null ? 0 : builder.theme);
        // A fresh builder has layout 0, so a subclass must give it a layout, for example in
        // preInit, before onCreate sets the content.
        this.builder = builder == null ? new DialogBuilder() : builder;
        if (context instanceof Activity) {
            // The owner activity is set only when the context is an Activity.
            setOwnerActivity((Activity) context);
        }
        // Uses the builder's flag, which is true unless the builder turned it off.
        setCancelable(this.builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preInit may still change builder.layout or width, since both are read after it; the
        // theme was fixed already, in the constructor.
        preInit();

        // Without a theme of its own the dialog has no title and shows only its layout
        if (builder.theme == 0) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(builder.layout);
        Window window = getWindow();
        if (window != null) {
            if (builder.theme == 0) {
                // The transparent background removes the default window frame around a layout
                // shown without a theme.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Without a window nothing is sized, but the hooks below still run.
            sizeWindow(window);
        }

        initViews();
        bindViews();
        onPrepare();
        initData();
    }

    /**
     * Width from the builder: a dimension resource, or MATCH_PARENT (-1), which fills the screen
     * in both directions. Anything else wraps the layout.
     */
    private void sizeWindow(Window window) {
        int width = builder.width;
        // Examples: MATCH_PARENT fills both ways; a dimension id sets that width with wrapped
        // height; 0 (the builder default) and WRAP_CONTENT (-2) both fall to the else branch and
        // wrap.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return;
        }
        // Resource ids are positive, so width > 0 tells a dimension id apart from 0 and the
        // negative LayoutParams constants.
        if (width > 0) {
            width = getContext().getResources().getDimensionPixelSize(width);
        } else {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs before the layout is set.
     */
    protected void preInit() {
    }

    /**
     * Runs right after the layout is set: find views, bind clicks.
     */
    protected void initViews() {
    }

    /**
     * Runs after initViews: fill the views from the builder or the dialog's data.
     */
    protected void bindViews() {
    }

    /**
     * Runs after bindViews, when every view is in place.
     */
    protected void onPrepare() {
    }

    /**
     * The last hook: load the dialog's data.
     */
    protected void initData() {
    }

    /**
     * Runs when close() closes the dialog, before it is dismissed.
     */
    protected void onClose() {
    }

    /**
     * Closes the dialog the way its own close controls do: onClose, then dismiss.
     */
    public void close() {
        // onClose runs first, while the dialog and its views still exist. Dismissing any other
        // way, such as cancelling with the back key or a CommonDialog button without listener,
        // skips onClose.
        onClose();
        dismiss();
    }

    /**
     * A missing view is ignored, here and in the helpers below.
     */
    protected void setClickListener(int viewId, View.OnClickListener listener) {
        // Finds views only once setContentView has run, so these helpers work from initViews on.
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected void setViewText(int viewId, CharSequence text) {
        View view = findViewById(viewId);
        // A view that is not a TextView is left alone.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Hidden views are GONE, so they leave no space.
     */
    protected void setViewVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void enableView(int viewId, boolean enabled) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * What a dialog shows. Width is a dimension resource id or MATCH_PARENT; theme a style
     * resource (0 keeps the default dialog window without title). A button shows only when it has
     * a label; a button without listener dismisses the dialog.
     */
    public static class DialogBuilder {
        /**
         * 0 by default; CommonDialog replaces 0 with its own layout.
         */
        int layout;
        /**
         * 0 by default, which wraps the content.
         */
        int width;
        int theme;
        boolean cancelable = true;
        CharSequence title;
        CharSequence message;
        /**
         * 0 means no content layout.
         */
        int contentLayout;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;

        public DialogBuilder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setMessage(int messageRes) {
            // The resource is turned into text now, not when the dialog shows.
            return setMessage(ResUtils.getStringValue(messageRes));
        }

        /**
         * A layout shown in the dialog's content area, under the title.
         */
        public DialogBuilder setContentLayout(int contentLayout) {
            this.contentLayout = contentLayout;
            return this;
        }

        public DialogBuilder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositive(int textRes, DialogInterface.OnClickListener listener) {
            return setPositive(ResUtils.getStringValue(textRes), listener);
        }

        public DialogBuilder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setNegative(int textRes, DialogInterface.OnClickListener listener) {
            return setNegative(ResUtils.getStringValue(textRes), listener);
        }
    }
}
