/*
 * Measures a RecyclerView to fit its content. onMeasure measures every adapter item through the
 * recycler and sums their sizes along the layout orientation. It takes the cross-axis size from
 * the first item. measureChild fetches, binds, measures and recycles one view at a time, writing
 * its margin-inclusive size into the shared measuredSizes buffer that onMeasure reads right after
 * each call. An axis whose spec is EXACTLY keeps the parent's size; any other axis gets the
 * computed content size.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);

        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        // With no items both stay 0, so any axis that is not EXACTLY is measured as 0.
        int width = 0;
        int height = 0;
        // Example, vertical, with item heights of 40, 50 and 60 including margins: height becomes
        // 150 and width is the first item's width.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, measuredSizes);
                width += measuredSizes[0];
                if (i == 0)
                    height = measuredSizes[1];
            } else {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), measuredSizes);
                height += measuredSizes[1];
                if (i == 0)
                    width = measuredSizes[0];
            }
        }


        setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
    }

    // holds the measured width [0] and height [1] of the last measured child
    private int[] measuredSizes = new int[2];

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        final View view = recycler.getViewForPosition(position);
        // Binding fills the view with its position's data, so the measured size reflects the real
        // content.
        recycler.bindViewToPosition(view, position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

            view.measure(ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width),
                    ViewGroup.getChildMeasureSpec(heightSpec,
                            getPaddingTop() + getPaddingBottom(), p.height));

            dimensions[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dimensions[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            recycler.recycleView(view);
        }
    }

    protected CustomLinearLayoutManager() {
        super(null);
    }
}
