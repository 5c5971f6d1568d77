/*
 * Shows stored SMS history as a paged, date-grouped list and lets the user select and delete
 * messages. The loader asks CallLogDatabase for the newest page * pageSize rows and records the
 * cursor and its row count in fields. onLoadFinished then advances the page, and binding the last
 * loaded row restarts the loader for the next page. Edit mode reveals a checkbox on each row and
 * collects phone numbers in selectedNumbers, which the take_action button joins and sends to the
 * database for deletion. The adapter fills each row from the cursor and posts contact name and
 * photo lookups to a Handler, caching both by number.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SmsHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    ListView listView;
    SmsHistoryAdapter adapter;
    private ViewGroup rootView = null;
    private Handler handler = null;
    /**
     * Kept from onCreate so newView can pass it to getLayoutInflater.
     */
    private Bundle savedState = null;
    /**
     * Scroll position and first-child offset, captured on every bind so the list can jump back to
     * them after a new page replaces the cursor.
     */
    private int firstVisiblePosition = 0;
    /**
     * The query limit is page * pageSize, so each reload fetches everything loaded so far plus one
     * more page.
     */
    private int page = 1;
    private final int pageSize = 50;
    /**
     * Row count of the latest cursor; lastItemCount is the count from the previous load, and equal
     * counts mean no rows were added.
     */
    private int itemCount = 0;
    private int lastItemCount = 0;
    private int topOffset = 0;
    private boolean reachedEnd = false;
    /**
     * Holds numbers, not row ids, so every row sharing a number shows as checked.
     */
    private ArrayList<String> selectedNumbers = null;
    private boolean cursorLoaded = false;
    private CheckBox selectAllCheckBox;
    private LinearLayout selectAllHeader;
    /**
     * Written by the loader and read by select-all and enterEditMode; it is the same cursor the
     * adapter receives.
     */
    private Cursor cursor = null;
    private boolean editMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.sms_history_layout_imurex, null);
        initViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        // Loader id 0 is the same id that bindItem restarts to fetch more pages.
        getLoaderManager().initLoader(0, null, this);
    }

    public void initViews()
    {
        ((Button) rootView.findViewById(R.id.take_action)).setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectedNumbers = new ArrayList<String>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler();

        listView = (ListView) rootView.findViewById(R.id.sms_history);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        listView.setFastScrollEnabled(true);

        adapter = new SmsHistoryAdapter(null);
        listView.setAdapter(adapter);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(selectAllCheckBox.isChecked())
                {
                    selectAllCheckBox.setChecked(true);
                    // Walks the first itemCount rows and adds each row's number, so a number that
                    // appears on two rows is added twice; the cursor is then rewound to the first
                    // row.
                    cursor.moveToFirst();
                    selectedNumbers.clear();
                    for(int i = 0; i < itemCount; i++)
                    {
                        selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                }
                else
                {
                    selectAllCheckBox.setChecked(false);
                    selectedNumbers.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        exitEditMode();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new AsyncCursorLoader(getActivity())
        {
            @Override
            public Object loadInBackground()
            {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor()
            {
                try
                {
                    // If the query throws, the field keeps the previous cursor, so that cursor (or
                    // null on the first load) is returned and counted again.
                    cursor = CallLogDatabase.getInstance(getContext()).getSmsHistory(page * pageSize);
                } catch (SQLException e1)
                {
                    e1.printStackTrace();
                }
                if(null != cursor)
                {
                    itemCount = cursor.getCount();
                    registerContentObserver(cursor, CallLogDatabase.SMS_CONTENT);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
        // Trace: page 1 loads 50 rows, so 50 differs from 0 and page becomes 2. Binding row 49
        // reloads with limit 100; with 70 rows stored, the count is 70 and page becomes 3. Binding
        // row 69 reloads with limit 150, the count is still 70, and reachedEnd stops further
        // reloads.
        if(itemCount != lastItemCount)
        {
            // The swapped cursor resets the list, so the position saved by the last bind is
            // restored.
            listView.setSelectionFromTop(firstVisiblePosition, topOffset);
            lastItemCount = itemCount;
            page++;
            reachedEnd = false;
        }
        else
        {
            reachedEnd = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    /**
     * Cached row views, attached to each row as its tag; number identifies the row when its
     * checkbox changes.
     */
    static class SmsItemHolder
    {
        boolean showHeader;
        ImageView typeIcon;
        TextView nameView;
        TextView numberView;
        TextView messageView;
        TextView timeView;
        TextView header;
        ImageView contactImage;
        CheckBox selectBox;
        LinearLayout headerLayout;
        String number;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.take_action)
        {
            // Builds a comma-separated list, so ["123", "456"] becomes "123,456"; with nothing
            // selected an empty string is passed to deleteSms.
            String selected = "";
            for(int i = 0; i < selectedNumbers.size(); i++)
            {
                if(selected.length() == 0)
                    selected += "" + selectedNumbers.get(i);
                else
                    selected += "," + selectedNumbers.get(i);
            }
            // A checked select-all box deletes every stored SMS, including rows not yet paged in,
            // instead of only the listed numbers.
            if(selectAllCheckBox.isChecked())
            {
                CallLogDatabase.getInstance(getActivity()).deleteAllSms();
            }
            else
            {
                CallLogDatabase.getInstance(getActivity()).deleteSms(selected);
            }
            exitEditMode();
        }
    }

    /**
     * Acts as a toggle: a second call leaves edit mode. It only enters when the current cursor has
     * rows, and it starts with select-all unchecked.
     */
    public void enterEditMode()
    {
        if(!editMode)
        {
            if(cursor.getCount() != 0)
            {
                editMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            exitEditMode();
        }
    }

    public void exitEditMode()
    {
        // Clearing the selection here means pausing the fragment or finishing a delete drops every
        // checked number.
        if(editMode)
        {
            editMode = false;
            selectedNumbers.clear();
            selectAllHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    public class SmsHistoryAdapter extends CursorAdapter
    {
        private HashMap<String, Bitmap> photoCache;
        private HashMap<String, String> nameCache;

        public SmsHistoryAdapter(Cursor cursor)
        {
            super(getActivity(), cursor, false);
            photoCache = new HashMap<String, Bitmap>();
            nameCache = new HashMap<String, String>();
        }

        /**
         * Compares the calendar day of this row with the row before it, so a header starts each
         * new day. For the first row moveToPosition(-1) fails, prevDate stays empty and a header
         * is shown. The cursor is moved back afterwards because the adapter keeps reading the
         * current row.
         */
        public boolean needsDateHeader(Cursor cursor)
        {
            int position = cursor.getPosition();
            DateFormat df = new SimpleDateFormat("dd, MMM yyyy ");
            String nowDate = df.format(cursor.getLong(cursor
                    .getColumnIndex("date")));

            String prevDate = "";
            if(cursor.moveToPosition(position - 1))
            {
                prevDate = df.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }
            cursor.moveToPosition(position);

            return prevDate.equalsIgnoreCase("") || !nowDate.equalsIgnoreCase(prevDate);
        }

        private void bindItem(final SmsItemHolder holder, final Cursor cursor, final View view)
        {
            // Recorded on every bind so onLoadFinished can restore the scroll position once the
            // larger page arrives.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            topOffset = (v == null) ? 0 : v.getTop();

            if(editMode)
                holder.selectBox.setVisibility(View.VISIBLE);
            else
            {
                holder.selectBox.setVisibility(View.GONE);
                holder.selectBox.setChecked(false);
            }

            // last loaded item shown: load the next page
            if(cursor.getPosition() == itemCount - 1 && !reachedEnd)
            {
                // Restarting replaces the cursor with one covering one more page; reachedEnd stops
                // this once a reload returns no new rows.
                getLoaderManager().restartLoader(0, null, SmsHistoryFragment.this);
            }

            if(holder.showHeader)
            {
                holder.headerLayout.setVisibility(View.VISIBLE);
                DateFormat fm = new SimpleDateFormat("dd, MMM yyyy");
                String date =
                        fm.format(new Date(
                                cursor.getLong(cursor.getColumnIndex("date"))));

                // Rows from the current day read as the today string, and rows matching the date
                // 24 hours before now read as the yesterday string.
                if(date.equals(fm.format(new Date())))
                {
                    date = getString(R.string.today);
                }
                else if(date.equals(fm.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))))
                {
                    date = getString(R.string.yesterday);
                }
                holder.header.setText(date);
            }
            else
            {
                holder.headerLayout.setVisibility(View.GONE);
            }

            final String number =
                    cursor.getString(cursor.getColumnIndex("number"));
            final String content =
                    cursor.getString(cursor.getColumnIndex("content"));
            final long type = cursor.getLong(cursor.getColumnIndex("type"));
            holder.number = number;

            // Sets the box from the shared selection before the new listener is attached, so a
            // recycled view shows the state of the number it now holds.
            if(selectedNumbers.contains(number))
            {
                holder.selectBox.setChecked(true);
            }
            else
                holder.selectBox.setChecked(false);

            final long date =
                    cursor.getLong(cursor.getColumnIndex("date"));

            // Name and photo lookups are posted to the Handler created in onActivityCreated, so
            // they run after this bind returns. Results are cached per number, and a null result
            // is cached too, so it is not looked up again.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String name;
                    if(!nameCache.containsKey(number))
                    {
                        name = ContactLookup.getContactName(getActivity(), number);
                        nameCache.put(number, name);
                    }
                    else
                        name = nameCache.get(number);
                    // With no contact name, the number takes the name slot and the unknown string
                    // fills the number slot.
                    if(null == name || name.equals(""))
                    {
                        holder.nameView.setText(number);
                        holder.numberView.setText(R.string.unknown);
                    }
                    else
                    {
                        holder.nameView.setText(name);
                        holder.numberView.setText(number);
                    }
                }
            });
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap bm;
                    if(!photoCache.containsKey(number))
                    {
                        bm = ContactLookup.getContactPhoto(getActivity(), number);
                        photoCache.put(number, bm);
                    }
                    else
                        bm = photoCache.get(number);
                    if(null == bm)
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    else
                        holder.contactImage.setImageBitmap(bm);
                }
            });
            DateFormat myDateFormat = new SimpleDateFormat("dd, MMM yyyy");
            holder.timeView.setText(myDateFormat.format(date));
            // Incoming-call icon is the fallback; the type column picks the sent or failed icon
            // for 0 and 1.
            holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
            // status 0: sent, 1: failed
            if(type == 0)
            {
                holder.typeIcon.setBackgroundResource(R.drawable.sms_successful);
            }
            else if(type == 1)
            {
                holder.typeIcon.setBackgroundResource(R.drawable.sms_failed);
            }
            // Texts of 50 or more characters are cut to 47 characters plus "...", so a
            // 60-character text shows as exactly 50.
            if(content.length() < 50)
                holder.messageView.setText(EmoticonList.toSpannable(getActivity(), content));
            else
                holder.messageView.setText(EmoticonList.toSpannable(getActivity(), content.substring(0, 47) + "..."));

            view.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Opens the detail screen with this row's number, text, type and date as
                    // extras.
                    Intent intent =
                            new Intent(getActivity(),
                                    ShowSMSDetailsActivity.class);
                    intent.putExtra("number", number);
                    intent.putExtra("message", content);
                    intent.putExtra("status", type);
                    intent.putExtra("date", date);

                    startActivity(intent);
                }
            });

            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Finds the row holder through the box's grandparent, so the row layout must
                    // keep the checkbox two levels below the view that holds the tag.
                    SmsItemHolder selectHolder =
                            (SmsItemHolder) ((View) buttonView.getParent().getParent()).getTag();
                    // Unchecking removes one occurrence of the number and clears the select-all
                    // box, so the delete uses the list instead of deleting everything.
                    if(selectedNumbers.contains(selectHolder.number) && !isChecked)
                    {
                        selectedNumbers.remove(selectHolder.number);
                        if(selectAllCheckBox.isChecked())
                        {
                            selectAllCheckBox.setChecked(false);
                        }
                    }
                    else if(!selectedNumbers.contains(selectHolder.number) && isChecked)
                    {
                        selectedNumbers.add(selectHolder.number);
                    }
                }
            });
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // The ListView combines this with the per-position isEnabled, which this adapter
            // leaves at its default of true.
            return false;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor)
        {
            if(cursor == null) return;
            SmsItemHolder holder = (SmsItemHolder) v.getTag();
            // Recomputed on each bind because recycled views can land on a row with a different
            // date neighbour.
            holder.showHeader = needsDateHeader(cursor);
            bindItem(holder, cursor, v);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater(savedState);
            View v = inflater.inflate(R.layout.sms_history_items, null);
            SmsItemHolder holder = new SmsItemHolder();
            // The holder is stored as the view's tag; bindView and the checkbox listener both read
            // it back from there.
            holder.showHeader = needsDateHeader(cursor);
            holder.selectBox = (CheckBox) v.findViewById(R.id.item_select);
            holder.header = (TextView) v.findViewById(R.id.header);
            holder.nameView = (TextView) v.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
            holder.numberView = (TextView) v.findViewById(R.id.pcl_number);
            holder.timeView = (TextView) v.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.messageView = (TextView) v.findViewById(R.id.pcl_duration);
            holder.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec);
            v.setTag(holder);
            return v;
        }
    }
}
