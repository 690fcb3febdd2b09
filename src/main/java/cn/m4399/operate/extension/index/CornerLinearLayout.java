package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.util.ResUtils;

/**
 * Used to make the corners of layout.
 */
public class CornerLinearLayout extends LinearLayout {
    /**
     * Holds an x and y radius for each corner, clockwise from top-left, as Path.addRoundRect
     * expects. All zeros give a square clip.
     */
    private final float[] radii = {0, 0, 0, 0, 0, 0, 0, 0};
    private int width;
    private int height;
    private int cornerRadius;
    private boolean noClip;
    private boolean roundTopLeft;

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rounded at the top with the dialog background's radius: both top corners in portrait
        // (roundTopLeft: the outline starts at the left edge), only the top-right one in landscape,
        // the same corners on both clip paths of onDraw.
        cornerRadius = context.getResources().getDimensionPixelSize(ResUtils.getDimenId("m4399_ope_corner_radius"));
        roundTopLeft = !OperateCore.getInstance().getConfig().isLandscape();
        radii[2] = radii[3] = cornerRadius;
        if (roundTopLeft) {
            radii[0] = radii[1] = cornerRadius;
        }
        // A LinearLayout without a background skips onDraw, where the clip is set.
        setWillNotDraw(false);
    }

    /**
     * Make it not clip the corners.
     *
     * @param noClip true to skip clipping the corners
     */
    public void setNoClip(boolean noClip) {
        this.noClip = noClip;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!noClip) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The outline runs cornerRadius past the bottom edge, and past the left
                        // edge unless roundTopLeft, so those rounded corners fall outside the view.
                        // With radius 10 on a 300x200 view the outline is (-10, 0, 300, 210), so
                        // only the top-right corner shows rounded.
                        int left = roundTopLeft ? 0 : -cornerRadius;
                        outline.setRoundRect(left, 0, view.getWidth(), view.getHeight() + cornerRadius, cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                Path path = new Path();
                int scX = getScrollX();
                int scY = getScrollY();
                // The rect follows the scroll so the clip stays on the visible area.
                RectF rect = new RectF(scX, scY, scX + width, scY + height);
                path.addRoundRect(rect, radii, Path.Direction.CW);
                canvas.clipPath(path);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached for the clip path built in onDraw.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }
}
