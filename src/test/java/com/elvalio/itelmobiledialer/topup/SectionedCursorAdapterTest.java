/*
 * Checks that SectionedCursorAdapter puts a header position before each day of the date column.
 * getItemViewType returns 1 for headers and 0 for rows. sectionOffsets gives the number of headers
 * before a position, which maps a list position back to a cursor row. sectionHeaders holds each
 * header's medium-format date text.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SectionedCursorAdapterTest {

    /**
     * getView returns null because only the position bookkeeping is under test.
     */
    private static class Adapter extends SectionedCursorAdapter {
        Adapter(MatrixCursor c) {
            super(c, "date");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    @Test
    public void headerBeforeEachDayAndOffsetsMapPositionsToRows() {
        // The rows are newest first: two on one day, then one late on the day before, so the day
        // boundary falls between the second and third rows.
        long day2Evening = new GregorianCalendar(2024, Calendar.MARCH, 2, 20, 0).getTimeInMillis();
        long day2Morning = new GregorianCalendar(2024, Calendar.MARCH, 2, 8, 0).getTimeInMillis();
        long day1 = new GregorianCalendar(2024, Calendar.MARCH, 1, 23, 30).getTimeInMillis();
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "date" });
        cursor.addRow(new Object[] { 3, day2Evening });
        cursor.addRow(new Object[] { 2, day2Morning });
        cursor.addRow(new Object[] { 1, day1 });
        Adapter adapter = new Adapter(cursor);

        // 3 rows plus 2 day headers gives 5 positions.
        assertEquals(5, adapter.getCount());
        int[] types = { 1, 0, 0, 1, 0 };
        int[] ids = { 0, 3, 2, 0, 1 };
        for (int position = 0; position < 5; position++) {
            assertEquals(types[position], adapter.getItemViewType(position));
            if (types[position] == 0) {
                // Position minus the headers before it gives the cursor row. For example, position
                // 4 with offset 2 is cursor row 2, whose id is 1.
                cursor.moveToPosition(position - adapter.sectionOffsets.get(position));
                assertEquals(ids[position], cursor.getInt(0));
            }
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Either time on the later day formats to the same medium date, so the header matches the
        // morning row's format too.
        assertEquals(format.format(day2Morning), adapter.sectionHeaders.get(0));
        assertEquals(format.format(day1), adapter.sectionHeaders.get(3));

        // A null cursor leaves no rows and no headers.
        adapter.changeCursor(null, "date");
        assertEquals(0, adapter.getCount());
    }
}
