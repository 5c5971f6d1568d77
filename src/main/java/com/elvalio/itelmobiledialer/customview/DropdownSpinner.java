/*
 * A clickable TextView that builds a fresh ListPopupWindow anchored to itself on every tap. Items,
 * colours, size and row limit set beforehand therefore take effect at the next tap. Rows come from
 * a per-popup ArrayAdapter over the items array, styled with the stored values. The popup's own
 * click listener closes it and then forwards the click to the listener set here.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * Shows the chosen item's text; a tap opens a list of the items below it, at most visibleItemNo
 * rows tall. A tapped row closes the list and is reported to the item click listener with its
 * index in the items. The caller sets the shown text itself.
 */
public class DropdownSpinner extends TextView {
    /**
     * Starts empty, so a tap before setItems shows an empty list instead of failing on null.
     */
    private String[] items = new String[0];
    /**
     * Zero or less leaves the popup at its default height.
     */
    private int visibleItemNo;
    private int itemTextColor = Color.BLACK;
    private float itemTextSize = 18;
    private int itemBackgroundColor = Color.WHITE;
    private AdapterView.OnItemClickListener onItemClickListener;

    public DropdownSpinner(Context context) {
        super(context);
        setClickable(true);
    }

    public DropdownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public DropdownSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setVisibleItemNo(int visibleItemNo) {
        this.visibleItemNo = visibleItemNo;
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
    }

    /**
     * Size in sp.
     */
    public void setItemTextSize(float size) {
        itemTextSize = size;
    }

    public void setItemBackgroundColor(int color) {
        itemBackgroundColor = color;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick still runs any OnClickListener set on the view; returning true marks
        // the click handled.
        super.performClick();
        showList();
        return true;
    }

    private void showList() {
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styling is reapplied on every call, so recycled rows also take the current
                // colours and size.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(itemTextColor);
                row.setTextSize(itemTextSize);
                row.setBackgroundColor(itemBackgroundColor);
                return row;
            }
        };
        popup.setAdapter(adapter);
        popup.setAnchorView(this);
        popup.setModal(true);
        // Only a list longer than the limit is capped. With 8 items, visibleItemNo 5 and a first
        // row measuring 48 px, the height is 240 px; with 5 or fewer items the popup sizes itself.
        if (visibleItemNo > 0 && items.length > visibleItemNo) {
            View row = adapter.getView(0, null, null);
            // The first row is measured unconstrained, and its height is taken as the height of
            // every row.
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popup.setHeight(row.getMeasuredHeight() * visibleItemNo);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing before forwarding means the listener runs with the popup already
                // closed.
                popup.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        popup.show();
    }
}
