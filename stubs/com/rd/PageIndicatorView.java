// Replacement for com.rd's PageIndicatorView (the library is not served by any registry here),
// written from its callers: a row of dots, one per page, the selected one filled darker. Its
// count and selection follow the ViewPager given to setViewPager; the radius is in dp.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The dots are flat light and dark grey circles centred in the view, and a page change redraws at
 * once, without the library's selection animations.
 */
public class PageIndicatorView extends View {
    private static final int SPACING_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelection(position);
        }
    };
    private ViewPager viewPager;
    private int count;
    private int radius = 6;
    private int selection;

    public PageIndicatorView(Context context) {
        super(context);
    }

    /**
     * The attributes go only to View, so none of the library's own XML attributes, such as its
     * count or radius, are read, unlike the library, which reads them; those values must be set in
     * code.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        selection = Math.max(0, Math.min(selection, this.count - 1));
        requestLayout();
        invalidate();
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radiusDp) {
        radius = radiusDp;
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        selection = Math.max(0, Math.min(position, count - 1));
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        if (pager.getAdapter() != null) {
            setCount(pager.getAdapter().getCount());
        }
        setSelection(pager.getCurrentItem());
    }

    private float px(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * 2 * px(radius) + Math.max(0, count - 1) * px(SPACING_DP)) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * px(radius)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = px(radius);
        float step = 2 * r + px(SPACING_DP);
        float start = (getWidth() - (count * 2 * r + Math.max(0, count - 1) * px(SPACING_DP))) / 2 + r;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(start + i * step, getHeight() / 2f, r, paint);
        }
    }
}
