// Stand-in for the unserved MPAndroidChart library: only what the app calls.
package com.github.mikephil.charting.components;

/** A y axis; the stand-in chart draws the left one. */
public class YAxis extends AxisBase {

    public enum AxisDependency { RIGHT }
}
