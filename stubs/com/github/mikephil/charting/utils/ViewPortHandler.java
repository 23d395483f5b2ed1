/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. The drawing area a value formatter is told
 * about; the stand-in's formatters get the chart's one and use nothing from it.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
