/*
 * Shows the call log from CallLogDatabase in a list that grows page by page, with a header for
 * each day, contact names and photos, and a checkbox edit mode for deleting. The loader runs the
 * query through AsyncCursorLoader and onLoadFinished swaps the cursor in. Binding the last loaded
 * row restarts the loader for a larger page; rowCount, lastRowCount, page and noMoreRows decide
 * when that stops. selectedIds holds the _ids ticked in edit mode and is shared by the select-all
 * box, the row checkboxes and the delete button. Tapping a row dials through the hosting
 * activity's parent.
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

/**
 * Call log list loaded PAGE_SIZE rows at a time, with an edit mode for deleting selected entries
 * or all of them.
 */
public class VoipCallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {
	private ListView listView = null;
	CallLogAdapter adapter;
	private Handler handler = null;
	/**
	 * Written by populateHolder on every bind and read in onLoadFinished to scroll back to the
	 * same place after a reload.
	 */
	private int savedFirstVisible = 0;
	/**
	 * Multiplied by PAGE_SIZE to get the row limit of the next load; starts at 1 and grows only
	 * when a load returns a different row count than the one before.
	 */
	private int page = 1;
	private final int PAGE_SIZE = 50;
	/**
	 * rowCount is the latest cursor's count and lastRowCount the count when page last grew; equal
	 * counts mean the last load found nothing new.
	 */
	private int rowCount = 0, lastRowCount = 0;
	private int savedScrollOffset = 0;
	/**
	 * Stops populateHolder from restarting the loader once a reload brought no new rows.
	 */
	private boolean noMoreRows = false;
	/**
	 * Created in onCreateView; the select-all listener and onClick both rely on it existing.
	 */
	private ArrayList<Long> selectedIds = null;
	private boolean initialized = false;
	/**
	 * Latest loader cursor, also read by the select-all box and toggleEditMode; null until the
	 * first load finishes.
	 */
	private Cursor cursor = null;
	private boolean inEditMode = false;
	private ViewGroup rootView = null;
	/**
	 * Static, so every instance of the fragment shares it.
	 */
	private static Bundle savedState = null;

	private CheckBox selectAllBox;
	private LinearLayout selectAllHeader;

	/**
	 * Per-row view references plus the row's _id, which the checkbox listener reads through the
	 * view tag.
	 */
	static class ViewHolder {
		LinearLayout logItem;
		/**
		 * Recomputed by bindView before every populateHolder call.
		 */
		boolean showHeader;
		LinearLayout headerSpec;
		TextView headerText, durationText;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView timeText;
		CheckBox selectBox;
		ImageView contactImage;
		/**
		 * Written on every bind, so a reused row's holder always carries the _id of the row it
		 * shows now.
		 */
		long id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// kept for inflating the list rows later
		savedState = savedInstanceState;
		rootView = (ViewGroup) inflater.inflate(
				R.layout.calllog_main, null);

		((Button) rootView.findViewById(R.id.take_action))
				.setOnClickListener(this);

		selectAllHeader = (LinearLayout) rootView
				.findViewById(R.id.select_all_header);

		selectAllBox = (CheckBox) rootView
				.findViewById(R.id.edit_option_select_all);

		selectAllBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The click has already toggled the box, so isChecked gives the new state.
				if (selectAllBox.isChecked() == true) {
					selectAllBox.setChecked(true);
					// Needs a loaded cursor, since this field is null until onLoadFinished runs.
					cursor.moveToFirst();
					selectedIds.clear();
					
					// Selects only the rowCount rows loaded so far, but a checked box makes
					// onClick delete every call log.
					for (int i = 0; i < rowCount; i++) {
						selectedIds.add(cursor.getLong(cursor
								.getColumnIndex("_id")));
						cursor.moveToNext();
					}

					// Rewinding is enough here because the adapter moves the cursor to each
					// position itself when it binds.
					cursor.moveToFirst();

				} else {
					selectAllBox.setChecked(false);
					selectedIds.clear();
				}
				// Rebinds the visible rows so that their checkboxes follow selectedIds.
				adapter.notifyDataSetChanged();

			}
		});

		selectedIds = new ArrayList<Long>();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		// setUpList needs rootView, so it runs here, after onCreateView.
		setUpList();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = this.getActivity().getMenuInflater();
		// The menu opens for a long press on any row, since registerForContextMenu is called on
		// the whole list.
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			// For a CursorAdapter the row id is the cursor's _id, so info.id names the database
			// row.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Nothing is refreshed here; the list changes only when the loader delivers a new
			// cursor.
			if (info != null)
				CallLogDatabase.getInstance(this.getActivity()).deleteCallLogs(""+info.id);
			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setUpList() {
		// Created on the UI thread, so everything posted to it runs there too.
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		// Starts with no cursor; onLoadFinished swaps one in.
		adapter = new CallLogAdapter(null);
		listView.setAdapter(adapter);
		// Without this, onCreateContextMenu is never called for the list.
		registerForContextMenu(listView);
		this.initLoader();
	}

	private void initLoader() {
		// Starting the loader is posted to the handler so it runs on a later pass of the message
		// loop.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getLoaderManager().initLoader(0, null,
						VoipCallLogFragment.this);
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Cursor loadCursor() {
				// Asks for the first page*PAGE_SIZE rows each time (page 1 gives 50, page 2 gives
				// 100), so every load replaces the whole list rather than appending to it. A local:
				// onLoadFinished sets the field and rowCount on the UI thread.
				Cursor cursor = VoipCallLogFragment.this.cursor;
				try {
					cursor = CallLogDatabase.getInstance(getActivity())
							.getCallLogs(page * PAGE_SIZE);
				} catch (SQLException se) {
					// When the query throws, the local still holds the previous cursor, which is
					// returned again so the list keeps its rows.
					se.printStackTrace();
				}
				if (cursor != null) {
					// Fills the cursor's window here, off the UI thread.
					cursor.getCount();
					registerContentObserver(cursor, CallLogDatabase.CALL_LOG_URI);

				}
				return cursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {
		this.cursor = cursor;
		if (cursor != null) {
			// A null cursor leaves rowCount unchanged, so the test below sees no change and sets
			// noMoreRows.
			rowCount = cursor.getCount();
		}
		adapter.swapCursor(cursor);
		// a grown result means more rows may follow; restore the scroll position
		if (rowCount != lastRowCount) {
			listView.setSelectionFromTop(savedFirstVisible, savedScrollOffset);
			lastRowCount = rowCount;
			// E.g. with 120 rows: page 1 loads 50 and page becomes 2, then 100 and page becomes 3,
			// then 120 and page becomes 4; the next load still gives 120, so noMoreRows is set. An
			// empty table sets noMoreRows on the first load.
			page++;
			noMoreRows = false;
		} else {
			noMoreRows = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so that nothing reads it after the loader releases it.
		adapter.swapCursor(null);
	}

	private void dialNumber(String number) {
		((RootActivity) getActivity().getParent())
				.dialNumber(number);
	}

	private class CallLogAdapter extends CursorAdapter {

		/**
		 * Keyed by number and never cleared, so names and photos stay as first looked up for as
		 * long as the adapter lives.
		 */
		private HashMap<String, String> labelCache = new HashMap<String, String>();
		private HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

		public CallLogAdapter(Cursor cursor) {
			// The false turns off the adapter's own requery; new data arrives only through
			// swapCursor in the loader callbacks.
			super(VoipCallLogFragment.this.getActivity(), cursor, false);
		}

		public boolean needsDateHeader(final Cursor cursor) {
			int curPos = cursor.getPosition();
			// Two rows share a header when their dates format to the same day, month and year.
			DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
			// format(Object) takes the Long as milliseconds since the epoch.
			String dateString = format.format(cursor.getLong(cursor
					.getColumnIndex("date")));
			String prevDateString = "";
			// The first row has no previous row, so moveToPosition(-1) fails, prevDateString stays
			// empty and a header is shown.
			if (cursor.moveToPosition(curPos - 1)) {
				prevDateString = format.format(cursor.getLong(cursor
						.getColumnIndex("date")));
			}
			// Moves back to the current row, because the caller goes on to read this row's
			// columns.
			cursor.moveToPosition(curPos);
			return prevDateString.equalsIgnoreCase("")
					|| !dateString.equalsIgnoreCase(prevDateString);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		private void populateHolder(final ViewHolder holder,
				final Cursor cursor) {
			// Records the scroll position on every bind so onLoadFinished can put the list back
			// there after a reload.
			savedFirstVisible = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			savedScrollOffset = (v == null) ? 0 : v.getTop();
			// Visibility is set on every bind, so notifyDataSetChanged is what shows or hides the
			// checkboxes when edit mode changes.
			if (inEditMode) {
				holder.selectBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}
			// last loaded row shown: load the next page
			if (cursor.getPosition() == rowCount - 1 && !noMoreRows) {
				// Asks for page*PAGE_SIZE rows with the page that onLoadFinished already raised.
				getLoaderManager().restartLoader(0, null,
						VoipCallLogFragment.this);
			}
			if (holder.showHeader == true) {
				holder.headerSpec.setVisibility(View.VISIBLE);
				// Same pattern as needsDateHeader, so the grouping and the header text agree on
				// what one day is.
				DateFormat format = new SimpleDateFormat("dd, MMM yyyy");
				String dateString = format.format(new Date(cursor
						.getLong(cursor.getColumnIndex("date"))));
				// The current day shows the today string and the day before shows yesterday; other
				// days keep the formatted date.
				if (dateString.equals(format.format(new Date()))) {
					dateString = VoipCallLogFragment.this.getString(R.string.today);
				} else if (dateString.equals(format.format(new Date(System
						.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)))) {
					dateString = VoipCallLogFragment.this.getString(R.string.yesterday);
				}
				holder.headerText.setText(dateString);
			} else {
				holder.headerSpec.setVisibility(View.GONE);
			}
			final String number = cursor.getString(cursor
					.getColumnIndex("number"));
			// Read as text and parsed with Long.parseLong below.
			String duration = cursor.getString(cursor
					.getColumnIndex("duration"));
			int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			long callStartTime = cursor.getLong(cursor
					.getColumnIndex("date"));
			holder.id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			// holder.id is set before this, so a checkbox listener fired by setChecked reads the
			// current row's id.
			if (selectedIds.contains(holder.id)) {
				holder.selectBox.setChecked(true);
			} else {
				holder.selectBox.setChecked(false);
			}
			// Time of day in the device locale's short style; the day itself appears only in the
			// header.
			String localisedTime = DateFormat.getTimeInstance(DateFormat.SHORT)
					.format(new Date(callStartTime));
			holder.timeText.setText(localisedTime);
			// Type 1 is incoming, 0 outgoing and 2 missed; other values leave the icon background
			// unchanged.
			if (type == 1) {
				holder.typeIcon
						.setBackgroundResource(android.R.drawable.sym_call_incoming);
			} else if (type == 0) {
				holder.typeIcon
						.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			} else if (type == 2) {
				holder.typeIcon
						.setBackgroundResource(android.R.drawable.sym_call_missed);
			}
			// Lookups run later on the handler's thread, after this bind returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					String label = "";
					// containsKey is used rather than a null check so that numbers with no contact
					// name are cached too and not looked up again.
					if (!labelCache.containsKey(number)) {
						label = ContactLookup.getContactName(
								VoipCallLogFragment.this.getActivity(), number);
						labelCache.put(number, label);
					} else {
						label = labelCache.get(number);
					}
					// A null or empty contact name shows the number in the name field and the
					// unknown string in the number field.
					if (label == null || label.equals("")) {
						holder.nameText.setText(number);
						holder.numberText.setText(VoipCallLogFragment.this.getString(R.string.unknown));
					} else {
						holder.nameText.setText(label);
						holder.numberText.setText(number);
					}
				}
			});

			// Posted after the name lookup on the same handler, so it runs after it.
			handler.post(new Runnable() {

				@Override
				public void run() {
					Bitmap photo = null;

					// A null photo is also cached, so numbers without a picture are looked up only
					// once.
					if (!photoCache.containsKey(number)) {
						photo = ContactLookup.getContactPhoto(
								VoipCallLogFragment.this.getActivity(), number);
						photoCache.put(number, photo);
					} else {

						photo = photoCache.get(number);
					}
					if (photo == null) {
						holder.contactImage
								.setImageResource(R.drawable.pic_phonebook_no_image);

					} else {
						holder.contactImage.setImageBitmap(photo);
					}

				}
			});
			// The duration column must hold a decimal integer, or Long.parseLong throws.
			holder.durationText.setText(DurationFormatter.formatDuration(
					Long.parseLong(duration)).toString());

			// Set again on every bind, so it captures this row's number.
			holder.logItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// For the stored number "unknown", dials the text currently shown in the name
					// field.
					if (number.equalsIgnoreCase("unknown")) {
						dialNumber(holder.nameText.getText().toString());
					} else {
						dialNumber(number);
					}
				}
			});
			// Returning false leaves the long press unconsumed.
			holder.logItem.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {

					return false;
				}
			});
			holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Assumes the checkbox sits two levels below the view that carries the
							// ViewHolder tag.
							View vg = ((View) buttonView
									.getParent().getParent());
							ViewHolder v = (ViewHolder) vg.getTag();
							// Acts only on a real change of membership, so a bind that sets the
							// box to match selectedIds leaves the list as it is.
							if (selectedIds.contains(v.id) && isChecked == false)
							{
								// v.id is a long, so it is boxed to Long and removed by value, not
								// by index.
								selectedIds.remove(v.id);
								// Clearing select-all after any single uncheck matters because
								// onClick deletes every call log while that box is checked.
								if (selectAllBox.isChecked() == true) {
									selectAllBox.setChecked(false);
								}
							} else if (!selectedIds.contains(v.id)
									&& isChecked == true) {
								// Ticking rows never sets the select-all box, even when every row
								// ends up ticked.
								selectedIds.add(v.id);
							}
						}//onCheckedChanged
			});//@OnCheckedChangeListener
		}

		@Override
		public void bindView(View view,
				final Context context, Cursor cursor) {
			if (cursor == null) {
				return;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			// A reused view may now show another row, so whether it needs a header is worked out
			// again on every bind.
			holder.showHeader = needsDateHeader(cursor);

			populateHolder(holder, cursor);

		}

		@Override
		public View newView(final Context context, Cursor cursor,
				final ViewGroup parent) {

			ViewHolder holder = new ViewHolder();

			// getLayoutInflater takes the Bundle stored in onCreateView and onActivityCreated.
			LayoutInflater inflater = VoipCallLogFragment.this
					.getLayoutInflater(savedState);
			View view = inflater.inflate(R.layout.calllog_items, null);

			holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.logItem = (LinearLayout) view.findViewById(R.id.log_item);
			// Worked out again in bindView, which CursorAdapter calls after newView, before this
			// value is used.
			holder.showHeader = needsDateHeader( cursor);
			holder.headerText = (TextView) view.findViewById(R.id.header);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view
					.findViewById(R.id.contact_image);
			holder.headerSpec = (LinearLayout) view
					.findViewById(R.id.header_spec);
			holder.durationText = (TextView) view
					.findViewById(R.id.pcl_duration);
			// bindView reads the holder back from this tag, and the checkbox listener reads it
			// from its grandparent view's tag.
			view.setTag(holder);

			return view;
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.take_action) {
			String ids = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				// Builds a comma-separated list, e.g. ids 3, 7 and 9 give "3,7,9"; with nothing
				// selected it stays empty.
				if (ids.length() == 0) {
					ids = "" + String.valueOf(selectedIds.get(i));
				} else {
					ids = ids + "," + String.valueOf(selectedIds.get(i));
				}
			}
			if (selectAllBox.isChecked() == true) {
				CallLogDatabase.getInstance(this.getActivity()).deleteAllCallLogs();
			} else {
				// With no rows ticked, ids stays empty and is passed as it is.
				CallLogDatabase.getInstance(this.getActivity()).deleteCallLogs(ids);
			}
			selectAllHeader.setVisibility(View.GONE);
			selectAllBox.setChecked(false);
			adapter.notifyDataSetChanged();
			// Also clears selectedIds and hides the checkboxes; the rows themselves change only
			// when the loader delivers a new cursor.
			exitEditMode();
		}
	}

	public void toggleEditMode() {
		if (inEditMode == false) {
			// Edit mode is entered only when the loaded list has rows.
			if (cursor != null && cursor.getCount() != 0) {
				inEditMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllBox.setChecked(false);
				// delete_call_log is looked up in the activity's layout, so the activity must
				// contain it; its icon is ic_delete while editing and goes back to ic_menu_delete
				// on exit.
				this.getActivity()
						.findViewById(R.id.delete_call_log)
						.setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else {
			exitEditMode();
		}

	}

	public void exitEditMode() {
		// Does nothing when not in edit mode, so it may be called repeatedly, including from
		// onClick and onResume.
		if (inEditMode==true) {
			inEditMode = false;
			// Clearing here means a later select-all or row tick starts from an empty selection.
			selectedIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			this.getActivity()
					.findViewById(R.id.delete_call_log)
					.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		exitEditMode();

	}

}
