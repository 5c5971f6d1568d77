/*
 * Shows call-log rows from CallLogDatabase in a list that grows page by page, and offers a
 * selection mode for deleting many rows at once. initList, called from onActivityCreated, creates
 * the inner CursorAdapter and posts initLoader. Each onLoadFinished swaps in the new cursor, and
 * binding the last loaded row restarts the loader with a larger row request until the row count
 * stops growing. Selection state lives in selectionMode and selectedIds, which the row checkboxes,
 * the select-all box and the take_action delete button all share. The parent activity switches
 * selection on and off through toggleSelectionMode and exitSelectionMode.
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

public class CallHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private ViewGroup rootView = null;
	private ListView listView = null;
	CallHistoryAdapter listAdapter;
	private static Bundle savedArgs;
	private Handler handler = null;
	private LinearLayout selectAllHeader;
	private CheckBox selectAllBox;
	/**
	 * firstVisiblePosition and firstVisibleTop hold the scroll offset, recorded on every bind so
	 * onLoadFinished can put the list back where it was after the new cursor is swapped in.
	 */
	private int firstVisiblePosition = 0;
	/**
	 * Page counter for the loader; it advances only when a load returns a different row count than
	 * the load before.
	 */
	private int currentPage = 1;
	private final int pageSize = 50;
	/**
	 * cursorCount is the size of the latest loaded cursor and lastCursorCount the size before it;
	 * loadComplete becomes true when the two match, which stops bindItem from restarting the
	 * loader.
	 */
	private int cursorCount = 0;
	private int lastCursorCount = 0;
	private int firstVisibleTop = 0;
	private boolean loadComplete = false;
	/**
	 * Database _id values of the checked rows; the list is created in onCreateView, so nothing may
	 * touch it before the view exists.
	 */
	private ArrayList<Long> selectedIds = null;
	private boolean restored = false;
	private Cursor cursor = null;
	/**
	 * True while the row checkboxes and the select-all header are shown; only toggleSelectionMode
	 * sets it and exitSelectionMode clears it.
	 */
	private boolean selectionMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a static field so newView can pass it to getLayoutInflater.
		savedArgs = savedInstanceState;

		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main, null);

        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        
        selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checking select-all walks the loaded cursor from its first row, collects every
				// _id and rewinds it; unchecking empties the selection. Only loaded rows are
				// collected, but take_action clears the whole table while this box is checked;
				// notifyDataSetChanged rebinds so the row checkboxes follow selectedIds.
				if(selectAllBox.isChecked())
				{	
					selectAllBox.setChecked(true);
					cursor.moveToFirst();
					selectedIds.clear();
					for(int i = 0; i<cursorCount;i++){	
					    selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
					    cursor.moveToNext(); 
					}
					cursor.moveToFirst();
				}else{
					selectAllBox.setChecked(false);
					selectedIds.clear();
				}
				listAdapter.notifyDataSetChanged();
					
			}
		});

        selectedIds = new ArrayList<Long>();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedArgs = savedInstanceState;
		initList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			// For a CursorAdapter, info.id is the row's _id, so one call-log row is deleted; the
			// id is passed as a string, the same form onClick builds.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				CallLogDatabase.getInstance(getActivity()).deleteCallLogs("" + info.id);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void initList() {
		// The Handler belongs to the calling UI thread's looper; startLoader and the per-row
		// contact lookups post to it.
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		listAdapter = new CallHistoryAdapter(null);
		listView.setAdapter(listAdapter);
		registerForContextMenu(listView);
		
		startLoader();
	}
	
	private void startLoader() {
		// Posting defers initLoader until after onActivityCreated returns; listView and
		// listAdapter must already exist because onLoadFinished uses them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getLoaderManager().initLoader(0, null, CallHistoryFragment.this);
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				// A local, not the field: onLoadFinished hands the result to select-all and
				// toggleSelectionMode on the UI thread. On SQLException the previous cursor is
				// returned again.
				Cursor cursor = CallHistoryFragment.this.cursor;
				try {
					// The requested row count grows with currentPage: 50 on page 1, 100 on page 2,
					// 150 on page 3.
					cursor = CallLogDatabase.getInstance(getActivity()).getCallLogs(currentPage * pageSize);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					// getCount makes the query run here on the background thread rather than on
					// first access from the UI thread, and the loader's observer is registered on
					// CONTENT_URI for this cursor.
					cursor.getCount();
					registerContentObserver(cursor, CallLogDatabase.CONTENT_URI);
				}
				return cursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.cursor = cursor;
		if (cursor != null) {
			cursorCount = cursor.getCount();
		}
		listAdapter.swapCursor(cursor);
		// A changed count means more rows arrived, so the scroll position is restored and the next
		// load asks for more. With 73 rows in the table: the first load gets 50 and the page
		// becomes 2; the request for 100 returns 73 and the page becomes 3; the request for 150
		// returns 73 again, so loadComplete becomes true.
		if(cursorCount != lastCursorCount) {
			listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
			lastCursorCount = cursorCount;
			currentPage++;
			loadComplete = false;
		} else {
			loadComplete = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so that no row goes on reading a cursor the loader is about
		// to release.
		listAdapter.swapCursor(null);
	}

	private void dialNumber(String number) {
		// The hosting activity's parent must be a RootActivity; that activity places the call.
		RootActivity act = (RootActivity) getActivity().getParent();
		act.dialNumber(number);
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.take_action){
			// Joins the selected ids with commas, so [4, 9, 12] gives "4,9,12"; an empty selection
			// gives an empty string.
			String idString = "";
			for(int i=0; i<selectedIds.size(); i++){
				if (idString.length()==0) {
			        idString = "" + String.valueOf(selectedIds.get(i));
			    } else {
			        idString += "," + String.valueOf(selectedIds.get(i));
			    }
			}
			
			// With select-all checked, every row is deleted, including rows beyond the loaded
			// pages; otherwise only the listed ids are deleted.
			if(selectAllBox.isChecked()){
				CallLogDatabase.getInstance(getActivity()).deleteAllCallLogs();
			}else{
				CallLogDatabase.getInstance(getActivity()).deleteCallLogs(idString);
			}
			// The header is hidden and the box cleared here because exitSelectionMode does nothing
			// when selectionMode is already false.
			selectAllHeader.setVisibility(View.GONE);
			selectAllBox.setChecked(false);
			listAdapter.notifyDataSetChanged();
			exitSelectionMode();
		}	
	}

	public void toggleSelectionMode(){
		if(!selectionMode){
			// Selection mode is entered only when rows are loaded; before the first load the
			// cursor is still null. The activity's delete button shows ic_delete while selecting
			// and ic_menu_delete otherwise.
			if(cursor != null && cursor.getCount()!=0){
				selectionMode=true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllBox.setChecked(false);
				getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
				listAdapter.notifyDataSetChanged();
			}
		}else{
			exitSelectionMode();
		}
	}
	
	public void exitSelectionMode(){
		// A no-op outside selection mode, so onResume and the activity's page callbacks can call
		// it at any time.
		if(selectionMode){ 
			selectionMode=false;
			selectedIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row view references that newView keeps in the row's tag, plus the _id of the row last bound
	 * to it, which the checkbox listener reads back.
	 */
	static class CallHistoryViewHolder {
		LinearLayout itemLayout;
		CheckBox selectBox;
		boolean showDateHeader;
		LinearLayout headerLayout;
		TextView dateHeader;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView timeText;
		ImageView contactImage;
		TextView durationText;
		long callId;
	}

	private class CallHistoryAdapter extends CursorAdapter {

		/**
		 * Lookups are cached per number for the adapter's lifetime, null results included, because
		 * the cache is tested with containsKey rather than by value.
		 */
		private HashMap<String, String> nameCache = new HashMap<String, String>();
		private HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

		public CallHistoryAdapter(Cursor c) {
			super(CallHistoryFragment.this.getActivity(), c, false);
		}

		// A row shows a date header when its day differs from the previous row's
		public boolean needsDateHeader(Cursor cursor) {
			// Moving to position - 1 fails on row 0, which leaves prevDate empty, so the first row
			// always gets a header. Days are compared as "dd, MMM yyyy" strings, so calls at
			// different times on one day match. The cursor is moved back because bindView goes on
			// reading it at the original position.
			int position = cursor.getPosition();
			DateFormat df = new SimpleDateFormat("dd, MMM yyyy");
			String currDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			String prevDate = "";
			if (cursor.moveToPosition(position - 1)) {
				prevDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			cursor.moveToPosition(position);
			if (prevDate.equalsIgnoreCase("") || !currDate.equalsIgnoreCase(prevDate)) {
				return true;
			} else {
				return false;
			}
		}

		private void bindItem(final CallHistoryViewHolder holder, Cursor cursor) {

			// Captured here, on every bind, because onLoadFinished restores it after swapping
			// cursors.
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			firstVisibleTop = (v == null) ? 0 : v.getTop();

			// Leaving selection mode also unchecks the box, so a reused row view never shows an
			// old tick.
			if(selectionMode){
				holder.selectBox.setVisibility(View.VISIBLE);
			}else{
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}
			
			// Reaching the last loaded row fetches the next page
			if (cursor.getPosition() == cursorCount - 1 && !loadComplete) {
				CallHistoryFragment.this.getLoaderManager().restartLoader(0, null, CallHistoryFragment.this);
			}

			if (holder.showDateHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
				String pclDate = dateFormat.format(new Date(cursor.getLong(cursor
						.getColumnIndex("date"))));
				// The label becomes the today or yesterday string when the row's formatted day
				// equals that of now or of now minus one day; any other day keeps the date text.
				if (pclDate.equals(dateFormat.format(new Date()))){
					pclDate = CallHistoryFragment.this.getString(R.string.today);
				} else if(pclDate.equals(dateFormat.format(new Date(System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS))))){
					pclDate = CallHistoryFragment.this.getString(R.string.yesterday);
				}
				holder.dateHeader.setText(pclDate);
				
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			
			
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			final String duration = cursor.getString(cursor.getColumnIndex("duration")); 
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long callDate = cursor.getLong(cursor.getColumnIndex("date"));
			holder.callId = cursor.getLong(cursor.getColumnIndex("_id"));

			// The checkbox follows selectedIds rather than its own earlier state, because row
			// views are reused for other rows.
			if(selectedIds.contains(holder.callId)){
				holder.selectBox.setChecked(true);
			}else{
				holder.selectBox.setChecked(false);
			}
			
			

			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(callDate)));

			holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

			// The name and photo lookups are posted to the handler, so they run after this bind
			// returns. A missing or empty name shows the number as the name and the unknown string
			// in the number field.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final String s;
					if (!nameCache.containsKey(number)) {
						s = ContactLookup.getContactName(CallHistoryFragment.this.getActivity(), number);
						nameCache.put(number, s);
					} else {
						s = nameCache.get(number);
					}
					if (s == null || s.equals("")) {
						holder.nameText.setText(number);
						holder.numberText.setText(CallHistoryFragment.this.getString(R.string.unknown));
					} else {
						holder.nameText.setText(s);
						holder.numberText.setText(number);
					}
				}
			});

			handler.post(new Runnable() {
				@Override
				public void run() {
					final Bitmap contactImage;
					if (!photoCache.containsKey(number)) {
						contactImage = ContactLookup.getContactPhoto(CallHistoryFragment.this.getActivity(), number);
						photoCache.put(number, contactImage);
					} else {
						contactImage = photoCache.get(number);
					}
					if (contactImage == null) {
						holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
					} else {
						holder.contactImage.setImageBitmap(contactImage);
					}
				}
			});
			
			// duration must be a decimal integer string; Long.parseLong throws
			// NumberFormatException otherwise, null included.
			holder.durationText.setText(DurationFormatter.formatDuration(Long.parseLong(duration)).toString());
			
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the stored number is the text "unknown", whatever nameText shows is
					// dialled instead.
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
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
			
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The holder is read from the row view two levels above the checkbox, which
					// carries the tag set in newView. Unchecking a selected row also clears
					// select-all, so take_action then deletes only the listed ids.
					CallHistoryViewHolder holder = (CallHistoryViewHolder) ((View) buttonView.getParent().getParent()).getTag();
					if (selectedIds.contains(holder.callId) && !isChecked){
						selectedIds.remove(holder.callId);
						if(selectAllBox.isChecked()){
							selectAllBox.setChecked(false);
						}
					}
					else if(!selectedIds.contains(holder.callId) && isChecked ) {
						selectedIds.add(holder.callId);
					}
					
				}
			});

		}

		@Override
		public void bindView(View v, Context ctx, Cursor cursor) {
			if (cursor == null) {
				return;
			}
			CallHistoryViewHolder holder = (CallHistoryViewHolder) v.getTag();
			holder.showDateHeader = needsDateHeader(cursor);
			bindItem(holder, cursor);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			CallHistoryViewHolder holder = new CallHistoryViewHolder();
			// Uses the saved state stored by onCreateView or onActivityCreated.
			LayoutInflater mInflater = CallHistoryFragment.this.getLayoutInflater(savedArgs);
			View v = mInflater.inflate(R.layout.calllog_items, null);

			holder.selectBox = (CheckBox) v.findViewById(R.id.item_select);
			holder.itemLayout = (LinearLayout) v.findViewById(R.id.log_item);
			// bindView sets showDateHeader again on every bind, so this value only lasts until the
			// first bind.
			holder.showDateHeader = needsDateHeader(cursor);
			holder.dateHeader = (TextView) v.findViewById(R.id.header);
			holder.nameText = (TextView) v.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) v.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) v.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			holder.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec);
			holder.durationText = (TextView) v.findViewById(R.id.pcl_duration);
			v.setTag(holder);
			return v;
		}

		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Resuming always leaves selection mode, which hides the checkboxes and restores the
		// activity's delete icon.
		exitSelectionMode();
	}

}
