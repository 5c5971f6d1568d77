/*
 * Shows the emoticons from EmoticonList.emoticons in a grid and reports taps to the host activity.
 * onAttach casts the activity to OnEmoClickListener. onCreateView inflates the layout and calls
 * updateColumnCount, which picks a column count from the screen width and installs an EmoAdapter.
 * Each cell's click handler passes the emoticon's own index field to the listener, not its grid
 * position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class EmoPadFragment extends Fragment
{
	private OnEmoClickListener listener;
	private GridView emoGrid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emo_pad, container, false);
		emoGrid = (GridView) view.findViewById(R.id.emo_pad_grid);
		// emoGrid must be assigned first, because updateColumnCount calls setNumColumns and
		// setAdapter on it.
		updateColumnCount();
		return view;
	}
	
	public interface OnEmoClickListener
	{
		/**
		 * index is the emoticon's position in EmoticonList.emoticons.
		 */
		public void onEmoClick(int index);
	}
	
	
	public class EmoAdapter extends BaseAdapter
	{
		private ArrayList<Emoticon> items;

		@Override
		public Object getItem(int position) {
			return getEmoticon(position);
		}

		public EmoAdapter(ArrayList<Emoticon> items)
		{
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}
		
		public Emoticon getEmoticon(int index)
		{
			return this.items.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmoViewHolder holder;
			
			if(convertView == null)
			{
				// Inflation goes through getActivity(), so the fragment must be attached when the
				// grid binds cells.
				convertView = EmoPadFragment.this.getActivity().getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				holder = new EmoViewHolder();
				holder.shortcutView = (TextView) convertView.findViewById(R.id.emo_shortcut);
				holder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);
				// The holder is stored in the tag so a recycled cell can skip findViewById on
				// later binds.
				convertView.setTag(holder);
			}
			else
				holder = (EmoViewHolder) convertView.getTag();
			
			final Emoticon emoticon = getEmoticon(position);
			
			holder.iconView.setImageResource(emoticon.iconResId);
			holder.shortcutView.setText(emoticon.shortcut);
			// A fresh listener is set on every bind. A recycled cell then reports the emoticon it
			// now shows, not the one it was created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Sends emoticon.index rather than position, so the host gets the index the
					// interface documents even if the list order differs.
					listener.onEmoClick(emoticon.index);
				}
			});
			return convertView;
		}
	}
	
	@SuppressLint("NewApi")
	private void updateColumnCount()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		int displayWidth = 0;
		
		// getSize(Point) is used from API 13 onward, and older releases fall back to getWidth().
		// The NewApi lint warning is suppressed on the method for this reason.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point point = new Point();
			display.getSize(point);
			 displayWidth = point.x;
		}
		else
			displayWidth = display.getWidth();
		
		// one column per 50dp of screen width
		int numColumns = (int) (displayWidth / (getResources().getDisplayMetrics().density * 50.0F));
		
		// The cast truncates. For example, 1080 px at density 3.0 gives 1080 / 150 = 7.2, so 7
		// columns. A screen narrower than 50dp gives 0.
		emoGrid.setNumColumns(numColumns);
		
		emoGrid.setAdapter(new EmoAdapter(EmoticonList.emoticons));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// onAttach runs before onCreateView, so listener is set before any cell can be
			// clicked. A host that does not implement the interface fails here with a clearer
			// message.
			listener = (OnEmoClickListener) activity; 
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnEmoClickListener");
		}
	}
	
	private static class EmoViewHolder
	{
		public TextView shortcutView;
		public ImageView iconView;
	}
}
