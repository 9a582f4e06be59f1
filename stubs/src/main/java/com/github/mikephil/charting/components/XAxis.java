// Stand-in for the unserved MPAndroidChart library: only what the app calls.
package com.github.mikephil.charting.components;

/** The x axis; the stand-in chart writes its labels below the plot. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
