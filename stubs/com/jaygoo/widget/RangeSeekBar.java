// Replacement for jaygoo's RangeSeekBar (the library is not served by any registry here), written
// from its callers: a bar with two thumbs over a range taken from the layout's android:min and
// android:max (default 0 to 100). setProgress places both thumbs; dragging a thumb moves it (never
// past the other) and tells the listener, as setProgress does.
package com.jaygoo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private static final int[] RANGE_ATTRS = {android.R.attr.max, android.R.attr.min};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float min;
    private final float max;
    private float leftValue;
    private float rightValue;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray range = context.obtainStyledAttributes(attrs, RANGE_ATTRS);
        // Reads android:max and android:min, unlike the library, which takes its range from its
        // own rsb_min and rsb_max attributes.
        max = range.getFloat(0, 100);
        min = range.getFloat(1, 0);
        range.recycle();
        leftValue = min;
        rightValue = max;
        // The thumb size here, and the colours in onDraw, are fixed; the library lets its own
        // layout attributes set them.
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float leftValue, float rightValue) {
        this.leftValue = clamp(Math.min(leftValue, rightValue));
        this.rightValue = clamp(Math.max(leftValue, rightValue));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, this.leftValue, this.rightValue, false);
        }
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float xOf(float value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return getPaddingLeft() + thumbRadius + (max > min ? (value - min) / (max - min) : 0) * width;
    }

    private float valueAt(float x) {
        float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
        return clamp(min + (x - getPaddingLeft() - thumbRadius) / width * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawLine(xOf(leftValue), y, xOf(rightValue), y, paint);
        canvas.drawCircle(xOf(leftValue), y, thumbRadius, paint);
        canvas.drawCircle(xOf(rightValue), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xOf(leftValue)) < Math.abs(event.getX() - xOf(rightValue))
                        || (leftValue == rightValue && value < leftValue);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, draggingLeft);
                }
                move(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                move(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, draggingLeft);
                }
                return true;
            default:
                return true;
        }
    }

    private void move(float value) {
        if (draggingLeft) {
            leftValue = Math.min(value, rightValue);
        } else {
            rightValue = Math.max(value, leftValue);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, true);
        }
    }
}
