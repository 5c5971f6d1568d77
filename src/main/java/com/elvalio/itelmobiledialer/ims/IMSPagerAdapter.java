/*
 * Supplies a pager with fragments from a list given at construction, returning the fragment at
 * each position and the list's size as the page count.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class IMSPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = null;

    public IMSPagerAdapter(android.support.v4.app.FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
