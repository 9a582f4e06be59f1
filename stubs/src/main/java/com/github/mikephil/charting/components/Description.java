// Stand-in for the unserved MPAndroidChart library: only what the app and the stand-in chart call.
package com.github.mikephil.charting.components;

/** The text written in the chart's lower right corner. */
public class Description {

    private String text = "Description Label";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
