/*
 * Shows the call log as a paged, date-grouped list, with an edit mode for deleting entries. A
 * loader started from onActivityCreated fetches a cursor from CallLogDatabase sized by the current
 * page. onLoadFinished swaps that cursor into CallLogAdapter and advances the page, and reaching
 * the end of the list asks for more. Each bound row gets a date header when its day changes, a
 * type icon, a duration, and a name and photo looked up on the main thread and cached per number.
 * The cursor field, rowCount and selectedIds are shared by the loader, the adapter, the checkboxes
 * and the delete button. Rows are deleted singly from the context menu or in bulk from the
 * take_action button.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Per-row view references, stored as the row view's tag by newView; callId is the _ID of the
     * row last bound into it and is read back by the checkbox listener.
     */
    static class ViewHolder {
        CheckBox selectBox;
        LinearLayout itemLayout;

        TextView headerText;
        boolean showHeader;
        LinearLayout headerLayout;

        ImageView typeIcon;

        TextView nameText;
        TextView numberText;
        TextView durationText;

        TextView timeText;
        ImageView contactImage;
        long callId;
    }

    private ListView listView = null;
    private Handler uiHandler = null;
    /**
     * firstVisiblePosition and scrollOffset are captured on every bind and reapplied after a load
     * grows the list, so the list keeps its scroll place when the cursor is swapped.
     */
    private int firstVisiblePosition = 0;
    /**
     * Counts loads that added rows; the loader passes pageSize * page, so 50 at first, then 100,
     * 150 and so on.
     */
    private int page = 1;
    private final int pageSize = 50;
    /**
     * rowCount is the size of the newest cursor and lastRowCount its size when page last advanced;
     * onLoadFinished compares the two.
     */
    private int rowCount = 0, lastRowCount = 0, scrollOffset = 0;
    /**
     * Set when a load returns no more rows than the one before, which stops the end-of-list bind
     * from restarting the loader.
     */
    private boolean noMoreRows = false;
    private LinearLayout selectHeader;
    private CheckBox selectAllBox;
    /**
     * _ID values of checked rows; an id is added only when absent, so each appears at most once.
     */
    private ArrayList<Long> selectedIds = null;
    private boolean pendingLoad = false;
    /**
     * Latest cursor, written by the loader's background thread and read by select-all and
     * toggleEditMode.
     */
    private Cursor cursor = null;
    /**
     * Static, so every instance of this fragment shares it; newView passes it to
     * getLayoutInflater.
     */
    private static Bundle savedState;
    private boolean editMode = false;
    private ViewGroup rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        rootView = (ViewGroup) inflator.inflate(R.layout.calllog_main, null);
        Button b = (Button) rootView.findViewById(R.id.take_action);
        b.setOnClickListener(this);
        selectHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllBox.isChecked()) {
                    selectAllBox.setChecked(true);
                    // Select-all walks the first rowCount rows of the loaded cursor and collects
                    // each _ID, replacing any earlier picks.
                    cursor.moveToFirst();
                    selectedIds.clear();

                    for (int i = 0; i < rowCount; i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls._ID)));
                        cursor.moveToNext();
                    }
                    // Leaves the shared cursor back on its first row after the walk.
                    cursor.moveToFirst();
                } else {
                    selectAllBox.setChecked(false);
                    selectedIds.clear();
                }
                // Rebinding makes each visible checkbox match the new selectedIds.
                adapter.notifyDataSetChanged();
            }
        });
        selectedIds = new ArrayList<Long>();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // this.savedState names the same static field, so this assignment is shared by all
        // instances.
        this.savedState = savedState;

        setupList();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflator = getActivity().getMenuInflater();
        inflator.inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_item) {
            // For a CursorAdapter the menu info id is the row's _id, passed as a one-id string in
            // the same form as the comma list built in onClick.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                CallLogDatabase.getInstance(getActivity()).deleteCallLogs("" + info.id);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
    }

    public void setupList() {
        // The Handler is created on the main thread, so the loader start and the per-row lookups
        // posted to it run there.
        uiHandler = new Handler();
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new CallLogAdapter(null);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        initLoader();
    }

    private void initLoader() {
        // Posting defers initLoader to a later pass of the main loop, after onActivityCreated has
        // returned.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, CallLogFragment.this);
            }
        });
    }

    CallLogAdapter adapter;

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                try {
                    int offset = pageSize * page;
                    cursor = CallLogDatabase.getInstance(getActivity()).getCallLogs(offset);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    rowCount = cursor.getCount();
                    registerContentObserver(cursor, CallLogDatabase.CALL_LOG_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Closed cursors are skipped; a null result still goes to the adapter, which then
            // shows no rows.
            if (adapter != null && (data == null || !data.isClosed())) {
                adapter.swapCursor(data);
                // Example: a first load of 50 rows differs from lastRowCount 0, so the scroll
                // place is restored and page becomes 2; if a later load again yields 50,
                // noMoreRows is set.
                if (rowCount != lastRowCount) {
                    listView.setSelectionFromTop(firstVisiblePosition, scrollOffset);
                    lastRowCount = rowCount;
                    page++;
                    noMoreRows = false;
                } else {
                    noMoreRows = true;
                }
                return;
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is releasing its data, so the adapter must drop its cursor.
        adapter.swapCursor(null);
    }

    private class CallLogAdapter extends CursorAdapter {

        /**
         * Per-number lookup caches; a null result is stored too, and the containsKey check reuses
         * it without another lookup.
         */
        private HashMap<String, String> labelCache = new HashMap<String, String>();
        private HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

        @SuppressWarnings("deprecation")
        public CallLogAdapter(Cursor cursor) {
            // autoRequery is false, so the cursor changes only through swapCursor.
            super(getActivity(), cursor, false);

        }

        // True when the row's day differs from the previous row's, so a date header is shown.
        public boolean isNewDateGroup(Cursor cursor) {
            int current = cursor.getPosition();
            DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            String currentDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));

            String previousDate = "";
            if (cursor.moveToPosition(current - 1)) {
                previousDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
            }

            // The cursor is moved back because bindRow reads this same row's columns afterwards.
            cursor.moveToPosition(current);

            // The first row has no previous row, leaving previousDate empty, so it always starts a
            // group.
            return previousDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(previousDate);
        }

        private void bindRow(final ViewHolder holder, Cursor cursor) {

            // Records the first visible row and its top pixel offset, which onLoadFinished passes
            // to setSelectionFromTop.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            scrollOffset = (v == null) ? 0 : v.getTop();
            if (editMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                holder.selectBox.setChecked(false);
            }
            // Binding the last loaded row loads the next page.
            if (cursor.getPosition() == (rowCount - 1) && noMoreRows == false) {
                getLoaderManager().restartLoader(0, null, CallLogFragment.this);
            }
            if (holder.showHeader) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                SimpleDateFormat s = new SimpleDateFormat("dd, MMM yyyy");
                String date = s.format(new Date(cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE))));
                String today = s.format(new Date());
                // Only the formatted day is compared, so any time on the previous day matches.
                String yesterday = s.format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
                // Today's and yesterday's headers use localized labels; other days keep the dd,
                // MMM yyyy text.
                if (date.equals(today)) {
                    date = CallLogFragment.this.getString(R.string.today);
                } else if (date.equals(yesterday)) {
                    date = CallLogFragment.this.getString(R.string.yesterday);
                }
                holder.headerText.setText(date);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }

            final String number = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
            String duration = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));
            int type = cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
            long dateTime = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
            holder.callId = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
            // Restores the check state from selectedIds, since a recycled row view keeps its
            // previous row's state.
            if (selectedIds.contains(holder.callId)) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }
            holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dateTime)));
            // Type codes map 1 incoming, 0 outgoing, 2 missed and 3 outgoing call-through; any
            // other code leaves the icon as it was.
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(R.drawable.call_incoming);

            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(R.drawable.call_outgoing);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(R.drawable.call_missed);
            } else if (type == 3) {
                holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
            }

            // The name lookup runs later on the main thread through uiHandler and writes into the
            // captured holder.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    String callerName = null;
                    if (!labelCache.containsKey(number)) {
                        callerName = ContactLookup.getContactName(getActivity(), number);

                        labelCache.put(number, callerName);
                    } else {
                        callerName = labelCache.get(number);
                    }

                    // With no name, the number moves to the name line and the number line shows
                    // the unknown label.
                    if (callerName == null || callerName.equals("")) {
                        holder.nameText.setText(number);
                        holder.numberText.setText(CallLogFragment.this.getString(R.string.unknown));
                    } else {
                        holder.nameText.setText(callerName);
                        holder.numberText.setText(number);
                    }

                }
            });

            // The photo lookup follows the same deferred, cached pattern, with a placeholder image
            // when no photo is found.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    Bitmap photo = null;
                    if (!photoCache.containsKey(number)) {
                        photo = ContactLookup.getContactPhoto(getActivity(),
                                number);
                        photoCache.put(number, photo);
                    } else {
                        photo = photoCache.get(number);
                    }

                    if (photo == null) {
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    } else {
                        holder.contactImage.setImageBitmap(photo);
                    }

                }
            });

            // duration must be a decimal string for Long.parseLong; call-through rows (type 3) use
            // their own formatter.
            if (type == 3) {
                holder.durationText.setText(DurationFormatter.formatCallThroughDuration(Long.parseLong(duration)).toString());
            } else {
                holder.durationText.setText(DurationFormatter.formatDuration(Long.parseLong(duration)).toString());
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When the stored number is the text unknown, the click dials whatever the
                    // name line currently shows.
                    if (number.equalsIgnoreCase("unknown")) {
                        dialNumber(holder.nameText.getText().toString());
                    } else {
                        dialNumber(number);
                    }
                }
            });
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning false marks the long press as not handled.
                    return false;
                }
            });

            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox's grandparent must be the row view tagged in newView; that is
                    // how the listener reaches the holder and its callId.
                    ViewHolder vh = (ViewHolder) ((View) buttonView.getParent().getParent()).getTag();
                    // callId is a long and is boxed to Long, so contains and remove match by
                    // value, not by index; unchecking any row also clears select-all.
                    if (selectedIds.contains(vh.callId) && isChecked == false) {
                        selectedIds.remove(vh.callId);
                        if (selectAllBox.isChecked()) {
                            selectAllBox.setChecked(false);
                        }
                    } else if (!selectedIds.contains(vh.callId) && isChecked == true) {
                        selectedIds.add(vh.callId);
                    }
                }
            });

        }

        /**
         * Tells the ListView not to treat every row as enabled, so it checks each position.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public void bindView(View vOld, Context context, Cursor cursor) {
            if (cursor == null)
                return;

            ViewHolder vh = (ViewHolder) vOld.getTag();
            // Recomputed on every bind because a recycled view may move to a row in another date
            // group.
            vh.showHeader = isNewDateGroup(cursor);
            bindRow(vh, cursor);
        }

        @Override
        public View newView(Context context, Cursor rs, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();

            View v = getLayoutInflater(savedState).inflate(R.layout.calllog_items, null);
            vh.selectBox = (CheckBox) v.findViewById(R.id.item_select);

            vh.itemLayout = (LinearLayout) v.findViewById(R.id.log_item);
            // bindView replaces this value before the row is shown.
            vh.showHeader = isNewDateGroup(rs);

            vh.headerText = (TextView) v.findViewById(R.id.header);
            vh.nameText = (TextView) v.findViewById(R.id.pcl_name);
            vh.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
            vh.numberText = (TextView) v.findViewById(R.id.pcl_number);
            vh.timeText = (TextView) v.findViewById(R.id.pcl_time);
            vh.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            vh.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec);

            vh.durationText = (TextView) v.findViewById(R.id.pcl_duration);
            v.setTag(vh);
            return v;
        }

    }

    /**
     * The fragment's activity must have a parent activity that is a RootActivity, or the cast
     * fails.
     */
    private void dialNumber(String number) {
        ((RootActivity) getActivity().getParent()).dialNumber(number);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.take_action) {
            // Builds a comma-separated id list; selected ids 5, 9 and 12 give 5,9,12, and with
            // nothing selected it stays empty.
            String ids = "";
            for (int i = 0; i < selectedIds.size(); i++) {
                if (ids.length() == 0) {
                    ids = "" + String.valueOf(selectedIds.get(i));
                } else {
                    ids = ids + "," + String.valueOf(selectedIds.get(i));
                }
            }

            // Select-all deletes the whole call log, including rows not yet loaded into the
            // cursor, instead of using the id list.
            if (selectAllBox.isChecked()) {
                CallLogDatabase.getInstance(getActivity()).deleteAllCallLogs();
            } else {
                CallLogDatabase.getInstance(getActivity()).deleteCallLogs(ids);
            }
            selectHeader.setVisibility(View.GONE);
            selectAllBox.setChecked(false);
            adapter.notifyDataSetChanged();
            // selectedIds is not cleared here or in exitEditMode.
            exitEditMode();
        }
    }

    public void toggleEditMode() {
        if (editMode == false) {
            // Edit mode starts only when the loaded cursor has rows, and always with select-all
            // cleared.
            if (cursor.getCount() != 0) {
                editMode = true;
                selectHeader.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        } else {
            exitEditMode();
        }
    }

    /**
     * Does nothing when not in edit mode.
     */
    public void exitEditMode() {
        if (editMode == true) {
            editMode = false;
            selectHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment always leaves edit mode.
        exitEditMode();
    }
}
