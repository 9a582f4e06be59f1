/*
 * Draws a battery icon from two fields. setLevel and setCharging store a value and call
 * invalidate, and onDraw repaints everything from the current view size and those fields, so the
 * icon scales with the view's bounds.
 */
package com.draratix.control.controller.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.draratix.control.R;

/**
 * Battery symbol: an outline with a terminal cap, filled to the given level (red at 20% and below,
 * green above), and a plus sign across it while charging.
 */
public class CustomBatteryView extends View {

    private static final int LOW_LEVEL = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel;
    private boolean mCharging;

    public CustomBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param level percent; values outside 0-100 are drawn as empty or full.
     */
    public void setLevel(int level) {
        mLevel = level;
        invalidate();
    }

    public void setCharging(boolean charging) {
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The cap takes a tenth of the width, and the stroke is a twelfth of the height but at
        // least 2 px. For a 120 by 48 view, cap is 12, stroke is 4 and right is 120 - 12 - 2 =
        // 106.
        float cap = w / 10, stroke = Math.max(2, h / 12);
        float right = w - cap - stroke / 2;

        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.battery_outline));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the outer edge of the centred stroke inside the view.
        canvas.drawRect(stroke / 2, stroke / 2, right, h - stroke / 2, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - cap, h / 3, w, h * 2 / 3, mPaint);

        // Clamping makes 130 draw full and -5 draw empty, and the colour test below sees the
        // clamped value.
        int level = Math.max(0, Math.min(100, mLevel));
        mPaint.setColor(ContextCompat.getColor(getContext(),
                level <= LOW_LEVEL ? R.color.battery_red : R.color.battery_green));
        // The fill leaves half a stroke inside the outline's inner edge. With stroke 4 and right
        // 106, a level of 50 fills from 6 to 6 + 96 * 50 / 100 = 54.
        canvas.drawRect(stroke * 1.5f, stroke * 1.5f,
                stroke * 1.5f + (right - stroke * 2.5f) * level / 100, h - stroke * 1.5f, mPaint);

        if (mCharging) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.battery_outline));
            // The plus is centred on the body without the cap, and each arm is a quarter of the
            // height long.
            float cx = right / 2, cy = h / 2, arm = h / 4;
            mPaint.setStrokeWidth(stroke);
            canvas.drawLine(cx - arm, cy, cx + arm, cy, mPaint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, mPaint);
        }
    }
}
