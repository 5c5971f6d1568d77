package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;
import android.support.v4.app.l;

import java.util.ArrayList;

/**
 * Pages come directly from the supplied list by position, so the list's order sets the page order.
 */
public class IMSPagerAdapter extends l {

    private ArrayList<Fragment> fragments = null;

    public IMSPagerAdapter(android.support.v4.app.i fm, ArrayList<Fragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public Fragment a(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int b() {
        return this.fragments.size();
    }
}
