/*
 * Measures three 16 dp slots plus padding, then draws one circle per slot, centred, with a radius
 * of a quarter of the smaller of slot width and height, and alpha rising by thirds.
 */
package com.github.silvestrpredko.dotprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the DotProgressBar library view, which no registry serves. Layouts declare it and
 * the app shows and hides it; it draws a still row of three dots of rising strength.
 */
public class DotProgressBar extends View {

    private static final int DOT_COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotProgressBar(Context context) {
        this(context, null);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF757575);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (DOT_COUNT * 16 * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (16 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float step = width / DOT_COUNT;
        float radius = Math.min(step, height) / 4;
        float cy = getPaddingTop() + height / 2;
        for (int i = 0; i < DOT_COUNT; i++) {
            paint.setAlpha(255 * (i + 1) / DOT_COUNT);
            canvas.drawCircle(left + step * i + step / 2, cy, radius, paint);
        }
    }
}
