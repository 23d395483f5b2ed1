/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. Entries drawn as bars.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
