/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. A y axis, left or right; each data set names the
 * one it is scaled against.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /** Old setting: true fixes the minimum at zero, false lets the data set it. */
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) {
            setAxisMinimum(0f);
        } else {
            resetAxisMinimum();
        }
    }
}
