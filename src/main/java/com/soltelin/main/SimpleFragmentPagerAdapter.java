/*
 * Supplies a pager's two tabs, titled in progress and finished, built by PageFragment and
 * PageFragment2, with titles and count taken from tabTitles.
 */
package com.soltelin.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private String tabTitles[] = new String[]{"下载中", "已完成"};

    public SimpleFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PageFragment.newInstance();
            case 1:
                return PageFragment2.newInstance();
        }

        // The count is the title array's length, 2, so only positions 0 and 1 are requested and
        // null is not reached.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }
}
