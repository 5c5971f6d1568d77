package com.elvalio.itelmobiledialer.phonebook;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.ImageUploader;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.AdapterScrollRefresher;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;

public class ImsFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private AdapterScrollRefresher scrollRefresher;
	private ImsFriendsAdapter adapter;
	private CallLogDatabase callLogDatabase; 
	private ViewGroup rootView = null;
	private Bundle savedState = null;
	private EditText searchText = null;
	private ListView listView = null;
	String filterText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = (ViewGroup)inflater.inflate(R.layout.ims_friends_layout, null);
		listView = (ListView)rootView.findViewById(R.id.friend_list);
		return rootView;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		callLogDatabase = CallLogDatabase.getInstance(getActivity());
		adapter = new ImsFriendsAdapter(null);
		scrollRefresher = new AdapterScrollRefresher(adapter);
		listView.setOnScrollListener(scrollRefresher);
		listView.setAdapter(adapter);
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher());
	}
	
    public boolean applySearchFilter(String filter) 
    {
        if (TextUtils.isEmpty(filter))
        {
            filter = null;
        }

        if (filterText == null && filter == null)
            return true;

        if (filterText != null && filterText.equals(filter))
            return true;

        filterText = filter;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		getLoaderManager().initLoader(0, null, this);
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
	        	Cursor cursor = null;
				try 
				{
					cursor = callLogDatabase.searchContacts(searchText.getText().toString());
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}
				if(cursor != null)
				{
					cursor.getCount();
					registerContentObserver(cursor, CallLogDatabase.CONTENT_URI);
				}
				return cursor;  
	        }
	    };
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		adapter.changeCursor(null);
	}
	
	private class ImsFriendsAdapter extends CursorAdapter
	{
		public ImsFriendsAdapter(Cursor c)
		{
			super(getActivity(), c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			ImsFriendRowHolder rowHolder = (ImsFriendRowHolder)view.getTag();
			
			int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String friendName = cursor.getString(cursor.getColumnIndex("name"));
			int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
			String presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
			String imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
			
			if(friendName!=null && !friendName.equals(""))
				rowHolder.nameView.setText(friendName);
			else
				rowHolder.nameView.setText(number);
			
			rowHolder.statusView.setText(EmoticonList.toSpannable(context, presenceNote));
			
			// 1 = online, 3 = away, 2 = busy, anything else = offline
			if (presenceState == 1)
				rowHolder.stateView.setBackgroundResource(android.R.drawable.presence_online);
			else if (presenceState == 3)
				rowHolder.stateView.setBackgroundResource(android.R.drawable.presence_away);
			else if (presenceState == 2)
				rowHolder.stateView.setBackgroundResource(android.R.drawable.presence_busy);
			else
				rowHolder.stateView.setBackgroundResource(android.R.drawable.presence_offline);
			
			if(scrollRefresher.getScrollState()!=AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{	
				Bitmap bitmap = null;
				if(imageHash != null)
				{
					File mediaFile = ImageUploader.getMediaFile(getActivity(), number);
					if(mediaFile != null && mediaFile.exists()){
						bitmap = ImageUploader.decodeSampledBitmap(mediaFile.getAbsolutePath(), rowHolder.contactImage.getWidth(), rowHolder.contactImage.getHeight());
					}
				}
				else
				{
					bitmap = ContactLookup.getContactPhoto(getActivity(), contactId);
				}
				if(bitmap == null)
				{
					rowHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				}
				else
				{
					rowHolder.contactImage.setImageBitmap(bitmap);
				}
			}
			else
			{
				rowHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
				
			
			int count = CallLogDatabase.getInstance(getActivity()).getUnreadMessageCount(number);
			String text = count + "";
			if (count>0)
			{
				rowHolder.notificationView.setVisibility(View.VISIBLE);
				rowHolder.notificationView.setText(text);
			}
			else
			{
				rowHolder.notificationView.setVisibility(View.GONE);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("number", number);
					startActivity(intent);
					
					CallLogDatabase.getInstance(getActivity()).markMessagesAsRead(number);
					
					((PhoneBookContainerActivity)getActivity()).refreshContacts();
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater li = onGetLayoutInflater(savedState);			
			View rowview = li.inflate(R.layout.ims_contact_row, null);
			ImsFriendRowHolder rowHolder = new ImsFriendRowHolder();
			rowHolder.nameView = (TextView)rowview.findViewById(R.id.name);
			rowHolder.stateView = (ImageView)rowview.findViewById(R.id.state);
			rowHolder.statusView = (TextView)rowview.findViewById(R.id.status);
			rowHolder.notificationView = (TextView)rowview.findViewById(R.id.notification);
			rowHolder.contactImage = (ImageView)rowview.findViewById(R.id.contact_image);			
			rowview.setTag(rowHolder);
			
			return rowview;
		}
		
	}
	
	static class ImsFriendRowHolder {
		TextView nameView;
        ImageView stateView;
        TextView statusView;
        TextView notificationView;
        ImageView contactImage;
	}
	
	private class SearchTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) 
		{
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{
			applySearchFilter(searchText.getText().toString());
		}
		
	}
}
