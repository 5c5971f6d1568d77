package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.l;

import java.util.ArrayList;

/**
 * Pages are the given fragments in list order. The count is the list's size.
 */
public class CallLogPagerAdapter extends l {

    private ArrayList<Fragment> fragments = null;

    public CallLogPagerAdapter(i fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int position) {

        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

}
