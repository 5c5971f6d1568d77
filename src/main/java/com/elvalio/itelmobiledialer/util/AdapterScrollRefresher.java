/*
 * Scroll listener that calls notifyDataSetChanged on a CursorAdapter once, when a fling comes to
 * rest, and records the latest scroll state for getScrollState.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

public class AdapterScrollRefresher implements AbsListView.OnScrollListener {

    private int scrollState = SCROLL_STATE_IDLE;
    private boolean flinging = false;
    private android.support.v4.widget.CursorAdapter adapter;

    public AdapterScrollRefresher(android.support.v4.widget.CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            flinging = true;
        }
        else if (scrollState == SCROLL_STATE_IDLE && this.scrollState == SCROLL_STATE_FLING && flinging) {
            // Refreshes only on a direct FLING-to-IDLE step; FLING then TOUCH_SCROLL then IDLE
            // leaves flinging true and skips the refresh.
            flinging = false; // flag reset.
            adapter.notifyDataSetChanged();
        }

        this.scrollState = scrollState;
    }


    public int getScrollState() {
        return scrollState;
    }

}
