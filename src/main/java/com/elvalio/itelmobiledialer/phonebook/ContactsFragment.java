/*
 * Shows the device's phone contacts as a searchable list with letter headers, a touchable letter
 * side index and presence badges. Loader 0 queries contacts that have a phone number, filtered by
 * the search text, and its cursor feeds both the adapter and the side index. Loader 1 reads
 * presence rows into a map that the adapter checks as it binds each row. Typing restarts loader 0
 * through filterContacts, and a pre-draw listener rebuilds the side index once each time the
 * static needsRefresh flag is set. Row clicks pass the contact's name and id to the host activity
 * and to the parent fragment, which must implement the listener interfaces.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.PresenceEntry;
import com.elvalio.itelmobiledialer.dialer.InviteOptionsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AdapterScrollRefresher;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private View rootView = null;
	private ListView listView = null;
	/**
	 * Static, so every instance shares these; scrollToSection reads only sideIndexTouchY, in side
	 * index coordinates.
	 */
	private static float sideIndexTouchX, sideIndexTouchY, rowTouchX, rowTouchY;
	private TextView sectionLabel = null;
	private CustomLinearLayout sideIndex = null;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver viewTreeObserver = null;
	private EditText searchText = null;
	private ImageButton addContactButton = null;
	private GestureDetector sideIndexGestures;
	private OnContactSelectedListener contactSelectedListener;
	private OnContactClickedListener contactClickedListener;
	/**
	 * Static and public, so setting it from anywhere makes the next pre-draw pass of any instance
	 * rebuild the side index.
	 */
	public static boolean needsRefresh = true;
	ContactsAdapter contactsAdapter;

	/**
	 * Set in onCreateView, which runs before onActivityCreated builds the adapter whose
	 * constructor reads it.
	 */
	private static Context appContext;
	/**
	 * Static, so the no-op check in updateListVisibility compares against the last state set by
	 * any instance.
	 */
	private static boolean listShown;
	View emptyView = null;

	private String[] projection;
	String searchQuery;
	private AdapterScrollRefresher scrollListener;
	private Handler handler = null;
	private Bundle savedState;
	/**
	 * Each entry is read by scrollToSection as [0] the section label and [1] the list position
	 * where it starts.
	 */
	private ArrayList<Object[]> sectionIndex = null;

	/**
	 * Saved and restored under the key "fisrtLoad".
	 */
	private boolean firstLoad = true;
	// Add for pesence
	private HashMap<Long, PresenceEntry> presenceMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		appContext = inflater.getContext().getApplicationContext();

		rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for restoring the checked row in onLoadFinished and for the inflater in newView.
		savedState  = savedInstanceState;
		// Starts with no cursor; loader 0 swaps its cursor in when it finishes.
		contactsAdapter = new ContactsAdapter(null);
		setListAdapter(contactsAdapter);
		needsRefresh = true;
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		if(savedInstanceState != null){
			// This key has to match, spelling included, the one written in onSaveInstanceState(Bundle).
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}
		// Runs before initViews, so searchText may still be null when onCreateLoader is called for
		// id 0, which is why that method checks it.
		getLoaderManager().initLoader(0, null, this);
		// Must exist before loader 1 delivers, because onLoadFinished and onLoaderReset use it
		// directly.
		presenceMap = new HashMap<Long, PresenceEntry>();
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		needsRefresh = true;
		mainWindow.requestFocus();
		sectionLabel.setVisibility(View.INVISIBLE);

		hideKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		sectionLabel.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}

	public void initViews() {
		// Created on the thread running onActivityCreated; scrollToSection posts the label text
		// through it.
		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);

		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());

		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// ACTION_INSERT on the contacts URI opens the system editor for a new contact.
				Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				ContactsFragment.this.startActivity(i);
			}
		});

		sectionLabel = (TextView) rootView.findViewById(R.id.scroll_text);
		sectionLabel.setVisibility(View.INVISIBLE);

		viewTreeObserver = mainWindow.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				// This runs before every draw, so the flag makes the rebuild happen once per
				// request. It is set again by onResume(), onActivityCreated(Bundle) and each contact load.
				if (needsRefresh) {
					needsRefresh = false;
					Log.d("Tvance", "On Pre draw drawSideIndex " + needsRefresh);
					Cursor c;
					// Applies the same empty-versus-search choice as loader 0, but queries
					// synchronously on the drawing thread through ContactLookup.
					if (searchText.getText().toString().equals("")) {
						Log.d("Tvance", "empty search text");
						c = ContactLookup.queryAllContacts(appContext);
					} else {
						Log.d("Tvance", "nonempty search text");
						c = ContactLookup.searchContacts(appContext, searchText.getText().toString());
					}

					if (c != null) {
						sideIndex.populateSideIndex(sideIndex.buildIndexFromCursor(c, "display_name"));
						c.close();
						sectionLabel.setVisibility(View.INVISIBLE);
						sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
					}
				}
				// Returning true lets the current draw go ahead.
				return true;
			}
		});

		listView = (ListView) rootView.findViewById(android.R.id.list);

		// bindRow reads this listener's scroll state to skip photo decoding while the list is
		// flinging.
		scrollListener = new AdapterScrollRefresher(contactsAdapter);
		listView.setOnScrollListener(scrollListener);

		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
		sideIndexGestures = new GestureDetector(appContext, new SideIndexGestureListener());

		sideIndex.setOnTouchListener(new View.OnTouchListener() {

			// Highlights on down and move, scrolls on every event, resets on up, then hands the
			// event to the gesture detector; its onDown returns true, so the rest of the gesture
			// keeps arriving.
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexTouchX = event.getX();
				sideIndexTouchY = event.getY();

				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
				}
				scrollToSection();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					sectionLabel.setVisibility(View.INVISIBLE);
					sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
				}

				return sideIndexGestures.onTouchEvent(event);
			}
		});

		@SuppressWarnings("unused")
		GestureDetector rowGestures = new GestureDetector(appContext, new RowGestureListener());
	}

	/**
	 * Blank text becomes null so that "" and null count as the same query, and the loader restarts
	 * only when the query really changes. Example: "ab" to "a" restarts, and a second empty edit
	 * after clearing returns early. Always returns true.
	 */
	public boolean filterContacts(String string) {
		if (TextUtils.isEmpty(string)) {
			string = null;
		}

		if (searchQuery == null && string == null) {
			return true;
		}

		if (searchQuery != null && searchQuery.equals(string)) {
			return true;
		}

		searchQuery = string;
		getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 0 is the contacts list; any other id loads presence.
		if (id == 0) {
			projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts.PHOTO_ID };

			if (searchText != null) {
				// The loader uses the field's current text, so searchQuery is overwritten here
				// rather than trusted from filterContacts.
				searchQuery = searchText.getText().toString();
			}

			Uri uri;
			// A non-empty query goes through CONTENT_FILTER_URI, letting the contacts provider
			// match names against the encoded text.
			if (searchQuery != null && !searchQuery.equals(""))

				uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			else
				uri = ContactsContract.Contacts.CONTENT_URI;

			// Excludes rows with a null or empty name or without a phone number, and sorts by name
			// with localized collation; isSectionStart and bindRow rely on adjacent rows sharing
			// first letters and on names being non-empty.
			return new android.support.v4.content.CursorLoader(getActivity(), uri, projection, "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null,
					ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

		} else {

			return new AsyncCursorLoader(getActivity()) {

				@Override
				public Cursor loadCursor() {
					Cursor cursor = null;
					// A SQLException leaves the cursor null, and null is returned to the loader.
					try {
						cursor = CallLogDatabase.getInstance(ContactsFragment.this.getActivity()).queryPresence();

					} catch (SQLException e) {
						e.printStackTrace();
					}

					if (cursor != null) {
						// Asking for the count makes the cursor run its query here instead of on
						// first use.
						cursor.getCount();
						registerContentObserver(cursor, CallLogDatabase.PRESENCE_URI);
					}
					return cursor;
				}
			};
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 0) {
			contactsAdapter.swapCursor(data);

			// Only in the two-pane layout with a details fragment: if nothing is checked yet, the
			// row saved in onSaveInstanceState is checked again.
			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null && data.isBeforeFirst()) {
				if (firstLoad) {
					firstLoad = false;
				}
				if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null) {
					listView.setItemChecked(savedState.getInt("selectedItem"), true);
				}
			}
			// The pre-draw listener rebuilds the side index again after this load.
			needsRefresh = true;
			if (data != null) {
				// Keeps the built index for scrollToSection as well as showing it.
				sectionIndex = sideIndex.buildIndexFromCursor(data, "display_name");
				sideIndex.populateSideIndex(sectionIndex);
				sectionLabel.setVisibility(View.GONE);
			}
		} else {
			// update presence list: the map is replaced by the delivered rows, so a subscriber
			// that is gone loses its badge.
			synchronized (presenceMap) {
				presenceMap.clear();
			}
			if (data != null && data.moveToFirst()) {
				do {
					PresenceEntry entry = new PresenceEntry();
					entry.id = (data.getInt(data.getColumnIndex("_id")));
					entry.number = (data.getString(data.getColumnIndex("number")));
					entry.presenceState = (data.getInt(data.getColumnIndex("presencestate")));
					entry.presenceNote = (data.getString(data.getColumnIndex("presencenote")));

					synchronized (presenceMap) {
						// The int id is widened so the key is a Long; findPresence looks up with a
						// long contact id, and an Integer key would never equal it.
						presenceMap.put((long) entry.id, entry);
					}
				} while (data.moveToNext());
			}
			// Rebinds visible rows so their badges follow the new map.
			contactsAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		if (loader.getId() == 0) {
			// Drops the adapter's reference before the loader releases the cursor.
			contactsAdapter.swapCursor(null);

		} else {
			presenceMap.clear();
		}

	}

	/**
	 * Only onTextChanged acts; each edit passes the whole field text to filterContacts.
	 */
	private class SearchTextWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			filterContacts(searchText.getText().toString());
		}
	}

	/**
	 * Cached child views of one row, stored as the row's tag in newView so bindView skips
	 * findViewById; showHeader is recomputed on each bind.
	 */
	static class ViewHolder {
		TextView name;
		ImageView photo;
		ImageView callFree;
		Button inviteButton;
		TextView header;
		LinearLayout contentLayout;
		LinearLayout headLayout;
		boolean showHeader;
	}

	private class ContactsAdapter extends android.support.v4.widget.CursorAdapter {
		private HashMap<Long, Bitmap> photoCache;

		public ContactsAdapter(Cursor c) {
			super(appContext, c, false);
			photoCache = new HashMap<Long, Bitmap>();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Moves the cursor back one row to read the previous name, then restores the position. The
		 * first row always starts a section, because moveToPosition(-1) fails and prevString stays
		 * "". Example: "Adam", "Alice", "Bob" gives true, false, true. A name starting with a
		 * non-letter starts a section only when it is the first row. Upper-casing uses
		 * Locale.ENGLISH.
		 */
		public boolean isSectionStart(Cursor cursor) {

			int position = cursor.getPosition();
			int column = cursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME);

			String currString = cursor.getString(column);
			String prevString = "";

			if (cursor.moveToPosition(position - 1)) {
				prevString = cursor.getString(column);
			}

			// reset the cursor to the position originally passed to the
			// function
			cursor.moveToPosition(position);

			// A new section starts at the first row, or where a letter differs
			// from the previous row's first letter
			if (prevString.equalsIgnoreCase("")) {
				return true;
			} else {
				// checking the start of the string
				boolean startsSection = false;
				if (Character.isLetter(currString.toUpperCase(Locale.ENGLISH).charAt(0))
						&& !currString.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(prevString.toUpperCase(Locale.ENGLISH).substring(0, 1))) {
					startsSection = true;
				}

				return startsSection;
			}
		}

		/**
		 * Listeners are created anew on each bind because rows are recycled and each listener
		 * captures this row's name, id and position.
		 */
		private void bindRow(final ViewHolder holder, final Cursor cursor) {
			final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			if (holder.showHeader) {
				holder.headLayout.setVisibility(View.VISIBLE);
				if (Character.isLetter(displayName.charAt(0))) {
					// The header letter uses the default locale, unlike isSectionStart; names
					// beginning with a non-letter get "#".
					holder.header.setText(displayName.substring(0, 1).toUpperCase());
				} else {
					holder.header.setText("#");
				}
			} else {
				holder.headLayout.setVisibility(View.GONE);
			}

			holder.name.setText(displayName);

			final String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				// Decodes the photo synchronously on every bind that is not during a fling, and
				// shows the placeholder when there is no photo id or no bitmap.
				Bitmap bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
				if (photoId != null && bitmap != null) {
					holder.photo.setImageBitmap(bitmap);
				} else {
					holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
				}

			} else {
				holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
				holder.callFree.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			PresenceEntry presenceEntry = findPresence(contactId);
			// The badge appears only when a presence row exists for this contact id and
			// SIPProvider.registered is set; otherwise the invite button shows instead.
			if ((presenceEntry != null) && SIPProvider.registered) {
				holder.callFree.setImageResource(R.drawable.ic_phonebook_inaani);
				holder.inviteButton.setVisibility(View.GONE);
			} else {
				holder.inviteButton.setVisibility(View.VISIBLE);
				holder.callFree.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			holder.inviteButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(ContactsFragment.this.getActivity(), InviteOptionsActivity.class);
					ContactsFragment.this.startActivity(intent);
				}
			});

			// Captured now because the click happens later, when the cursor may be on another row.
			final int position = cursor.getPosition();
			holder.contentLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Bundle detailsBundle = new Bundle();
					detailsBundle.putString("name", displayName);
					detailsBundle.putLong("_id", contactId);
					listView.setItemChecked(position, true);

					contactSelectedListener.onContactSelected(detailsBundle);
					// The parent fragment is told 1 as its new state after the activity has
					// received the contact.
					contactClickedListener.onContactClicked(1);
					Log.d("Tvance", "Selected row position " + listView.getCheckedItemPosition());
				}
			});

		}

		@Override
		public void bindView(final View view, Context context, Cursor cursor) {

			if (cursor == null) {
				return;
			}
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Recomputed here because a recycled view can land at a row with a different section
			// boundary.
			holder.showHeader = isSectionStart(cursor);
			bindRow(holder, cursor);
			// The touch listener will track the touch location
			view.setOnTouchListener(new View.OnTouchListener() {

				// Returns false so the row's own click handling still gets the event.
				public boolean onTouch(View v, MotionEvent event) {
					rowTouchX = event.getX();
					rowTouchY = event.getY();

					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup group) {
			LayoutInflater inflater = ContactsFragment.this.getLayoutInflater(savedState);
			View view = inflater.inflate(R.layout.phonebook_contact_row, null);
			// From Honeycomb on, rows use the activated-state background, so the row checked in
			// single-choice mode stays highlighted.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			} else {
				view.setBackgroundResource(R.drawable.phonebook_list_background);
			}

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.tvName);
			holder.callFree = (ImageView) view.findViewById(R.id.callfree);
			holder.inviteButton = (Button) view.findViewById(R.id.invite);
			holder.photo = (ImageView) view.findViewById(R.id.contact_image);
			holder.header = (TextView) view.findViewById(R.id.header);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
			holder.headLayout = (LinearLayout) view.findViewById(R.id.head);
			holder.showHeader = isSectionStart(cursor);

			view.setTag(holder);
			return view;
		}

	}

	/**
	 * Maps the touch Y to an even slice of the side index height. Example: a height of 520 with 26
	 * sections gives 20 per slice, so Y 105 gives 5.25, which truncates to section 5. Results past
	 * the end clamp to the last section and negative ones to 0. Visibility is set at once, but the
	 * label text is set later through the handler.
	 */
	public void scrollToSection() {

		if (sectionIndex != null && sectionIndex.size() > 0) {

			int itemposition = (int) (sideIndexTouchY / (sideIndex.getHeight() / (double) sectionIndex.size()));

			if (itemposition >= sectionIndex.size()) {
				itemposition = sectionIndex.size() - 1;
				Log.d("itemPosition converted", itemposition + "");
			}
			if (itemposition < 0) {
				itemposition = 0;
				Log.d("itemPosition converted", itemposition + "");
			}

			Log.d("Index Item Position", itemposition + "");

			final Object[] section = sectionIndex.get(itemposition);
			final String sectionName = (String) section[0];
			sectionLabel.setVisibility(View.VISIBLE);

			handler.post(new Runnable() {

				public void run() {
					sectionLabel.setText(sectionName);
				}
			});

			// The start position is parsed from the entry's text form, and negative values are
			// clamped to the top.
			int position = Integer.parseInt(section[1].toString());
			getListView().setSelection(position < 0 ? 0 : position);
		}
	}

	/**
	 * onScroll reports the previous position minus the current one, so subtracting it moves the
	 * stored touch with the finger; scrolling to a section happens only while both coordinates are
	 * non-negative.
	 */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			sideIndexTouchX = (sideIndexTouchX - distanceX);
			sideIndexTouchY = (sideIndexTouchY - distanceY);

			if (sideIndexTouchX >= 0 && sideIndexTouchY >= 0) {
				scrollToSection();
			}
			if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
				sectionLabel.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Tracks row touch coordinates the same way as SideIndexGestureListener.
	 */
	class RowGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			rowTouchX = (rowTouchX - distanceX);
			rowTouchY = (rowTouchY - distanceY);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			contactSelectedListener = (OnContactSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing when the state is unchanged; otherwise it cross-fades the empty view and the
	 * list, fading only when animate is true.
	 */
	public void updateListVisibility(boolean shown, boolean animate) {
		if (listShown == shown) {
			return;
		}
		listShown = shown;
		if (shown) {
			if (animate) {
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				emptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setListShown(boolean shown) {
		updateListVisibility(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		updateListVisibility(shown, false);
	}

	/**
	 * Uses the search field's window token, so it relies on initViews having run.
	 */
	private void hideKeyboard() { // This method to hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Single choice mode only when a details fragment is present, so the selected contact
		// stays checked.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
		try {
			// getParentFragment() has to implement OnContactClickedListener, or this throws.
			contactClickedListener = (OnContactClickedListener) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The checked position is saved only in the two-pane layout, which is the only case where
		// onLoadFinished reads it back.
		super.onSaveInstanceState(outState);

		outState.putBoolean("fisrtLoad", firstLoad);
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			outState.putInt("selectedItem", listView.getCheckedItemPosition());
		}
	}

	/**
	 * Unchecks whichever row is currently checked.
	 */
	public void clearSelection() {
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}

	// Functions to get presence state
	private PresenceEntry findPresence(long contactId) {
		return presenceMap.get(contactId);
	}

}
