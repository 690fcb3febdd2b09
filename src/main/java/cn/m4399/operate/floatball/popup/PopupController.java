/*
 * Adds a draggable float ball to the holder activity's WindowManager, plus at most one prompt
 * window beside it, and removes both on dismiss. The holder's offsets are shared state:
 * BallDragger writes them as the ball moves, and showWithListener reads them to place the prompt.
 * init must run first, since show, setVisible and setRedDotVisible all check ball. hidePrompt is
 * the one place a prompt is removed. It cancels the auto-hide timer and tells the prompt's
 * listener whether its button closed it.
 */
package cn.m4399.operate.floatball.popup;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * Window driven by PopupManager: init, show, red dot, visibility and dismissal.
 * The ball is a small window on the holder's activity at the holder's offsets. It can be dragged;
 * let go, it goes to the nearer side edge, or closes in the close area (the bottom sixth of the
 * screen). A prompt is a second window beside the ball, one at a time.
 */
class PopupController {
    /**
     * Milliseconds a prompt built with autoHide stays up before hidePrompt(false) removes it.
     */
    private static final long AUTO_HIDE_DELAY = 5000;

    /**
     * Shared with the caller; its offsetX and offsetY are the ball's current window position and
     * change while dragging.
     */
    private final PopupFactory.ActivityHolder holder;
    /**
     * Bound to the main looper, so the auto-hide runs on the UI thread that owns the windows.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupFactory.PopupCallback callback;
    private View ball;
    private View prompt;
    /**
     * Belongs to the current prompt only; hidePrompt clears it before calling it, so it fires at
     * most once.
     */
    private PopupFactory.PopupDismissListener promptListener;

    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            hidePrompt(false);
        }
    };

    PopupController(PopupFactory.ActivityHolder holder) {
        this.holder = holder;
    }

    public void init() {
        ball = LayoutInflater.from(holder.activity).inflate(ResUtils.getLayoutId("m4399_ope_float_ball"), null);
        // The dragger consumes every touch and calls performClick itself on a tap, which is how
        // the click listener below runs.
        ball.setOnTouchListener(new BallDragger());
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrompt(false);
                if (callback != null) {
                    callback.onBallClick();
                }
            }
        });
        // The dot starts hidden; PopupManager turns it on after its own checks.
        setRedDotVisible(false);
        final int ballSize = ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_fab_size"));
        // Placed at the holder's offsets, which are 0,0, the top left corner, for a fresh holder.
        holder.activity.getWindowManager().addView(ball,
                windowParams(ballSize, ballSize, holder.offsetX, holder.offsetY));
    }

    public void dismiss() {
        // The prompt goes first, so its listener hears false before the ball's window is removed.
        hidePrompt(false);
        removeWindow(ball);
        // With ball null, later show, setVisible and setRedDotVisible calls do nothing until init
        // makes a new ball.
        ball = null;
    }

    public void show(PopupFactory.PopupInfo info) {
        showWithListener(info, null);
    }


    /**
     * Replaces the prompt shown before. Nothing shows while the ball is not made, dismissed or
     * hidden.
     */
    public void showWithListener(PopupFactory.PopupInfo info, final PopupFactory.PopupDismissListener listener) {
        if (ball == null || ball.getVisibility() != View.VISIBLE) {
            return;
        }
        // The old prompt's listener is called with false before the new listener is stored.
        hidePrompt(false);

        final Activity activity = holder.activity;
        prompt = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("m4399_ope_float_prompt"), null);
        promptListener = listener;
        final TextView title = (TextView) prompt.findViewById(ResUtils.getViewId("m4399_ope_id_fab_prompt_title"));
        title.setText(info.title);
        title.setVisibility(TextUtils.isEmpty(info.title) ? View.GONE : View.VISIBLE);
        ((TextView) prompt.findViewById(ResUtils.getViewId("m4399_ope_id_fab_prompt_content"))).setText(info.content);
        final View button = prompt.findViewById(ResUtils.getViewId("m4399_ope_id_fab_prompt_button"));
        button.setVisibility(info.showButton ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button passes true so the listener can act on it; a tap anywhere else on the
                // prompt closes it with false.
                hidePrompt(true);
            }
        });
        prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePrompt(false);
            }
        });

        // Beside the ball, on the side facing the middle of the screen
        final int ballSize = ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_fab_size"));
        final int promptWidth = ResUtils.getDimensionOffset(ResUtils.getDimenId("m4399_ope_fab_prompt_width"));
        // Example: on a 1080 px wide screen with a 150 px ball at offsetX 100, the ball is in the
        // left half and the prompt starts at x = 250. At offsetX 900 the prompt ends at the ball's
        // left edge, x = 900 - promptWidth.
        final boolean leftHalf = holder.offsetX < ScreenSizes.getScreenSize(activity).first / 2;
        activity.getWindowManager().addView(prompt, windowParams(promptWidth, WindowManager.LayoutParams.WRAP_CONTENT,
                leftHalf ? holder.offsetX + ballSize : holder.offsetX - promptWidth, holder.offsetY));

        if (info.autoHide) {
            // Posted once per prompt; hidePrompt removes it, so a prompt closed early takes its
            // timer with it.
            handler.postDelayed(autoHide, AUTO_HIDE_DELAY);
        }
    }

    public void setCallback(PopupFactory.PopupCallback callback) {
        this.callback = callback;
    }

    /**
     * A hidden ball takes its prompt away.
     */
    void setVisible(boolean visible) {
        if (ball == null) {
            return;
        }
        if (!visible) {
            hidePrompt(false);
        }
        // GONE rather than INVISIBLE; showWithListener requires VISIBLE, so no prompt shows on a
        // hidden ball.
        ball.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the red dot on the ball.
     */
    public void setRedDotVisible(boolean visible) {
        if (ball != null) {
            ball.findViewById(ResUtils.getViewId("m4399_ope_id_fab_red_dot"))
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void hidePrompt(boolean byButton) {
        if (prompt == null) {
            return;
        }
        // Cancelled before the removal, so a pending auto-hide cannot close a prompt shown later.
        handler.removeCallbacks(autoHide);
        removeWindow(prompt);
        prompt = null;

        // Taken and cleared before it is called. A listener that shows a new prompt therefore
        // keeps that prompt's own listener.
        final PopupFactory.PopupDismissListener listener = promptListener;
        promptListener = null;
        if (listener != null) {
            listener.onDismiss(byButton);
        }
    }

    private void removeWindow(View view) {
        if (view == null) {
            return;
        }
        try {
            holder.activity.getWindowManager().removeView(view);
        } catch (IllegalArgumentException ignored) {
            // The activity's windows went with it
        }
    }

    /**
     * A window of the activity that takes no focus and no touches outside itself, placed from the
     * top left corner. Its size is given: a view inflated without a parent loses its root's.
     */
    private static WindowManager.LayoutParams windowParams(int width, int height, int x, int y) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        return params;
    }

    /**
     * A touch that moves less than the touch slop is a tap.
     */
    private class BallDragger implements View.OnTouchListener {
        /**
         * Raw screen coordinates of the press and the ball's offsets at that moment; every move is
         * applied relative to them.
         */
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = holder.offsetX;
                    startY = holder.offsetY;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int dx = (int) (event.getRawX() - downX);
                    final int dy = (int) (event.getRawY() - downY);
                    // Until the finger passes the touch slop, the gesture may still be a tap. Once
                    // dragging starts the slop is not checked again, so small moves follow the
                    // finger. Example: with a slop of 24 px, dx 10 and dy 15 give about 18 px,
                    // still a tap.
                    if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        break;
                    }
                    dragging = true;
                    // The prompt goes once the ball moves, since it was placed relative to the old
                    // position.
                    hidePrompt(false);
                    moveTo(startX + dx, startY + dy);
                    break;
                case MotionEvent.ACTION_UP:
                    // No drag took place, so the touch counts as a click and runs the ball's click
                    // listener.
                    if (!dragging) {
                        v.performClick();
                        break;
                    }
                    final Pair<Integer, Integer> size = ScreenSizes.getScreenSize(holder.activity);
                    // Example: on a 1920 px tall screen the close area starts below y = 1600, from
                    // 1920 * 5 / 6 in integer arithmetic.
                    if (event.getRawY() > size.second * 5 / 6) {
                        if (callback != null) {
                            // The ball is left where it is; the callback decides how to close it.
                            callback.onBallClosed();
                        }
                    } else {
                        // Snaps to a side edge by where the finger was lifted and keeps the
                        // dragged height; the right edge is the screen width minus the ball's
                        // width.
                        moveTo(event.getRawX() < size.first / 2 ? 0 : size.first - v.getWidth(), holder.offsetY);
                    }
                    break;
                default:
                    break;
            }
            // Every touch is consumed, so the view's own click handling never sees it; taps go
            // through performClick above.
            return true;
        }

        private void moveTo(int x, int y) {
            // The holder is written first, so the prompt and the next drag start from the new
            // place.
            holder.offsetX = x;
            holder.offsetY = y;
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
            params.x = x;
            params.y = y;
            holder.activity.getWindowManager().updateViewLayout(ball, params);
        }
    }
}
