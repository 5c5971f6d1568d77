package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AdapterScrollRefresher;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.HashMap;

public class FavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private FavoriteCursorAdapter adapter = null;
	private  AdapterScrollRefresher scrollRefresher;
	private ViewGroup rootView = null;
	private ListView listView = null;
	private OnContactSelectedListener selectedListener;
	private OnContactClickedListener clickedListener;
	private static Context appContext; 
	private Bundle savedState = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		appContext = inflater.getContext().getApplicationContext();
		rootView = (ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite, container, false);
		listView = (ListView)rootView.findViewById(R.id.favorite);
		adapter = new FavoriteCursorAdapter(null);
		scrollRefresher=new AdapterScrollRefresher(adapter);
		listView.setOnScrollListener(scrollRefresher);
		listView.setAdapter(adapter);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		Log.d("ShowFavoriteFragment","In method onCreate");
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(0, null, this);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);			
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onStart(){
		super.onStart();
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
			listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
		}
		try{
			clickedListener= (OnContactClickedListener)getParentFragment();
		}catch(ClassCastException e){
			throw new ClassCastException(getParentFragment().toString()+
					" must implement OnContactClickedListener");
		}		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("ShowFavoriteFragment","In method onResume");
	}
	
    @Override
    public void onPause() {
        super.onPause();
        Log.d("ShowFavoriteFragment","In method onPause");
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity()) {
		@Override
		public Object loadInBackground() {
			return loadCursor();
		}

        @Override
        public Cursor loadCursor() {
        	Cursor cursor = null;
			try {
				cursor = ContactLookup.getContactsCursor(getActivity());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(cursor != null){
				cursor.getCount();
				registerContentObserver(cursor, CallLogDatabase.CONTENT_URI);
			}
			return cursor;  
        }};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.changeCursor(cursor);
		// In the two-pane layout, restore the previously selected row
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
			if(cursor.isBeforeFirst()){
				if(listView.getCheckedItemPosition() == ListView.INVALID_POSITION && savedState != null){
					listView.setItemChecked(savedState.getInt("selectedItem"), true);
				}
				Log.d("Jdoe","Favourite fragment "+listView.getCheckedItemPosition());
			}			
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	private class FavoriteCursorAdapter extends CursorAdapter{

		private HashMap<String, Bitmap> bitmapCache = null;

		public FavoriteCursorAdapter(Cursor c) {
			super(getActivity(), c, true);
			bitmapCache = new HashMap<String,Bitmap>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FavoriteRowHolder rowHolder = (FavoriteRowHolder)view.getTag();
			final String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
			String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			rowHolder.nameView.setText(displayName);
			boolean isAaniFriend =
					com.elvalio.itelmobiledialer.signalling.SIPProvider.registered 
						&& CallLogDatabase.getInstance(appContext).isAaniUser(lookupKey);
			if (isAaniFriend)
			{
				rowHolder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);				
			}
			else
			{
				rowHolder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
			}
			
			Bitmap bm = null;
			if(!bitmapCache.containsKey(lookupKey)){
				bm = ContactLookup.getContactPhoto(getActivity(), (int) id);
				bitmapCache.put(lookupKey, bm);
			}else{
				bm = bitmapCache.get(lookupKey);
			}
			
			if (scrollRefresher.getScrollState()!=AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
			{
				if(bm == null)
				{
					rowHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
				}else
				{
					rowHolder.contactImage.setImageBitmap(bm);
				}
			}
			else
			{
				rowHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			

			final int position = cursor.getPosition();
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("name", displayName);
					args.putLong("_id", id);
					listView.setItemChecked(position, true);
					selectedListener.onContactSelected(args);
					clickedListener.onContactClicked(2);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = onGetLayoutInflater(savedState);
			View rowview = li.inflate(R.layout.phonebook_contact_row, null);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				rowview.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			else
				rowview.setBackgroundResource(R.drawable.phonebook_list_background);
			FavoriteRowHolder rowHolder = new FavoriteRowHolder();
			rowHolder.nameView = (TextView)rowview.findViewById(R.id.tvName);
			rowHolder.callFreeIcon = (ImageView)rowview.findViewById(R.id.callfree);
			rowHolder.contactImage = (ImageView)rowview.findViewById(R.id.contact_image);
			rowview.findViewById(R.id.header).setVisibility(View.GONE);
			rowview.setTag(rowHolder);
			return rowview;
		}
	}
	
	static class FavoriteRowHolder 
	{
		TextView nameView;
		ImageView callFreeIcon;
		ImageView contactImage;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			selectedListener = (OnContactSelectedListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+
					" must implement OnContactSelectedListener");
		}	
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null){
			outState.putInt("selectedItem", listView.getCheckedItemPosition());
		}
	}
	
	public void clearSelection(){
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}

}
