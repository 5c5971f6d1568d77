/*
 * Serves a fixed list of fragments to a FragmentPagerAdapter: each page position indexes straight
 * into the constructor's list, and the page count is the list's size.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CallLogPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = null;

    public CallLogPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {

        // position must lie between 0 and size minus 1.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
