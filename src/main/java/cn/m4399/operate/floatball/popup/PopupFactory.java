package cn.m4399.operate.floatball.popup;

import android.app.Activity;

/**
 * Builds the PopupInfo passed to PopupController and wraps an activity with its position offsets.
 */
class PopupFactory {

    static ActivityHolder create(final Activity activity) {
        return new ActivityHolder(activity);
    }

    /**
     * Told when a prompt shown with it goes away: by its button, or on its own (tap elsewhere,
     * auto-hide, the ball dismissed).
     */
    interface PopupDismissListener {
        void onDismiss(boolean byButton);
    }

    /**
     * What the ball hands back to its manager.
     */
    interface PopupCallback {
        /**
         * The user tapped the ball.
         */
        void onBallClick();

        /**
         * The user dragged the ball into the close area at the bottom of the screen.
         */
        void onBallClosed();
    }

    static class ActivityHolder {
        final Activity activity;
        /**
         * Offsets start at zero.
         */
        int offsetX = 0;
        int offsetY = 0;

        ActivityHolder(Activity activity) {
            this.activity = activity;
        }
    }

    static class PopupInfo {
        final String title;
        final String content;
        final boolean showButton;
        final boolean autoHide;


        PopupInfo(PopupBuilder builder) {
            title = builder.title;
            content = builder.content;
            showButton = builder.showButton;
            autoHide = builder.autoHide;
        }
    }

    /**
     * Defaults are an empty title and content, no button and no auto-hide. Setters return the
     * builder for chaining.
     */
    static class PopupBuilder {
        String title = "";
        String content = "";
        boolean showButton = false;
        boolean autoHide = false;

        /**
         * The fields are copied into final fields, so later setter calls do not change an info
         * that is already built.
         */
        PopupInfo build() {
            return new PopupInfo(this);
        }

        PopupBuilder setContent(String val) {
            content = val;
            return this;
        }

        PopupBuilder setButtonShown(boolean isShown) {
            showButton = isShown;
            return this;
        }

        PopupBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        PopupBuilder setAutoHide(boolean val) {
            autoHide = val;
            return this;
        }
    }
}
