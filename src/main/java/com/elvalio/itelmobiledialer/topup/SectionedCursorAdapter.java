/*
 * Adapts a date-sorted cursor for a list with day headers. changeCursor walks the cursor once to
 * fill sectionHeaders and sectionOffsets, and getItemViewType and getItem then answer every
 * position from those two maps. Subclasses supply getView.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists the rows of a cursor sorted by a date column (milliseconds) and puts a header row with
 * the day before the first row of each day. Positions count the header rows, so a data row at
 * position p is cursor row p - sectionOffsets.get(p). The cursor is not closed here: its loader
 * owns it.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {
    protected Cursor dataCursor;
    /** For each data row's position, the number of header rows before it. */
    protected SparseIntArray sectionOffsets = new SparseIntArray();
    /** The header text at each header row's position. */
    protected SparseArray<String> sectionHeaders = new SparseArray<String>();
    private int count;

    public SectionedCursorAdapter(Cursor c, String groupByColumn) {
        changeCursor(c, groupByColumn);
    }

    /**
     * Takes the new cursor and rebuilds the headers from its groupByColumn.
     */
    public void changeCursor(Cursor c, String groupByColumn) {
        dataCursor = c;
        sectionOffsets.clear();
        sectionHeaders.clear();
        count = 0;
        if (c == null) {
            return;
        }
        // Day labels use the default locale and time zone, so rows share a header exactly when
        // they format to the same medium date text.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        int column = c.getColumnIndex(groupByColumn);
        String lastDay = null;
        // Rewinds first, since a cursor handed over again may sit at any row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            String day = format.format(new Date(c.getLong(column)));
            // Only the previous row's day is compared, so the cursor must be sorted by this column
            // or a day's header repeats.
            if (!day.equals(lastDay)) {
                sectionHeaders.put(count++, day);
                lastDay = day;
            }
            // Example: rows on Mon, Mon, Tue give header 0, data 1 and 2 with offset 1, header 3,
            // then data 4 with offset 2. Position 4 therefore reads cursor row 4 - 2 = 2.
            sectionOffsets.put(count++, sectionHeaders.size());
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 0 for a data row, 1 for a header row.
     */
    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.indexOfKey(position) >= 0 ? 1 : 0;
    }

    /**
     * The header text, or the cursor moved to the data row.
     */
    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) != 0) {
            return sectionHeaders.get(position);
        }
        // The shared cursor is moved and returned, so the object is valid only until the next
        // getItem call.
        dataCursor.moveToPosition(position - sectionOffsets.get(position));
        return dataCursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever headers or rows change.
        return position;
    }
}
