/*
 * Shows the message history as a searchable list with one row per message, loaded from
 * CallLogDatabase by a background loader, and lets the user select rows and delete them. Typing in
 * the search field restarts the loader. Its background task queries either all messages or a
 * search, then stores the cursor and row count in fields that the select-all handler, selection
 * mode and onLoadFinished also read. onLoadFinished compares each count with the previous load to
 * decide whether to restore the scroll position and whether binding the last row may request
 * another load. Tapping a row opens the conversation and marks it read, and a local broadcast
 * refreshes cached profile pictures.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.AdapterScrollRefresher;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as its own loader callbacks, using loader id 0 throughout, and as the click listener for
 * the take-action button.
 */
public class IMSHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnClickListener {

    private EditText searchEditText;

    /**
     * Last applied search text, where null or empty means list everything; both applySearchQuery
     * and the loader's background task write it.
     */
    String searchQuery;

    /**
     * Maps a number to its contact lookup result, null results included: containsKey is checked
     * rather than the value, so a failed lookup is stored and not retried.
     */
    private HashMap<String, String> nameCache = null;

    /**
     * Maps a number to its profile picture, or to null when it has none; an image_updated
     * broadcast overwrites the entry for that number.
     */
    private HashMap<String, Bitmap> bitmapCache = null;

    private ListView listView;

    private android.support.v4.widget.CursorAdapter adapter;

    private AdapterScrollRefresher scrollListener = null;

    private ViewGroup rootView = null;

    private Handler handler = null;

    /**
     * Kept from onCreate so that newView can pass it to getLayoutInflater.
     */
    private Bundle savedState = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container.
        rootView = (ViewGroup)inflater.inflate(R.layout.ims_history_layout, null);

        searchEditText = (EditText) rootView.findViewById(R.id.searchText);
        // Every change to the field goes through applySearchQuery, which only restarts the loader
        // when the text really differs.
        searchEditText.addTextChangedListener(new SearchTextWatcher());



        ImageButton createGroup = (ImageButton) rootView.findViewById(R.id.create_group_button);
        createGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startGroupSelection();

            }
        });

        ((Button)rootView.findViewById(R.id.take_action)).setOnClickListener(this);
        selectAllLayout = (LinearLayout)rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);

        // Both lists are created here, before onActivityCreated wires the adapter and the
        // select-all handler that read them.
        selectedNumbers = new ArrayList<String>();
        selectedGroupIds = new ArrayList<String>();
        return rootView;
    }

    /**
     * Request code 1001 is the one onActivityResult checks for the picker's result.
     */
    private void startGroupSelection(){
        Intent i = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
        i.putExtra("showgroupname", true);
        startActivityForResult(i, 1001);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        // Id 0 is the same id the restartLoader calls use, so each restart replaces this loader
        // rather than adding another.
        getLoaderManager().initLoader(0, null, this);
        // The receiver registered here is unregistered in onDestroy(), so the two calls must stay paired.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageUpdateReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageUpdateReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler();

        listView = (ListView) rootView.findViewById(R.id.ims_history);
        // Starts with no cursor; the first onLoadFinished supplies one through swapCursor.
        adapter = new HistoryCursorAdapter(null);
        scrollListener = new AdapterScrollRefresher(adapter);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        // Checking select-all clears both lists and walks the shared cursor from its first row for
        // itemCount rows, filing each row's group id if it has one and its number otherwise. It
        // then rewinds the cursor. For example, rows (group g1), (555) and (777) give
        // selectedGroupIds [g1] and selectedNumbers [555, 777]. Clearing first stops repeated
        // clicks from adding duplicates. Unchecking empties both lists, and notifyDataSetChanged
        // rebinds the rows so their boxes follow the lists.
        selectAllBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectAllBox.isChecked()){
                    selectAllBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedNumbers.clear();
                    selectedGroupIds.clear();
                    for(int i = 0; i < itemCount; i++){
                        if(cursor.getString(cursor.getColumnIndex("groupid")) != null){
                            selectedGroupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));
                        }
                        else {
                            selectedNumbers.add(cursor.getString(cursor.getColumnIndex("number")));
                        }
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                }
                else
                {
                    selectAllBox.setChecked(false);
                    selectedNumbers.clear();
                    selectedGroupIds.clear();
                }
                adapter.notifyDataSetChanged();

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume leaves selection mode and hides the keyboard, so a returning user sees the
        // plain list.
        exitSelectionMode();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query runs in loadInBackground, off the main thread, and its result reaches
        // onLoadFinished.
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // The text is read straight from the field, so it overwrites whatever
                    // applySearchQuery stored.
                    if (searchEditText != null) {
                        searchQuery = searchEditText.getText().toString();
                    }

                    // Null or empty text loads every message; anything else goes to
                    // searchMessages.
                    if (searchQuery == null || searchQuery.equals("")) {
                        cursor = CallLogDatabase.getInstance(IMSHistoryFragment.this.getActivity()).getAllMessages();
                    } else {
                        cursor = CallLogDatabase.getInstance(IMSHistoryFragment.this.getActivity()).searchMessages(searchQuery);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // itemCount is set here, before delivery, because onLoadFinished compares it
                    // with previousItemCount.
                    itemCount = cursor.getCount();
                    registerContentObserver(cursor, CallLogDatabase.MESSAGE_URI);
                }

                return cursor;
            }
        };

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

        // A changed count puts the list back at the position bindView recorded, records the new
        // count and clears cursorUnchanged, so binding the last row may request another load. For
        // example, a first load of 30 rows (previous 0) restores the position and sets previous to
        // 30. Binding row 29 then restarts the loader. If that load also has 30 rows,
        // cursorUnchanged becomes true, and binding row 29 no longer restarts it until the count
        // changes.
        if (itemCount != previousItemCount) {
            listView.setSelectionFromTop(firstVisiblePosition, scrollOffset);
            previousItemCount = itemCount;
            refreshCount++;
            cursorUnchanged = false;
        } else {
            cursorUnchanged = true;
        }

    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Returns true on every path. Empty input becomes null, so "" and null count as the same
     * query. With searchQuery "ab" and query "", query becomes null, differs from "ab", is stored,
     * and the loader restarts. A second "" then matches the stored null and returns without
     * restarting.
     */
    public boolean applySearchQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            query = null;
        }

        if (searchQuery == null && query == null) {
            return true;
        }

        if (searchQuery != null && searchQuery.equals(query)) {
            return true;
        }

        searchQuery = query;

        getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);

        return true;
    }

    private void hideKeyboard() {
        // Uses the search field's window token; it needs an attached activity, which holds in
        // onResume and onPause where it is called.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses the field's whole text, not just the changed span s.
            applySearchQuery(searchEditText.getText().toString());
        }
    }

    /**
     * View references are found once in newView and kept as the row's tag. number and groupId
     * record which entry the recycled view currently shows, and the checkbox listener reads them
     * back.
     */
    static class HistoryViewHolder {
        TextView dateHeader;
        CheckBox selectBox;
        TextView timeText;
        ImageView typeIcon;
        TextView nameText;
        TextView numberText;
        TextView messageText;
        ImageView contactImage;
        TextView notificationText;
        LinearLayout contentLayout;
        LinearLayout headerLayout;

        String number;
        String groupId;
    }


    private class HistoryCursorAdapter extends android.support.v4.widget.CursorAdapter {

        public HistoryCursorAdapter(Cursor cursor) {
            // The false argument turns off auto-requery; fresh data arrives only through the
            // loader.
            super(getActivity(),
                    cursor,
                    false);

            // Creating an adapter resets both caches, so its lookups start empty.
            nameCache = new HashMap<String, String>();
            bitmapCache = new HashMap<String, Bitmap>();
        }

        /**
         * Compares the bound row's day, formatted as "dd, MMM yyyy", with the previous row's day.
         * It then moves the cursor back to the bound row, because the adapter expects the cursor
         * to stay there. At position 0, moveToPosition(-1) fails, oldDate stays "", and the result
         * is true. Two rows that both format as "03, Mar 2020" give false for the second one.
         */
        public boolean isNewDateGroup(Cursor cursor) {
            String oldDate = "";

            int currentPosition = cursor.getPosition();

            SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");

            Date currentDate = new Date(cursor.getLong(cursor.getColumnIndex("date")));
            String currentDateString = df.format(currentDate);

            if (cursor.moveToPosition(currentPosition - 1)) {
                oldDate = df.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            }

            cursor.moveToPosition(currentPosition);
            return (oldDate.equalsIgnoreCase("")) || (!currentDateString.equalsIgnoreCase(oldDate));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) view.getTag();

            // Every bind records the first visible position and the pixel top of the first child,
            // which is negative when that child is partly scrolled off. onLoadFinished restores
            // both after the count changes.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            scrollOffset = (v == null) ? 0 : v.getTop();

            // Checkboxes appear only in selection mode; outside it they are hidden and unchecked.
            if(selectionMode){
                viewHolder.selectBox.setVisibility(View.VISIBLE);
            }
            else{
                viewHolder.selectBox.setVisibility(View.GONE);
                viewHolder.selectBox.setChecked(false);
            }

            // Reached the last loaded item: reload to pick up more entries
            if (cursor.getPosition() == itemCount - 1 && !cursorUnchanged) {
                getLoaderManager().restartLoader(0, null, IMSHistoryFragment.this);
            }

            final String number = cursor.getString(cursor.getColumnIndex("number"));
            String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
            int type = cursor.getInt(cursor.getColumnIndex("messagetype"));
            long time = cursor.getLong(cursor.getColumnIndex("date"));
            final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));

            // The header is shown only on the first row of each day. Its label becomes Today or
            // Yesterday when the formatted day matches now, or now minus 86,400,000 ms.
            if (isNewDateGroup(cursor)) {
                viewHolder.headerLayout.setVisibility(View.VISIBLE);

                SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy");
                String dateString = df.format(new Date(time));
                if (dateString.equals(df.format(new Date()))) {
                    dateString = IMSHistoryFragment.this.getString(R.string.today);
                } else if (dateString.equals(df.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
                    dateString = IMSHistoryFragment.this.getString(R.string.yesterday);
                }

                viewHolder.dateHeader.setText(dateString);
            } else {
                viewHolder.headerLayout.setVisibility(View.GONE);
            }

            viewHolder.number = number;
            viewHolder.groupId = groupId;
            // Views are recycled, so the checkbox state is rebuilt from the selection lists on
            // every bind. A row matches by its number or by its group id. The previous row's
            // listener is detached first, so restoring the state does not change the selection.
            viewHolder.selectBox.setOnCheckedChangeListener(null);
            if(selectedNumbers.contains(number) || selectedGroupIds.contains(groupId)){
                viewHolder.selectBox.setChecked(true);
            }
            else{
                viewHolder.selectBox.setChecked(false);
            }



            // 12:05 PM renders as "12:05 PM".
            SimpleDateFormat df = new SimpleDateFormat("dd, MMM yyyy h:mm a");
            viewHolder.timeText.setText(df.format(new Date(time)));

            // Types 1 and 2 both get the incoming icon and 0 the outgoing one; any other type
            // leaves the recycled view's background as it was.
            if (type == 1) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            } else if (type == 0) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
            } else if (type == 2) {
                viewHolder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
            }

            String name;
            // Only the first bind of a number does a contact lookup; later binds, including those
            // that got null, read the cache.
            if (!nameCache.containsKey(number)) {
                name = ContactLookup.getContactName(getActivity(), number);
                nameCache.put(number, name);
            } else {
                name = nameCache.get(number);
            }

            // Group rows show the stored group name and the member count, for example "3
            // Participants". Other rows show the contact name over the number, or the number over
            // the unknown label when no name was found.
            if(groupId != null){
                viewHolder.nameText.setText(CallLogDatabase.getInstance(getActivity()).getGroupName(groupId));
                viewHolder.numberText.setText(CallLogDatabase.getInstance(getActivity()).getGroupMembers(groupId).length+ " Participants");
            }
            else
            {
                if (name != null && !name.equals("")) {
                    viewHolder.nameText.setText(name);
                    viewHolder.numberText.setText(number);
                } else {
                    viewHolder.nameText.setText(number);
                    viewHolder.numberText.setText(IMSHistoryFragment.this.getString(R.string.unknown));
                }
            }

            Bitmap b;
            // The picture is fetched and cached per number even for group rows, which still show
            // the group icon instead. A null picture falls back to the placeholder.
            if (!bitmapCache.containsKey(number)) {
                b = ImageUploader.getProfilePicture(context, number, 96, 96);
                bitmapCache.put(number, b);
            } else {
                b = bitmapCache.get(number);
            }

            if(groupId != null) {
                viewHolder.contactImage.setImageResource(R.drawable.ic_action_group);
            }
            else
            {
                if (b == null) {
                    viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);

                } else {
                    viewHolder.contactImage.setImageBitmap(b);
                }
            }

            setStatusText(viewHolder.messageText, message, type, status);

            // The badge counts unread messages for the number or for the group, and appears only
            // when the count is above zero.
            int unreadMessageCount;
            if(groupId == null) {
                unreadMessageCount = CallLogDatabase.getInstance(getActivity()).getUnreadMessageCount(number);
            }
            else {
                unreadMessageCount = CallLogDatabase.getInstance(getActivity()).getUnreadGroupMessageCount(groupId);
            }

            if (unreadMessageCount > 0) {
                viewHolder.notificationText.setVisibility(View.VISIBLE);
                viewHolder.notificationText.setText(unreadMessageCount + "");
            } else {
                viewHolder.notificationText.setVisibility(View.GONE);
            }

            // Opens SendMessageActivity with REORDER_TO_FRONT, passing the row's _id plus either
            // the group id and its member numbers or the single number. It then marks those
            // messages read and asks the host activity, which must be an IMSFragmentActivity, to
            // refresh its badge.
            viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("_id", _id);

                    if(groupId != null) {

                        intent.putExtra("groupid", groupId);
                        intent.putExtra("selectednumbers", CallLogDatabase.getInstance(getActivity()).getGroupMembers(groupId));

                    }
                    else
                    {
                        intent.putExtra("number", number);
                    }

                    IMSHistoryFragment.this.startActivity(intent);

                    if(groupId == null) {
                        CallLogDatabase.getInstance(getActivity()).markMessagesAsRead(number);
                    }
                    else {
                        CallLogDatabase.getInstance(getActivity()).markGroupMessagesAsRead(groupId);
                    }

                    ((IMSFragmentActivity)getActivity()).updateParentMessageBadge();
                }
            });

            // Finds the row's holder through the tag on the checkbox's grandparent, so the layout
            // must keep the box two levels below the row root set in newView. Unchecking a
            // selected item also unchecks select-all. Otherwise take-action would still delete
            // everything.
            viewHolder.selectBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    HistoryViewHolder clickedHolder = (HistoryViewHolder) ((View)buttonView.getParent().getParent()).getTag();

                    if(groupId == null) {
                        if (selectedNumbers.contains(clickedHolder.number) && !isChecked) {
                            selectedNumbers.remove(clickedHolder.number);
                            if (selectAllBox.isChecked()) {
                                selectAllBox.setChecked(false);
                            }
                        } else if (!selectedNumbers.contains(clickedHolder.number) && isChecked) {
                            selectedNumbers.add(clickedHolder.number);
                        }
                    }
                    else
                    {
                        if (selectedGroupIds.contains(clickedHolder.groupId) && !isChecked) {
                            selectedGroupIds.remove(clickedHolder.groupId);
                            if (selectAllBox.isChecked()) {
                                selectAllBox.setChecked(false);
                            }
                        } else if (!selectedGroupIds.contains(clickedHolder.groupId) && isChecked) {
                            selectedGroupIds.add(clickedHolder.groupId);
                        }
                    }
                }
            });

        }

        /**
         * A "[file]:" prefix marks a file transfer, shown as a status string by direction and
         * code. Outgoing rows map 200 to success, 404 to failure, and any other code to in
         * progress. Incoming rows map 200, 1000 and 404, and leave the text unchanged for other
         * codes or other message types. All other messages are shown with emoticon spans.
         */
        private void setStatusText(TextView textView, String message,
                                   int messageType, int status) {
            if (message.startsWith("[file]:")) {
                if (messageType == 0) { // OUT
                    if (status == 200) {
                        textView.setText(
                                R.string.ft_sending_successful);
                    } else if (status == 404) {
                        textView.setText(R.string.ft_sending_failed);
                    } else {
                        textView.setText(
                                R.string.ft_sending_ongoing);
                    }
                } else if (messageType == 1) { // IN
                    if (status == 200) {
                        textView.setText(
                                R.string.ft_receiving_sucessful);
                    } else if (status == 1000) {
                        textView.setText(
                                R.string.ft_receiving_ongoing);
                    } else if (status == 404) {
                        textView.setText(
                                R.string.ft_receiving_failed);
                    }
                }
            } else {
                textView.setText(EmoticonList.toSpannable(getActivity(), message));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row gets a fresh holder as its tag, which bindView and the checkbox
            // listener read.
            View view = getLayoutInflater(savedState).inflate(R.layout.ims_history_items, null);

            HistoryViewHolder viewHolder = new HistoryViewHolder();

            viewHolder.dateHeader = (TextView) view.findViewById(R.id.pcl_header);
            viewHolder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
            viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
            viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
            viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
            viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.messageText = (TextView) view.findViewById(R.id.pcl_duration);
            viewHolder.notificationText = (TextView) view.findViewById(R.id.notification);
            viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
            viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header);

            view.setTag(viewHolder);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * firstVisiblePosition and scrollOffset are written by bindView. itemCount is written by the
     * loader, and previousItemCount and cursorUnchanged by onLoadFinished.
     */
    private int firstVisiblePosition = 0;
    private int refreshCount = 1;
    private final int PAGE_SIZE = 50;
    private int itemCount = 0;
    private int previousItemCount = 0;
    private int scrollOffset = 0;
    private boolean cursorUnchanged = false;
    private LinearLayout selectAllLayout;
    private CheckBox selectAllBox;

    private ArrayList<String> selectedNumbers = null;
    private ArrayList<String> selectedGroupIds = null;

    private boolean pendingUpdate = false;
    /**
     * The most recent cursor from the loader, shared with the select-all handler and
     * toggleSelectionMode.
     */
    private Cursor cursor = null;
    private boolean selectionMode = false;

    /**
     * For an image_updated extra it reloads that number's picture, replaces the cache entry and
     * rebinds the rows.
     */
    private BroadcastReceiver imageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("image_updated")) {
                    String contactNumber = bundle.getString("image_updated");
                    Bitmap b = ImageUploader.getProfilePicture(context, contactNumber, 96, 96);
                    bitmapCache.put(contactNumber, b);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Selection mode is entered only when the loaded cursor has rows, and that cursor must already
     * exist. Entering unchecks select-all but leaves the selection lists as they are.
     */
    public void toggleSelectionMode(){
        if(!selectionMode) {
            if(cursor.getCount() != 0) {
                selectionMode = true;
                selectAllLayout.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                adapter.notifyDataSetChanged();

            }
        }
        else
        {
            exitSelectionMode();
        }
    }

    /**
     * Does nothing when not in selection mode. The lists are not cleared here, and rebinding hides
     * and unchecks every box.
     */
    public void exitSelectionMode(){
        if(selectionMode){
            selectionMode = false;
            selectAllLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 matches the request sent by startGroupSelection.
        if(requestCode == 1001){
            // On success, forwards the chosen numbers as an array with the group name and
            // create_group so that SendMessageActivity creates the group. A cancel shows a toast.
            if(resultCode == Activity.RESULT_OK){
                ArrayList<String> selNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupname = data.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selNumbers);
                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("selectednumbers", selNumbers.toArray(new String[selNumbers.size()]));
                intent.putExtra("groupname", groupname);
                intent.putExtra("create_group", true);
                startActivity(intent);
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Joins each selection list with commas, for example [555, 777] into "555,777", and an
        // empty list into "". When select-all is checked, everything is deleted instead of the
        // listed items. The host badge is then refreshed and selection mode ends.
        if(v.getId() == R.id.take_action){
            String nums = "";

            for(int i = 0; i < selectedNumbers.size(); i++){
                if(nums.length() == 0){
                    nums += selectedNumbers.get(i);
                }
                else {
                    nums += ","+selectedNumbers.get(i);
                }
            }

            String grpids = "";

            for(int i = 0; i < selectedGroupIds.size(); i++){
                if(grpids.length() == 0){
                    grpids += selectedGroupIds.get(i);
                }
                else {
                    grpids += ","+selectedGroupIds.get(i);
                }
            }


            if(selectAllBox.isChecked()) {
                CallLogDatabase.getInstance(getActivity()).deleteAllMessages();
                CallLogDatabase.getInstance(getActivity()).deleteAllGroupMessages();
            }
            else
            {
                CallLogDatabase.getInstance(getActivity()).deleteMessages(nums);
                CallLogDatabase.getInstance(getActivity()).deleteGroupMessages(grpids);
            }

            ((IMSFragmentActivity)getActivity()).updateParentMessageBadge();



            exitSelectionMode();
        }
    }
}
