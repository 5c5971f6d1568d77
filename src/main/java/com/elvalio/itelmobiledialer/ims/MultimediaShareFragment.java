/*
 * Shows four share options as image buttons in a grid and reports the tapped option's position to
 * the host activity through OnOptionClickedListener. onAttach casts the activity to the listener.
 * The adapter builds each grid item from the icons array and wires its button to that listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class MultimediaShareFragment extends Fragment {
	private OnOptionClickedListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_share, container, false);
		GridView gridView = (GridView)view.findViewById(R.id.multimedia_share_grid_view);
		gridView.setAdapter(new MultimediaShareAdapter(getActivity()));
		
		return view;
	}
	
	public interface OnOptionClickedListener
	{
		public void onOptionClicked(int position);
	}
	
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// The cast is done on the host activity, so the activity must implement
			// OnOptionClickedListener.
			listener = (OnOptionClickedListener) activity; 
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(getParentFragment().toString() + " must implement OnOptionClickedListener");
		}
	}
	
	private class MultimediaShareAdapter extends BaseAdapter
	{
		private Context context;
		
		/**
		 * The order of this array fixes the meaning of positions 0 to 3 that onOptionClicked
		 * receives. Reordering it changes what the host's listener sees.
		 */
		public Integer[] icons = new Integer[]{R.drawable.device_access_camera, R.drawable.device_access_video,
				R.drawable.ic_content_picture, R.drawable.collections_collection};

		public MultimediaShareAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			return icons[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so a new item view is inflated on every call. This is cheap
			// only because the grid has four items.
			View view = LayoutInflater.from(context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
			ImageButton imageButton = (ImageButton)view.findViewById(R.id.sharing_icon);
			imageButton.setImageResource(icons[position]);
			imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// The final position is captured, so each button reports its own slot.
					listener.onOptionClicked(position);
				}
			});
			
			return view;
		}
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
}
