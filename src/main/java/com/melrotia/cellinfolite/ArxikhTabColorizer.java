package com.melrotia.cellinfolite;

/**
 * Underlines the selected tab in the first SIM's label colour.
 */
public class ArxikhTabColorizer implements SlidingTabLayout.TabColorizer {
    private final Arxikh activity;

    public ArxikhTabColorizer(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return activity.getResources().getColor(R.color.color_sim1_label, null);
    }
}
