/*
 * Supplies the fragments and titles for a tab pager, placing each of ten fragment kinds at a
 * position read from the flags array passed in. getItem checks the requested position against the
 * ten stored positions in a fixed order and builds a new fragment for the first match. When none
 * match, it falls back to DualSimVuFragment. The tenth slot returns one ChartController kept
 * across calls and reset before reuse, and the page count and titles come only from the title
 * list.
 */
package app.cellinfo.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import chart.ChartController;

import app.dialog.CellInfoFragment;
import app.dialog.DualSimVuFragment;
import app.dialog.MapTabFragment;
import app.dialog.PlotFragment;
import app.dialog.SignalPlotFragment;
import app.dialog.SimInfoFragment;
import app.dialog.StatsFragment;
import app.history.ui.SignalMapFragment2;

import com.melrotia.cellinfolite.R;

import speedtest.SpeedTestFragment;

import java.util.ArrayList;

public class CellPagerAdapter extends FragmentPagerAdapter {

    String[] titles;

    private ChartController sharedSettings;
    /**
     * Each field holds the pager position of one fragment. The constructor fills them from flag
     * indices in a shuffled order, such as fifthTab from index 2 and tenthTab from index 1.
     */
    int firstTab, secondTab, thirdTab, fourthTab, fifthTab,
            sixthTab, seventhTab, eighthTab, ninthTab, tenthTab;


    /**
     * viisibleFlags needs at least ten entries. The titles are copied into an array, so later
     * changes to titleArray do not alter the tabs.
     */
    public CellPagerAdapter(FragmentManager fragmentManager, Context context, int[] viisibleFlags, ArrayList<String> titleArray) {
        super(fragmentManager);
        firstTab = viisibleFlags[0];
        secondTab = viisibleFlags[4];
        thirdTab = viisibleFlags[5];
        fourthTab = viisibleFlags[6];
        fifthTab = viisibleFlags[2];
        sixthTab = viisibleFlags[7];
        eighthTab = viisibleFlags[3];
        seventhTab = viisibleFlags[8];
        ninthTab = viisibleFlags[9];
        tenthTab = viisibleFlags[1];
        titles = new String[titleArray.size()];
        titles = titleArray.toArray(titles);

        sharedSettings = ChartController.create(null);
    }

    /**
     * Positions are checked in the order written, so if two flags hold the same position the
     * earlier check wins; a position that matches no flag gets DualSimVuFragment.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == firstTab)
            return new DualSimVuFragment();
        else if (position == secondTab) {
            return new PlotFragment();
        } else if (position == thirdTab) {
            return new SignalPlotFragment();
        } else if (position == fourthTab) {
            return new StatsFragment();
        } else if (position == fifthTab) {
            return new SpeedTestFragment();
        } else if (position == sixthTab) {
            return new MapTabFragment();
        } else if (position == seventhTab) {
            // The history map gets its options through an arguments Bundle: no action bar of its
            // own, and the history theme.
            Bundle args = new Bundle();

            Fragment fragment = new SignalMapFragment2();
            args.putBoolean("action_bar", false);
            args.putInt("theme_id", R.style.Theme_History);
            fragment.setArguments(args);
            return fragment;
        } else if (position == eighthTab) {
            return new CellInfoFragment();
        } else if (position == ninthTab) {
            return new SimInfoFragment();
        } else if (position == tenthTab) {
            // Unlike the other tabs, this one returns the same ChartController instance on each
            // call, after calling reset() on it.
            if (sharedSettings == null) {
                sharedSettings = ChartController.create(null);
            } else {
                sharedSettings.reset();
            }

            return sharedSettings;
        } else
            return new DualSimVuFragment();
    }

    @Override
    public int getCount() {
        // total number of tabs
        return titles.length;
    }

   @Override
    public CharSequence getPageTitle(int position) {
       return titles[position];
    }
}
