/*
 * Draws a strip of index labels for a sorted list. buildIndexFromCursor or buildIndexFromList
 * groups rows by first character into entries of label, first row and last row. populateSideIndex
 * turns those entries into equally weighted TextViews, thinning them so each label gets about 20
 * pixels of height. The last list kept is redrawn from onSizeChanged, and onMeasure records the
 * spec sizes for the getters.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class CustomLinearLayout extends LinearLayout {
    /**
     * Sizes come from the last measure specs and are returned by getParentWidth and
     * getParentHeight.
     */
    private volatile int parentWidth = 0;
    private volatile int parentHeight = 0;
    private Handler handler = null;
    /**
     * Holds the last list drawn while the view had a positive height; each entry is {label, first
     * row, last row}.
     */
    private ArrayList<Object[]> indexList = new ArrayList<Object[]>();


    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public int getParentHeight()
    {
        return parentHeight;
    }
    public int getParentWidth()
    {
        return parentWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // How many labels fit depends on the height, so they are rebuilt for the new size.
        populateSideIndex(indexList);
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /*--------------------------------The code for side index(alphabetical) in ListView-------------------------- --------------------- */


    /**
     * Populate Side Index Linear Layout.
     *
     * @param iList Index List which holds the starting index of
     *              each first character
     */
    public void populateSideIndex(ArrayList<Object[]> iList) {
        Log.v("In method", "Load Side Index");
        final int currentHeight = this.getHeight();

        Log.d("Side Index Height", "" + currentHeight);
        // Before layout the height is 0, so nothing is drawn and the list is not kept.
        if (currentHeight <= 0)
            return;

        indexList = iList;

        // remove all side index letter...
        LinearLayout llIndex = this;
        // Old labels are cleared so that repeated calls do not stack them.
        llIndex.removeAllViews();

        Log.d("Index List Size", "" + iList.size());

        int indexListSize = iList.size();
        Log.d("Index List Size", "Index List Size : " + indexListSize);
        if (indexListSize > 0) {

            // Each label gets about 20 pixels; below 20 pixels of height this is 0, and the method
            // returns at the check after the loop.
            int maxNumberOfIndexes = (int)Math.floor((this.getHeight()/20));
            int tmpIndexListSize = indexListSize;
            // Halves the count until it fits; for example, height 400 gives 20 slots, so 52
            // entries become 26 and then 13.
            while (tmpIndexListSize > maxNumberOfIndexes) {
                tmpIndexListSize = tmpIndexListSize / 2;
            }

            LayoutParams llp;
            if (tmpIndexListSize <= 0)
                return;
            // The division is on ints, so 52/13 gives a step of 4, and the labels shown are
            // entries 0, 4, 8 through 48, thirteen in all.
            double delta = indexListSize / tmpIndexListSize;
            TextView tmpTV;
            for (double i = 1; i <= indexListSize; i = i + delta) {
                Object[] map = iList.get((int) i - 1);
                String title = map[0].toString();
                tmpTV = new TextView(getContext());
                tmpTV.setText(title);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(12);
                tmpTV.setTextColor(this.getResources().getColor(R.color.sidebar_text_color));
                llp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                tmpTV.setLayoutParams(llp);
                llIndex.addView(tmpTV);
            }
        }
    }

    /**
     * Builds the side index entries (letter, start, end) from the given cursor column.
     */
    public ArrayList<Object[]> buildIndexFromCursor(Cursor cursor, String index) {
        // Only adjacent rows are grouped, so the cursor must be sorted on this column.
        ArrayList<Object[]> indexList = new ArrayList<>();
        String alphabet = "";
        int count = 0;
        int pos = 0;

        cursor.moveToFirst();
        int indexColumnInt = cursor.getColumnIndex(index);
        Log.d("column Index", "" + indexColumnInt);

        if (cursor.moveToFirst()) {
            do {
                String ch = cursor.getString(indexColumnInt);
                // A null or empty value ends the scan, and the rows after it are not indexed.
                if (ch == null || ch.length() == 0)
                    break;
                ch = ch.substring(0, 1);

                // The digits '0' to '9' share one '#' entry, which is opened only when the
                // previous label is not already '#'.
                if (ch.charAt(0) >= 48 && ch.charAt(0) <= 57) {
                    if(!"#".equalsIgnoreCase(alphabet)) {
                        Object[] map = new Object[3];
                        map[0] = alphabet.toUpperCase();
                        // Closes the previous group: pos is one past its first row and count is
                        // the current row, so the group spans rows pos-1 to count-1.
                        map[1] = pos - 1;
                        map[2] = count - 1;
                        indexList.add(map);
                        alphabet = "#";
                        pos = count + 1;
                    }

                } else if (!ch.equalsIgnoreCase(alphabet)) {
                    Object[] map = new Object[3];
                    map[0] = alphabet.toUpperCase();
                    map[1] = pos - 1;
                    map[2] = count - 1;
                    pos = count + 1;
                    indexList.add(map);
                    alphabet = ch;
                }
                count++;
            } while (cursor.moveToNext());
        }
        Object[] map = new Object[3];
        map[0] = alphabet.toUpperCase();
        map[1] = pos - 1;
        // The last group ends at the cursor's final row.
        map[2] = cursor.getCount() - 1;
        indexList.add(map);

        if (indexList.size() > 0) {
            // The first entry comes from the empty starting label with bounds -1, so it is
            // dropped; an empty input therefore returns an empty list.
            indexList.remove(0);
        }
        return indexList;
    }

    /**
     * Builds the side index entries (letter, start, end) from the given list of names.
     */
    public ArrayList<Object[]> buildIndexFromList(ArrayList<String> contactList) {
        ArrayList<Object[]> indexList = new ArrayList<>();
        String alphabet = "";
        int count = 0;
        int pos = 0;

        // Grouping works as in the cursor version but without the '#' group; for example, Anna,
        // Bob, Ben gives {A,0,0} and {B,1,2}.
        for (int i = 0; i < contactList.size(); i++) {

            String ch = contactList.get(i);

            // An empty name makes substring throw.
            ch = ch.substring(0, 1);

            if (!ch.equalsIgnoreCase(alphabet)) {
                Object[] map = new Object[3];
                map[0] = alphabet.toUpperCase();
                map[1] = pos - 1;
                map[2] = count - 1;
                indexList.add(map);
                alphabet = ch;
                pos = count + 1;
            }


            count++;
        }
        Object[] map = new Object[3];
        map[0] = alphabet.toUpperCase();
        map[1] = pos - 1;
        map[2] = contactList.size() - 1;
        indexList.add(map);

        if (indexList.size() > 0) {
            indexList.remove(0);
        }
        return indexList;
    }

}
