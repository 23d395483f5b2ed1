package com.melrotia.cellinfolite;

import androidx.viewpager.widget.ViewPager;

/**
 * Records the tab the pager shows as the activity's current tab, so results and refreshes go to
 * the visible tab.
 */
public class ArxikhPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final Arxikh activity;

    public ArxikhPageChangeListener(Arxikh activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentTabIndex = position;
    }
}
