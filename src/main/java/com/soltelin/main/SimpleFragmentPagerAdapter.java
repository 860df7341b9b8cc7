package com.soltelin.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Two-tab adapter: position 0 shows the in-progress tasks and position 1 shows the finished ones.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private String tabTitles[] = new String[]{"下载中", "已完成"};

    public SimpleFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                PageFragment fragment1 = PageFragment.newInstance();
                return fragment1;
            case 1:
                PageFragment2 fragment2 = PageFragment2.newInstance();
                return fragment2;
        }

        // Reached only for positions outside 0–1, which getCount never produces.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        // The tab count follows tabTitles, so a new tab also needs a matching case in getItem.
        return tabTitles.length;
    }
}
