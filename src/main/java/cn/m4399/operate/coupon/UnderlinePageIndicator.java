/*
 * Draws a rounded bar under a ViewPager that slides with the pager as it scrolls. The bar's width
 * is the view's padded width divided by the page count. setViewPager registers this view as the
 * pager's page-change listener. onPageScrolled then stores the page and scroll fraction and
 * invalidates, and onDraw places the bar from those two values. setCurrentItem moves the pager and
 * the bar together.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.util.ResUtils;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPosition;
    private float positionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the paint keeps its default colour; the resource lookup runs only
        // on a device.
        if (isInEditMode()) {
            return;
        }
        paint.setColor(getResources().getColor(ResUtils.getColorId("m4399_ope_color_ffa92d")));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager != null && viewPager.getAdapter() != null) {
            final int pageNum = viewPager.getAdapter().getCount();
            if (pageNum == 0) {
                return;
            }
            // A stored position past the last page makes the pager jump to the last page and skips
            // this frame; setCurrentItem invalidates, so the next draw uses that page.
            if (currentPosition >= pageNum) {
                setCurrentItem(pageNum - 1);
                return;
            }
            final int paddingStart = getPaddingLeft();
            final int paddingEnd = getPaddingRight();
            // Example: 300 px wide with 10 px padding on each side and 4 pages gives 70 px per
            // page; at position 1 with offset 0.5, left is 10 + 1.5 * 70 = 115 and right is 185.
            final float pageWidth = (getWidth() - paddingStart - paddingEnd) / (1.0f * pageNum);
            final float left = paddingStart + (currentPosition + positionOffset) * pageWidth;
            final float right = left + pageWidth;
            final float top = getPaddingTop();
            // The bar runs from the top padding down to 3 dp measured from the view's top edge,
            // not from the padding.
            final float bottom = ResUtils.dpToPx(3.0f);
            canvas.drawRoundRect(new RectF(left, top, right, bottom),
                    ResUtils.dpToPx(2.0f), ResUtils.dpToPx(2.0f), paint);
        }
    }

    public void setCurrentItem(int position) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(position);
        currentPosition = position;
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing. The old pager stops reporting to this view
        // even when the new one is turned away for having no adapter.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            return;
        }
        this.viewPager = view;
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }
}
