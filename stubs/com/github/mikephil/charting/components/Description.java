/*
 * Stand-in for MPAndroidChart (v3.0 API), which is not served: a plain renderer that keeps what
 * it is given and draws it simply. The chart's description text.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
