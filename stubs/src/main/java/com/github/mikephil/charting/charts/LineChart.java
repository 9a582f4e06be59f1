// Stand-in for the unserved MPAndroidChart library: only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws every series of its LineData as a line, scaled so that all entries fill the plot (the y
 * range starts at the left axis minimum when one is set), with grid lines and labels of the left and
 * x axes when enabled, the legend above and the description below. It shows all entries at once and takes no
 * touch gestures, so the touch, scale, drag and visible-count settings have nothing to change.
 */
public class LineChart extends View {

    private static final int GRID_LINES = 4;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Kept only so its settings can be set; onDraw never draws this axis, whereas MPAndroidChart
     * draws an enabled right axis.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /** Redraws after the data changed. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** All entries are always in view, so this only redraws. */
    public void moveViewToX(float xValue) {
        invalidate();
    }

    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelSize = px(TypedValue.COMPLEX_UNIT_SP, 10);
        float legendSize = px(TypedValue.COMPLEX_UNIT_SP, legend.getTextSize());
        float left = axisLeft.isEnabled() ? labelSize * 3 : labelSize;
        float top = legendSize * 1.6f;
        float right = getWidth() - labelSize * 2.5f;
        float bottom = getHeight() - labelSize * 2.4f;
        if (data == null || data.getEntryCount() == 0 || right <= left || bottom <= top) {
            return;
        }
        float xMin = data.getXMin(), xMax = data.getXMax();
        float yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : data.getYMin();
        // The data fill the plot exactly here, with no spare room; MPAndroidChart by default adds
        // space above and below the y range.
        float yMax = Math.max(data.getYMax(), yMin);
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;

        paint.setStrokeWidth(1);
        paint.setTextSize(labelSize);
        for (int i = 0; i <= GRID_LINES; i++) {
            float y = bottom - (bottom - top) * i / GRID_LINES;
            float x = left + (right - left) * i / GRID_LINES;
            if (axisLeft.isEnabled()) {
                drawGridLine(canvas, axisLeft.isDrawGridLinesEnabled(), axisLeft.getGridColor(), left, y, right, y);
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(yMin + (yMax - yMin) * i / GRID_LINES), left - 4, y, paint);
            }
            if (xAxis.isEnabled()) {
                drawGridLine(canvas, xAxis.isDrawGridLinesEnabled(), xAxis.getGridColor(), x, top, x, bottom);
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                // X labels are always drawn under the plot; MPAndroidChart puts them on top by
                // default.
                canvas.drawText(xAxis.getFormattedLabel(xMin + (xMax - xMin) * i / GRID_LINES), x, bottom + labelSize * 1.2f, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        for (ILineDataSet set : data.getDataSets()) {
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - xMin) / (xMax - xMin) * (right - left);
                float y = bottom - (e.getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(px(TypedValue.COMPLEX_UNIT_DIP, set.getLineWidth()));
            canvas.drawPath(path, paint);
        }
        if (drawBorders) {
            paint.setColor(borderColor);
            paint.setStrokeWidth(1);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // Legend: a short line in each series colour, then its label, in one centred row.
        paint.setTextSize(legendSize);
        // The legend is always one centred row above the plot, with no position setting;
        // MPAndroidChart places it bottom-left by default.
        paint.setTextAlign(Paint.Align.LEFT);
        float width = 0;
        for (ILineDataSet set : data.getDataSets()) {
            width += legendSize * 2 + paint.measureText(set.getLabel());
        }
        float x = (getWidth() - width) / 2;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(px(TypedValue.COMPLEX_UNIT_DIP, 2));
            canvas.drawLine(x, legendSize * 0.7f, x + legendSize, legendSize * 0.7f, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + legendSize * 1.3f, legendSize, paint);
            x += legendSize * 2 + paint.measureText(set.getLabel());
        }

        if (description.getText() != null && !description.getText().isEmpty()) {
            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.BLACK);
            canvas.drawText(description.getText(), right, getHeight() - 2, paint);
        }
    }

    private void drawGridLine(Canvas canvas, boolean enabled, int color, float x1, float y1, float x2, float y2) {
        if (enabled) {
            paint.setColor(color);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
