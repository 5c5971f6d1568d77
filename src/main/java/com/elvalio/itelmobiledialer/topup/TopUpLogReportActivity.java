/*
 * Shows the stored mobile top-up history as a list grouped by date, lets the user select and
 * delete entries, and talks to the top-up server through the shared TopUpClient. A support loader
 * fills HistoryAdapter from CallLogDatabase.getTopUpLogs, and the loader also stores its result in
 * the cursor field that selection mode reads. On each resume, pending top-ups from the database
 * are sent to the server as a status query. The TOP_UP_CHECK_STATUS broadcast then writes the
 * returned statuses back and dismisses the shared progress dialog. A local broadcast receiver
 * keeps the balance and registration indicators current, and pressing back logs out and
 * disconnects on a background thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopUpLogReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used by both item rows and header rows, and header rows fill only timeView. viewType records
     * which kind of row the cached lookups were made for.
     */
    static class RowHolder {
        ImageView contactImage;
        TextView durationView;
        ImageView typeIcon;
        TextView timeView;
        TextView numberView;
        TextView nameView;
        long rowId;
        CheckBox selectBox;
        int viewType;
    }

    /**
     * Binds two view types: type 0 is a top-up row read from the cursor, and any other type is a
     * section header.
     */
    private class HistoryAdapter extends SectionedCursorAdapter {
        public HistoryAdapter(Cursor c, String groupByColumn) {
            super(c, groupByColumn);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView;
            // With an empty cursor nothing is bound and convertView is returned unchanged.
            if (dataCursor.getCount() <= 0) {
                return view;
            }

            if (type == 0) {
                RowHolder holder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    holder = new RowHolder();
                    holder.viewType = type;
                    holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                    holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                    holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                    holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                    view.setTag(holder);
                } else {
                    holder = (RowHolder) view.getTag();
                    // A recycled view whose holder was made for the other row type has its child
                    // views looked up again before it is reused.
                    if (holder.viewType != type) {
                        holder.viewType = type;
                        holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                        holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                    }
                }
                // List positions include header rows, so the offset stored for this position is
                // subtracted to get the cursor row. For example, position 3 with offset 1 reads
                // cursor row 2.
                dataCursor.moveToPosition((position - sectionOffsets.get(position)));
                holder.rowId = dataCursor.getLong(dataCursor.getColumnIndex("_id"));
                holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
                holder.selectBox.setTag(holder);
                // The listener is attached before setChecked below, so that call also runs it.
                // When the box is hidden, setChecked(false) removes this row's id from selectedIds
                // if it was there.
                holder.selectBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked) {
                                RowHolder boxHolder = (RowHolder) buttonView.getTag();
                                if (selectedIds.contains(boxHolder.rowId) && !isChecked) {
                                    // Long.valueOf makes this remove(Object), which removes the id
                                    // by value; passing the bare long would not match
                                    // remove(Object). Unchecking any row also clears the
                                    // select-all box so that it no longer claims every row.
                                    selectedIds.remove(Long.valueOf(boxHolder.rowId));
                                    if (selectAllCheckBox.isChecked())
                                        selectAllCheckBox.setChecked(false);
                                } else if (!selectedIds.contains(boxHolder.rowId) && isChecked) {
                                    selectedIds.add(boxHolder.rowId);
                                }
                            }
                        });
                if (selectionMode) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                    holder.selectBox.setChecked(selectedIds.contains(holder.rowId));
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                    holder.selectBox.setChecked(false);
                }

                String number = dataCursor.getString(dataCursor.getColumnIndex("number"));
                String amount = dataCursor.getString(dataCursor.getColumnIndex("amount"));
                int status = dataCursor.getInt(dataCursor.getColumnIndex("status"));
                long topUpTime = dataCursor.getLong(dataCursor.getColumnIndex("date"));
                // When no contact name is found, the number moves into the name line and the
                // second line shows the "unknown" string.
                String name = ContactLookup.getContactName(TopUpLogReportActivity.this, number);
                if (name == null || name.equals("")) {
                    holder.nameView.setText(number);
                    holder.numberView.setText(R.string.unknown);
                } else {
                    holder.nameView.setText(name);
                    holder.numberView.setText(number);
                }
                // Only the time of day is shown here, since the rows are grouped into sections by
                // the "date" column.
                holder.timeView.setText(
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(topUpTime)));

                // Status 1 shows the success icon, 0 shows the failure icon, and any other value
                // shows the pending icon.
                if (status == 1) {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                } else if (status == 0) {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                } else {
                    holder.typeIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                }
                Uri uri = ContactLookup.getContactPhotoUri(TopUpLogReportActivity.this, number);
                if (uri == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageURI(uri);
                }
                holder.durationView.setText(getString(R.string.amount) + " " + amount + " USD");
            } else {
                RowHolder headerHolder;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                    headerHolder = new RowHolder();
                    headerHolder.viewType = type;
                    headerHolder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                    view.setTag(headerHolder);
                } else {
                    headerHolder = (RowHolder) view.getTag();
                    if (headerHolder.viewType != type) {
                        headerHolder.viewType = type;
                        headerHolder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                    }
                }
                headerHolder.timeView.setText(sectionHeaders.get(position));
            }
            return view;
        }

        /**
         * Re-sections the new cursor by "date", which may be null, and redraws the list.
         */
        public void swapCursor(Cursor c) {
            super.changeCursor(c, "date");
            notifyDataSetChanged();
        }
    }

    private HistoryAdapter adapter;
    private Cursor cursor = null;
    private Handler handler;
    private ListView historyList;
    private TopUpClient topUpManager;

    private LinearLayout selectAllHeader;
    private CheckBox selectAllCheckBox;
    private boolean selectionMode = false;
    /**
     * Holds the _id values of the checked rows. It is created in initViews, after the select-all
     * listener is set up but before any click can reach it.
     */
    private ArrayList<Long> selectedIds = null;

    private CallLogDatabase topUpDatabase;
    /**
     * Filled from the database on every onResume and read by the background status query in
     * syncPendingTopUps.
     */
    private String[] pendingTopUps;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtu_log);
        preferences = getApplicationContext()
                .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // Must run before updateBalance and updateRegistrationStatus, because they post through
        // the handler that initViews creates.
        initViews();

        // Registered here and unregistered in onDestroy, so balance and registration updates
        // arrive for the whole life of the activity.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        updateBalance(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        // Pending top-ups are checked again on every resume. A status query is sent only when at
        // least one is pending.
        pendingTopUps = topUpDatabase.getPendingTopUps();
        if (pendingTopUps.length > 0) {
            syncPendingTopUps();
        }
        BillingState.pause();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        // This receiver is registered only between onResume and onPause, so status replies that
        // arrive while the activity is paused are not written to the database here.
        registerReceiver(statusReceiver, filter);

        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    private void initViews() {
        topUpManager = TopUpClient.getInstance(this);
        topUpDatabase = CallLogDatabase.getInstance(this);
        handler = new Handler();

        historyList = (ListView) findViewById(R.id.topup_history);
        adapter = new HistoryAdapter(null, "date");
        historyList.setAdapter(adapter);

        selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) findViewById(R.id.edit_option_select_all);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    selectionMode = true;
                    selectAllCheckBox.setChecked(true);
                    // Selecting all replaces the cursor field with a fresh query and gathers every
                    // _id from it. The cursor is moved back to the first row afterwards.
                    cursor = CallLogDatabase.getInstance(TopUpLogReportActivity.this).getTopUpLogs();
                    cursor.moveToFirst();
                    selectedIds.clear();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });

        selectedIds = new ArrayList<Long>();

        Button takeAction = (Button) findViewById(R.id.take_action);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        BillingState.resume();
    }

    /**
     * Handles clicks on the delete action, trash, new top-up and cancel controls, matched by view
     * id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_action: {
                // Joins the selected ids with commas, e.g. ids 3 and 7 become "3,7"; with nothing
                // selected the string stays empty.
                String ids = "";
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (ids.length() == 0) {
                        ids += String.valueOf(selectedIds.get(i));
                    } else {
                        ids += "," + String.valueOf(selectedIds.get(i));
                    }
                }

                // When select-all is checked, every log is deleted and the ids string is not used.
                if (selectAllCheckBox.isChecked()) {
                    CallLogDatabase.getInstance(this).deleteAllTopUpLogs();
                } else {
                    CallLogDatabase.getInstance(this).deleteTopUpLogs(ids);
                }

                selectAllHeader.setVisibility(View.GONE);
                selectAllCheckBox.setChecked(false);
                adapter.notifyDataSetChanged();
                // Leaves selection mode; selectedIds itself is not cleared here.
                exitSelectionMode();
            }
            break;
            case R.id.trash_button: {
                toggleSelectionMode();
                break;
            }
            case R.id.new_topup: {
                // Connecting runs off the UI thread, so the failure toast is posted through the
                // handler instead of being shown from doInBackground.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!topUpManager.isConnected()) {
                            topUpManager.connect();
                        }

                        if (topUpManager.isConnected()) {
                            Intent intent = new Intent(TopUpLogReportActivity.this,
                                    MobileTopUpActivity.class);
                            startActivity(intent);
                        } else {
                            TopUpClient.progressDialog.dismiss();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TopUpLogReportActivity.this,
                                            R.string.connection_closed_alert, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }
                        return null;
                    }
                }.execute();
                break;
            }
            case R.id.cancel_topup: {
                finish();
                break;
            }
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
                // Each entry's code is taken as the top-up id and its status as the new status. A
                // value that is not numeric throws NumberFormatException out of onReceive before
                // the dialog is dismissed.
                for (int i = 0; i < topUpManager.statusList.size(); i++) {
                    int topUpId = Integer.parseInt(topUpManager.statusList.get(i).code);
                    int status = Integer.parseInt(topUpManager.statusList.get(i).status);

                    topUpDatabase.updateTopUpStatus(topUpId, status);
                }
                // Closes the dialog that syncPendingTopUps opened for this query.
                TopUpClient.progressDialog.dismiss();
            }
        }
    };

    /**
     * Sends the pending ids to the server as a status query. The answer is not read here; it
     * arrives later through the TOP_UP_CHECK_STATUS broadcast.
     */
    public void syncPendingTopUps() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                if (!topUpManager.isConnected()) {
                    topUpManager.connect();
                }

                if (topUpManager.isConnected()) {
                    if (!(pendingTopUps.length <= 0)) {
                        MessageSender.sendStatusQuery(topUpManager.getSocket(), pendingTopUps,
                                TopUpClient.userName);
                    } else {
                        TopUpClient.progressDialog.dismiss();
                    }
                } else {
                    TopUpClient.progressDialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopUpLogReportActivity.this, R.string.update_failed_alert
                                    , Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread and replaces the shared static dialog. statusReceiver or
                // the failure paths below dismiss the one shown here.
                TopUpClient.progressDialog.dismiss();
                TopUpClient.progressDialog = ProgressDialog
                        .show(TopUpLogReportActivity.this, getString(R.string.getting_data),
                                getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);
            }
        }.execute("");
    }

    @Override
    public void onBackPressed() {
        TopUpClient.progressDialog.dismiss();

        // Logout and disconnect are network calls, so they run on a separate thread while the
        // activity finishes at once. The logout hash is built from the server nonce, then the user
        // name, then the password.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (topUpManager.isConnected()) {
                        MessageSender.sendLogout(topUpManager.getSocket(),
                                TopUpClient.userName, MessageSender
                                        .hash(topUpManager.nonce + TopUpClient.userName
                                                + TopUpClient.password));
                    }

                    // Disconnects even when the client was not connected; any exception is only
                    // printed.
                    topUpManager.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        // Releases loader 0, which onCreate started.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    /**
     * Posting through the handler lets this be called off the UI thread, e.g. from the receiver or
     * onCreate.
     */
    public void updateBalance(final String amount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(amount);
            }
        });
    }

    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // A balance update takes priority: an intent that carries both keys only updates
                // the balance.
                if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(bundle.getString(
                            "com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle.containsKey(
                        "com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    updateRegistrationStatus(bundle.getBoolean(
                            "com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    public void updateRegistrationStatus(final boolean registered) {
        ((TextView) findViewById(R.id.header))
                .setText(preferences.getString("reg_status", ""));

        final int image;
        if (registered) {
            image = R.drawable.active;
        } else {
            image = R.drawable.inactive;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status))
                        .setBackgroundResource(image);
            }
        });
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // The result is also stored in the cursor field that selection mode reads. If
                    // the query throws SQLException, the previous cursor in that field is
                    // returned.
                    cursor = CallLogDatabase.getInstance(getContext()).getTopUpLogs();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount here runs the query on the loader thread instead of later
                    // on the UI thread.
                    cursor.getCount();
                    registerContentObserver(cursor, CallLogDatabase.TOP_UP_LOG_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Does nothing until the cursor field is loaded. An empty log never enters selection mode.
     */
    public void toggleSelectionMode() {
        // Entering selection mode starts with the select-all box unchecked but keeps any ids
        // already in selectedIds.
        if (!selectionMode) {
            if (cursor != null && cursor.getCount() != 0) {
                selectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllCheckBox.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        } else {
            exitSelectionMode();
        }
    }

    /**
     * Hides the checkboxes by rebinding rows, which unchecks them and, through their listeners,
     * removes their ids from selectedIds.
     */
    public void exitSelectionMode() {
        if (selectionMode) {
            selectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Routes the cancel button through onBackPressed, so logout and disconnect run in the same way
     * as for the back key.
     */
    public void onCancel(View v) {
        if (v.getId() == R.id.cancel_button) {
            onBackPressed();
        }
    }
}
