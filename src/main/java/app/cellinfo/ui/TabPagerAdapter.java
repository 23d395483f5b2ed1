/*
 * Serves four onboarding pages and their titles. Positions 0 to 2 show IntroFragment, with the
 * position passed as the "whichTab" argument, and position 3 shows TermsFragment. Each fragment is
 * built on first request and cached, so later calls for the same position return the same
 * instance. Titles are shown upper-cased using the default locale.
 */
package app.cellinfo.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.dialog.IntroFragment;
import app.dialog.TermsFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * One slot per page; each slot stays null until getItem first asks for that position.
     */
    private Fragment[] fragments = new Fragment[4];
    String[] titles;

    public TabPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (fragments[0] == null) {
                    fragments[0] = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt("whichTab", 0);
                    fragments[0].setArguments(args);
                }
                return fragments[0];
            case 1:
                if (fragments[1] == null) {
                    fragments[1] = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt("whichTab", 1);
                    fragments[1].setArguments(args);
                }
                return fragments[1];
            case 2:
                if (fragments[2] == null) {
                    fragments[2] = new IntroFragment();
                    Bundle args = new Bundle();
                    args.putInt("whichTab", 2);
                    fragments[2].setArguments(args);
                }
                return fragments[2];
            case 3:
                if (fragments[3] == null) {
                    fragments[3] = new TermsFragment();
                }
                return fragments[3];
            // Positions past 3 have no page and return null, while getCount follows titles.length.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // total number of tabs
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position].toUpperCase();
    }

}
