// Stand-in for the unserved MPAndroidChart library: only what the app and the stand-in chart call.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * The series labels. The stand-in chart always writes them in one row, centred above the plot, each
 * after a short line in its series colour, so the placement setters have nothing to change.
 */
public class Legend {

    public enum LegendVerticalAlignment { TOP }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendOrientation { HORIZONTAL }

    public enum LegendForm { LINE }

    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** In sp. */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setDrawInside(boolean enabled) {
    }

    public void setForm(LegendForm form) {
    }
}
