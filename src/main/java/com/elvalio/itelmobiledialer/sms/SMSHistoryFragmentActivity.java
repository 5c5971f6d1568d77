/*
 * Shows the stored SMS history as a paged list grouped under day headers, with a selection mode
 * for deleting messages by number. A loader queries CallLogDatabase in the background for
 * page*pageSize rows. onLoadFinished swaps that cursor into SmsHistoryAdapter and advances the
 * page while the row count keeps growing, and binding the last loaded row restarts the loader for
 * the next page. The adapter, the select-all checkbox and the delete action share the
 * selectedNumbers list and the activity's cursor field. A local broadcast receiver updates the
 * balance text and the registration icon, and every view update is posted through the main-thread
 * handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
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

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SMSHistoryFragmentActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Holds the row's child views plus the row's number, so the checkbox listener can recover
     * which number a row shows by reading the row view's tag.
     */
    static class ViewHolder
    {
        ImageView contactImage, typeIcon;
        LinearLayout headerLayout;
        TextView nameView, numberView, timeView, messageView, header;
        boolean showHeader;
        CheckBox selectCheckBox;
        String number;
    }

    /**
     * Created with a null cursor and autoRequery off, so rows only arrive through swapCursor in
     * onLoadFinished. Names and photos are cached per number for the adapter's lifetime, and a
     * null lookup result is cached too, so a number without a contact is not looked up again.
     */
    public class SmsHistoryAdapter extends CursorAdapter {

        private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        private HashMap<String, String> nameCache = new HashMap<String, String>();

        public SmsHistoryAdapter(Cursor c) {
            super(SMSHistoryFragmentActivity.this, c, false);
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent, so inflate does not apply the layout params declared on
            // the layout's root.
            View newView = inflater.inflate(R.layout.sms_history_items, null);
            ViewHolder holder = new ViewHolder();
            // bindView recomputes this for the same cursor position right after newView, so this
            // value only matters until then.
            holder.showHeader = needsDateHeader(cursor);
            holder.selectCheckBox = (CheckBox) newView.findViewById(R.id.item_select);
            holder.header = (TextView) newView.findViewById(R.id.header);
            holder.nameView = (TextView) newView.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) newView.findViewById(R.id.pcl_type);
            holder.numberView = (TextView) newView.findViewById(R.id.pcl_number);
            holder.timeView = (TextView) newView.findViewById(R.id.pcl_time);
            holder.contactImage = (ImageView) newView.findViewById(R.id.contact_image);
            holder.messageView = (TextView) newView.findViewById(R.id.pcl_duration);
            holder.headerLayout = (LinearLayout) newView.findViewById(R.id.header_spec);
            newView.setTag(holder);
            return newView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null)
                return;
            ViewHolder holder = (ViewHolder) view.getTag();
            // Recomputed on every bind because a recycled row can land at a position whose day
            // boundary differs from the one it was built for.
            holder.showHeader = needsDateHeader(cursor);
            bindItem(holder, cursor, view);
        }

        private void bindItem(final ViewHolder holder, final Cursor cursor, View newView) {
            // Records the scroll position at bind time so that onLoadFinished can restore it with
            // setSelectionFromTop once the larger cursor replaces the old one.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);

            scrollOffset = (v == null) ? 0 : v.getTop();
            // Outside selection mode the checkbox is hidden and unchecked. Inside it, the checked
            // state is set further down from selectedNumbers.
            if (selectionMode) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.selectCheckBox.setChecked(false);
            }

            // Last loaded row is being shown: load the next page
            if (cursor.getPosition() == cursorCount - 1) {
                if (!reachedEnd)
                    getSupportLoaderManager().restartLoader(0, null, SMSHistoryFragmentActivity.this);
            }
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                // The day is compared as a formatted string against today and against now minus 24
                // hours, so a message from the previous calendar day shows the yesterday text and
                // older ones show e.g. "05, Mar 2021".
                SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                String dateText = sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
                if (dateText.equals(sdf.format(new Date()))) {
                    dateText = getString(R.string.today);
                } else if (dateText.equals(sdf.format(new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS)))) {
                    dateText = getString(R.string.yesterday);
                }
                holder.header.setText(dateText);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final long type = cursor
                    .getLong(cursor.getColumnIndex("type"));
            holder.number = number;
            // The state is reapplied from selectedNumbers on every bind because the view may be
            // recycled from another row. holder.number is already updated, so the listener still
            // attached from an earlier bind sees a state that matches the list and changes
            // nothing.
            if (selectedNumbers.contains(number)) {
                holder.selectCheckBox.setChecked(true);
            }
            else {
                holder.selectCheckBox.setChecked(false);
            }

            final long date = cursor.getLong(cursor
                    .getColumnIndex("date"));

            // The contact lookups run later on the main thread, after the row is returned. If the
            // view is recycled before they run, the runnable posted by the newest bind runs last,
            // so its text stays.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String n;

                    if (!nameCache.containsKey(number)) {
                        n = ContactLookup.getContactName(SMSHistoryFragmentActivity.this, number);
                        nameCache.put(number, n);
                    }
                    else {
                        n = nameCache.get(number);
                    }

                    // When no contact name is found, the number takes the name line and the
                    // unknown string fills the number line.
                    if (n == null || n.equals(""))
                    {
                        holder.nameView.setText(number);
                        holder.numberView.setText(R.string.unknown);
                    }
                    else
                    {
                        holder.nameView.setText(n);
                        holder.numberView.setText(number);
                    }
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    if (!bitmapCache.containsKey(number)) {
                        bitmap = ContactLookup.getContactPhoto(SMSHistoryFragmentActivity.this, number);
                        bitmapCache.put(number, bitmap);
                    }
                    else {
                        bitmap = bitmapCache.get(number);
                    }

                    if (bitmap == null)
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    else
                        holder.contactImage.setImageBitmap(bitmap);
                }
            });

            // Only the time of day is shown, because the date appears in the group header.
            holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(date)));

            // The incoming-call icon is a default that types 0 and 1 overwrite. Any other type
            // value keeps it.
            holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
            if (type == 0L) {
                holder.typeIcon.setBackgroundResource(R.drawable.sms_successful);
            } else if (type == 1L) {
                holder.typeIcon.setBackgroundResource(R.drawable.sms_failed);
            }

            // Content of 50 characters or more is cut to its first 47 characters plus "...", so a
            // 120-character message shows a 50-character preview.
            if (content.length() < 50) {
                holder.messageView.setText(EmoticonList.toSpannable(SMSHistoryFragmentActivity.this, content));
            }
            else {
                holder.messageView.setText(EmoticonList.toSpannable(SMSHistoryFragmentActivity.this, content.substring(0, 47) + "..."));
            }

            // A tap opens the details screen with the number, full content, type (as "status") and
            // the epoch-millisecond date as extras.
            newView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent listItemIntent = new Intent(SMSHistoryFragmentActivity.this, ShowSMSDetailsActivity.class);
                    listItemIntent.putExtra("number", number);
                    listItemIntent.putExtra("message", content);
                    listItemIntent.putExtra("status", type);
                    listItemIntent.putExtra("date", date);
                    startActivity(listItemIntent);
                }
            });

            // Goes two parents up from the checkbox to reach the row view whose tag is the
            // ViewHolder, so the listener depends on that nesting in sms_history_items. The
            // contains checks keep the list from getting duplicates through checkbox clicks.
            // Unchecking any row also clears select-all, so the delete action falls back to the
            // listed numbers.
            holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    View p = (View) buttonView.getParent();
                    p = (View) p.getParent();
                    ViewHolder selectedHolder = (ViewHolder) p.getTag();
                    if (selectedNumbers.contains(selectedHolder.number) && !isChecked) {
                        selectedNumbers.remove(selectedHolder.number);
                        if (selectAllCheckBox.isChecked())
                            selectAllCheckBox.setChecked(false);
                    } else if (!selectedNumbers.contains(selectedHolder.number) && isChecked){
                        selectedNumbers.add(selectedHolder.number);
                    }
                }
            });
        }

        /**
         * Moves the cursor to the previous row and back, so the caller's position is unchanged
         * afterwards. For the first row, moveToPosition(-1) fails, previousDate stays empty and a
         * header is shown. Messages at 23:50 and 00:10 of the next day format to different
         * strings, so the later one gets a header.
         */
        public boolean needsDateHeader(Cursor cursor) {
            int position = cursor.getPosition();
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate = sdf.format(cursor.getLong(cursor
                    .getColumnIndex("date")));
            String previousDate = "";
            if (cursor.moveToPosition(position-1)) {
                previousDate = sdf.format(cursor.getLong(cursor.getColumnIndex("date")));
            }
            cursor.moveToPosition(position);

            if (previousDate.equalsIgnoreCase("")
                    || !currentDate.equalsIgnoreCase(previousDate))
                return true;
            return false;
        }
    }

    SmsHistoryAdapter adapter;
    ListView listView;
    private Handler handler = null;
    /**
     * page starts at 1, so the first load asks for 50 rows, and it is incremented after each load
     * that returned more rows than before.
     */
    private int firstVisiblePosition = 0, page = 1;
    private final int pageSize = 50;
    /**
     * lastCursorCount is the count from the previous finished load. An equal count means the
     * database had no further rows.
     */
    private int cursorCount = 0, lastCursorCount = 0, scrollOffset = 0;
    private boolean reachedEnd = false, selectionMode;
    private LinearLayout selectAllHeader;
    private Button deleteButton;
    private CheckBox selectAllCheckBox;
    /**
     * Written by the loader's background thread and read by the select-all handler and
     * toggleSelectionMode on the main thread.
     */
    private Cursor cursor = null;
    /**
     * Holds numbers, not row ids. Select-all adds one entry per loaded row, so a number with
     * several messages can appear more than once.
     */
    private ArrayList<String> selectedNumbers = null;
    private boolean pendingDelete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_history_layout);
        // Must run before updateBalance and updateRegistrationStatus, because both post to the
        // handler that initViews creates.
        initViews();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(updateReceiver,
                        new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        updateBalance(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver stops getting broadcasts once the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    public void initViews() {
        handler = new Handler();
        listView = (ListView) findViewById(R.id.sms_history);
        adapter = new SmsHistoryAdapter(null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(
        android.R.color.transparent));
        listView.setFastScrollEnabled(true);
        // Loader id 0 is the same id that bindItem passes to restartLoader when paging.
        getSupportLoaderManager().initLoader(0, null, this);
        deleteButton = (Button) findViewById(R.id.delete_sms_log);
        deleteButton.setOnClickListener(this);
        Button deleteSelectedButton = (Button) findViewById(R.id.take_action);
        deleteSelectedButton.setOnClickListener(this);

        selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) findViewById(R.id.edit_option_select_all);
        // Checking select-all walks the cursorCount loaded rows, collecting every number, then
        // rewinds the cursor. Unchecking clears the list. notifyDataSetChanged then rebinds the
        // rows, so their checkboxes follow selectedNumbers.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedNumbers.clear();
                    for (int i = 0; i < cursorCount; i++) {
                        String number = cursor.getString(cursor
                                .getColumnIndex("number"));
                        selectedNumbers.add(number);
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectedNumbers.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });

        selectedNumbers = new ArrayList<String>();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each load queries the whole prefix of the history rather than appending, e.g. page 3
        // asks for 150 rows. The cursor is registered with AsyncCursorLoader under
        // CallLogDatabase.SMS_CONTENT.
        AsyncCursorLoader smsLoader = new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                try {
                    cursor = CallLogDatabase.getInstance(getContext())
                            .getSmsHistory(page * pageSize);

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursorCount = cursor.getCount();
                    registerContentObserver(cursor, CallLogDatabase.SMS_CONTENT);
                }
                return cursor;
            }
        };
        return smsLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // When the count grew, for example from 50 to 100 rows, the saved scroll position is
        // restored and page goes from 2 to 3. An unchanged count sets reachedEnd, so binding the
        // last row no longer restarts the loader. An empty first load also counts as unchanged,
        // because lastCursorCount starts at 0.
        if (cursorCount != lastCursorCount) {
            listView.setSelectionFromTop(firstVisiblePosition, scrollOffset);
            lastCursorCount = cursorCount;
            page++;
            reachedEnd = false;
        } else {
            reachedEnd = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Posting lets onCreate and the broadcast receiver call this the same way. The lookup of
     * R.id.info and the text change happen on the handler's thread.
     */
    public void updateBalance(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(text);
            }
        });
    }

    public void updateRegistrationStatus(final boolean registered) {
        final int resId = registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status))
                        .setBackgroundResource(resId);
            }
        });
    }

    /**
     * Only one extra is handled per intent. If both keys are present, the balance update wins.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    updateRegistrationStatus(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_sms:
                startActivity(new Intent(SMSHistoryFragmentActivity.this, NewSMSActivity.class));
                break;
            case R.id.delete_sms_log:
                toggleSelectionMode();
                break;
            // The numbers are joined with commas, so ["123", "456"] becomes "123,456". When
            // select-all is checked, every SMS is deleted regardless of that list.
            case R.id.take_action:
                // Delete the selected conversations, joined as a comma-separated list of numbers
                String delNumbers = "";
                for (int i = 0; i < selectedNumbers.size(); i++) {
                    if (delNumbers.length() == 0) {
                        delNumbers = delNumbers + selectedNumbers.get(i);
                    } else {
                        delNumbers = delNumbers + "," + selectedNumbers.get(i);
                    }
                }
                if (selectAllCheckBox.isChecked()) {
                    CallLogDatabase.getInstance(this).deleteAllSms();
                } else {
                    CallLogDatabase.getInstance(this).deleteSms(delNumbers);
                }
                exitSelectionMode();
                break;
        }
    }

    /**
     * Entering selection mode is refused while nothing is loaded. The delete button's icon is
     * swapped to show which mode is active.
     */
    public void toggleSelectionMode() {
        if (selectionMode == false) {
            if (cursor == null || cursor.getCount() == 0)
                return;
            selectionMode = true;
            selectAllHeader.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(false);
            (findViewById(R.id.delete_sms_log))
                    .setBackgroundResource(android.R.drawable.ic_delete);
            adapter.notifyDataSetChanged();
        } else {
            exitSelectionMode();
        }
    }

    /**
     * Returns early when not in selection mode, so onResume can call it unconditionally. Leaving
     * the mode discards the selection and restores the menu-delete icon.
     */
    public void exitSelectionMode() {
        if (selectionMode == false)
            return;
        selectionMode = false;
        selectedNumbers.clear();
        selectAllHeader.setVisibility(View.GONE);
        (findViewById(R.id.delete_sms_log))
                .setBackgroundResource(android.R.drawable.ic_menu_delete);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        exitSelectionMode();
    }
}
