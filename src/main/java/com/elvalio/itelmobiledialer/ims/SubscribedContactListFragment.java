/*
 * Lists subscribed contacts read from CallLogDatabase through a loader. Each row shows the
 * contact's name, presence icon, status note with emoticons, photo and an unread-message badge.
 * onCreate starts loader 0, and onActivityCreated creates the adapter with no cursor and attaches
 * an AdapterScrollRefresher as the scroll listener. onLoadFinished and onLoaderReset swap the
 * loaded cursor into and out of the adapter. Tapping a row returns the contact's number to the
 * calling activity with RESULT_OK and finishes it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.util.AdapterScrollRefresher;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;

public class SubscribedContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ViewGroup rootView = null;
	/**
	 * Kept so newView can pass it to getLayoutInflater.
	 */
	private Bundle savedState = null;
	private ListView friendList = null;
	
	private CallLogDatabase database;
	
	private ContactCursorAdapter adapter;
	private AdapterScrollRefresher scrollListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.ims_friends_layout, null);
		
		friendList = (ListView)rootView.findViewById(R.id.friend_list);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		database = CallLogDatabase.getInstance(getActivity());
		// The adapter starts empty, and rows appear only once onLoadFinished swaps in the loaded
		// cursor.
		adapter = new ContactCursorAdapter(null);

		// bindView reads this listener's scroll state to decide whether to decode photos, so it
		// must wrap the same adapter the list uses.
		scrollListener = new AdapterScrollRefresher(adapter);
		
		friendList.setOnScrollListener(scrollListener);
		friendList.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		// Zero is the only loader id used, and this fragment supplies its callbacks.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity())
		{
			@Override
			public Cursor loadInBackground()
			{
				Cursor cursor = null;
				
				try {
					// A SQLException is only printed. The cursor stays null, null is delivered to
					// onLoadFinished, and the list stays empty.
					cursor = database.getSubscribedContacts();
				} catch(SQLException exception) {
					exception.printStackTrace();
				}
				if(cursor != null)
				{
					// touch the cursor so its rows are loaded on the loader thread
					cursor.getCount();
					registerContentObserver(cursor, CallLogDatabase.SUBSCRIBERS_CHANGED);
				}
				return cursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		// swapCursor returns the old cursor without closing it, leaving the loader responsible for
		// closing cursors.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private class ContactCursorAdapter extends CursorAdapter 
	{
		public ContactCursorAdapter(Cursor c) {
			// Passing false turns off auto-requery, so fresh data reaches the list only through
			// the loader.
			super(SubscribedContactListFragment.this.getActivity(), c, false);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			ContactRowHolder holder = (ContactRowHolder) v.getTag();
			
			// Columns are looked up by name, so the subscribed-contacts query must return _id,
			// number, name, presencestate, presencenote and subscriberimagehash.
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
			String presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
			String imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
			
			// A null or empty name falls back to showing the number.
			if(name == null || name.equals(""))
				holder.nameView.setText(number);
			else
				holder.nameView.setText(name);
			
			holder.statusView.setText(EmoticonList.toSpannable(context, presenceNote));
			
			// presencestate 1 shows online, 3 away and 2 busy. Any other value, such as 0, shows
			// offline.
			if(presenceState == 1)
				holder.presenceView.setBackgroundResource(android.R.drawable.presence_online);
			else if(presenceState == 3)
				holder.presenceView.setBackgroundResource(android.R.drawable.presence_away);
			else if(presenceState == 2)
				holder.presenceView.setBackgroundResource(android.R.drawable.presence_busy);
			else
				holder.presenceView.setBackgroundResource(android.R.drawable.presence_offline);
			
			// no photo loading while the list is flinging
			if(scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				Bitmap bitmap = null;
				
				// A non-null image hash means the photo comes from the ImageUploader media file
				// for this number, decoded at the photo view's size. Without a hash, the phonebook
				// photo for the contact's _id is used. A hash with no file on disk leaves the
				// placeholder.
				if(imageHash != null)
				{
					File file = ImageUploader.getMediaFile(SubscribedContactListFragment.this.getActivity(), number);
					
					if(file != null && file.exists())
					{
						bitmap = ImageUploader.decodeSampledBitmap(file.getAbsolutePath(), holder.photoView.getWidth(), holder.photoView.getHeight());
					}
				}
				else
					bitmap = ContactLookup.getContactPhoto(SubscribedContactListFragment.this.getActivity(), id);
				
				if(bitmap == null)
					holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				else
					holder.photoView.setImageBitmap(bitmap);
			}
			else
				holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
			
			
			// Runs one unread-count query per bound row, on the UI thread.
			int missedCount = CallLogDatabase.getInstance(SubscribedContactListFragment.this.getActivity()).getUnreadMessageCount(number);
			String missedCountStr = missedCount + "";
			
			// The badge is hidden at zero so a recycled row does not keep a previous contact's
			// count.
			if(missedCount > 0) {
				holder.badgeView.setVisibility(View.VISIBLE);
				holder.badgeView.setText(missedCountStr);
			} 
			else {
				holder.badgeView.setVisibility(View.GONE);
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The chosen number is returned under the extra key "number", and the host
					// activity closes.
					SubscribedContactListFragment.this.getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("number", number));
					SubscribedContactListFragment.this.getActivity().finish();
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = SubscribedContactListFragment.this.getLayoutInflater(savedState);
			// Inflated with a null parent; the tagged holder lets bindView reach the row's views
			// without findViewById.
			View v = inflater.inflate(R.layout.ims_contact_row, null);
			ContactRowHolder holder = new ContactRowHolder();
			
			holder.nameView = (TextView) v.findViewById(R.id.name);
			holder.presenceView = (ImageView) v.findViewById(R.id.state);
			holder.statusView = (TextView) v.findViewById(R.id.status);
			holder.badgeView = (TextView) v.findViewById(R.id.notification);
			holder.photoView = (ImageView) v.findViewById(R.id.contact_image);
			v.setTag(holder);
			return v;
		}
	};
	
	/**
	 * newView fills this holder once per row view and stores it in the view's tag, and bindView
	 * reads it back.
	 */
	static class ContactRowHolder
	{
		TextView nameView;
		ImageView presenceView;
		TextView statusView;
		TextView badgeView;
		ImageView photoView;
	}
}
