// Stand-in for the unserved MPAndroidChart library: only what the app and the stand-in chart call.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A labelled series of entries drawn as one line. */
public interface ILineDataSet {

    boolean addEntry(Entry e);

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();
}
