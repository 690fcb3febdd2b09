/*
 * Base for full-screen dialogs. onCreate builds a black FrameLayout, lets the subclass fill it
 * through onCreateContent, and then sets it as the content. Back presses go only to
 * onCloseRequested.
 */
package cn.m4399.operate.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * A full screen dialog around one black panel. Subclasses put their content in the panel in
 * onCreateContent; the back key does not cancel but calls onCloseRequested, which decides.
 */
public abstract class ContainerDialog extends Dialog {

    public ContainerDialog(Context context) {
        // The black no-title fullscreen theme makes the dialog cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout panel = new FrameLayout(getContext());
        panel.setBackgroundColor(Color.BLACK);
        // Runs before setContentView, so subclasses add their views to the panel before it is
        // attached.
        onCreateContent(panel);
        setContentView(panel);
    }

    protected abstract void onCreateContent(FrameLayout panel);

    protected abstract void onCloseRequested();

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the dialog closes only if onCloseRequested
        // dismisses it.
        onCloseRequested();
    }
}
