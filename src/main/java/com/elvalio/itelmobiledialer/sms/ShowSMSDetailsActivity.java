/*
 * Shows one SMS conversation for the number passed in the launching intent, and lets the user send
 * messages, delete one message or the whole thread, and insert emoticons. onCreate wires the
 * views, stores the normalized number in the static currentNumber and starts loader 0. The loader
 * queries dbHelper.querySms with that number and records totalCount, and onLoadFinished swaps the
 * cursor into SmsCursorAdapter and picks a scroll position. bindView records the scroll position
 * on every bind and restarts the loader while scrolledToEnd is false, so loads repeat until one
 * returns the same count as the previous load. Sending is not done here: onClick hands the text to
 * a local broadcast.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityMonitor;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.Date;

public class ShowSMSDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private TextView contactName;
	private ImageView contactImage;
	private TextView contactNumber;
	private Button deleteThreadButton;
	private SmsCursorAdapter adapter;
	private Handler handler;

	/**
	 * Message count of the latest query, set inside loadCursor and read in onLoadFinished to pick
	 * the scroll target.
	 */
	private int totalCount = 0;
	/**
	 * Scroll position and pixel offset of the top row, captured in bindView and restored right
	 * after each cursor swap.
	 */
	private int firstVisiblePosition = 0;
	private int firstVisibleOffset = 0;
	/**
	 * Rows to jump to after a load when the thread has more than this many messages and no
	 * new-message flag is set.
	 */
	private final int pageSize = 20;
	/**
	 * Count from the previous load that changed the count, compared against totalCount to tell
	 * whether a load changed anything.
	 */
	private int lastCount = 0;
	private ListView listView = null;
	/**
	 * Set once a load returns the same count as before. While it is false, binding cursor row 0
	 * restarts the loader.
	 */
	private boolean scrolledToEnd = false;

	private ImageButton emoticonButton = null;
	/**
	 * Mirrors the pad's visibility. The emoticon button, onBackPressed and onClick update it
	 * together with the view.
	 */
	private boolean emoticonPadVisible = false;
	private GridView emoticonPad = null;

	private EditText messageInput = null;

	/**
	 * Kept in a field because the posted Runnable reads it when it runs, not when it is posted.
	 */
	private int scrollTarget = 0;

	private static class EmoticonViewHolder
	{
		TextView shortcutText;
		ImageView emoticonIcon;
	}

	/**
	 * Row views cached by newView as the view's tag and read back by bindView, so each bind skips
	 * findViewById.
	 */
	static class SmsRowHolder {
		LinearLayout messageContainer;
		TextView messageText;
		TextView timeText;
		ImageView statusIcon;
	}

	/**
	 * Feeds the emoticon grid. Tapping a cell calls insertEmoticon with emoticon.index, which
	 * indexes EmoticonList.emoticons, not the list held by this adapter.
	 */
	public class EmoticonAdapter extends BaseAdapter
	{
		private ArrayList<Emoticon> emoticons;

		@Override
		public Object getItem(int i)
		{
			return getEmoticon(i);
		}

		public EmoticonAdapter(ArrayList<Emoticon> list)
		{
			emoticons = list;
		}

		@Override
		public int getCount()
		{
			return emoticons.size();
		}

		public Emoticon getEmoticon(int i)
		{
			return emoticons.get(i);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			View layout = view;
			EmoticonViewHolder holder;

			if(layout == null)
			{
				LayoutInflater layoutInflater = getLayoutInflater();
				layout = layoutInflater.inflate(R.layout.emoticons_layout, null);

				holder = new EmoticonViewHolder();
				holder.shortcutText = (TextView) layout.findViewById(R.id.emo_shortcut);
				holder.emoticonIcon = (ImageView) layout.findViewById(R.id.emo_icon);

				layout.setTag(holder);
			}
			else
			{
				holder = (EmoticonViewHolder) layout.getTag();
			}

			final Emoticon emoticon = getEmoticon(i);
			holder.emoticonIcon.setImageResource(emoticon.iconResId);
			holder.shortcutText.setText(emoticon.shortcut);

			// The listener is set again on each bind, so a recycled cell inserts the emoticon it
			// now shows.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					insertEmoticon(emoticon.index);
				}
			});

			return layout;
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}
	}

	private class SmsCursorAdapter extends CursorAdapter {

		public SmsCursorAdapter(Cursor cursor) {
			// The third argument is CursorAdapter's autoRequery flag.
			super(ShowSMSDetailsActivity.this, cursor, true);
		}

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        SmsRowHolder holder = (SmsRowHolder) view.getTag();
	        
	    	
	    	// Captured on every bind so onLoadFinished can return the list to the same spot after
	    	// the next swap. The offset is 0 when the list has no children.
	    	firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			firstVisibleOffset = (v == null) ? 0 : v.getTop();


	    	String content = cursor.getString(cursor.getColumnIndex("content"));
	    	Long time = cursor.getLong(cursor.getColumnIndex("date"));
	    	Short status = cursor.getShort(cursor.getColumnIndex("type"));
	    	
            holder.messageText.setText(EmoticonList.toSpannable(context, content));
	        holder.timeText.setText(new Date(time).toLocaleString());
            // Any type value other than 1 or 2, including 0, shows the success icon.
            if (status == 1) { // failed
		          holder.statusIcon.setImageResource(R.drawable.ims_sending_failed);
		        } else if (status == 2) { //pending
		          holder.statusIcon.setImageResource(R.drawable.ims_sending_pending);
		        } else {
		          holder.statusIcon.setImageResource(R.drawable.ims_sending_success);        
		        }

        	// Binding cursor row 0 after a load that changed the count triggers another load. Once
        	// a load returns an unchanged count, scrolledToEnd stops the chain.
        	if (cursor.getPosition() == 0)
				if (!scrolledToEnd) {
					getSupportLoaderManager().restartLoader(0, null, ShowSMSDetailsActivity.this);
				}

	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        View sms = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);

	        SmsRowHolder holder = new SmsRowHolder();
            holder.messageContainer = (LinearLayout) sms.findViewById(R.id.sms_content);
	        holder.messageText = (TextView) sms.findViewById(R.id.content_text);
	        holder.timeText = (TextView) sms.findViewById(R.id.pcl_time);
	        holder.statusIcon = (ImageView) sms.findViewById(R.id.pcl_type);

	        // Returning false leaves the long press unconsumed.
	        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
	        
	        sms.setTag(holder);
	        return sms;
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    switch (item.getItemId()) {

	    case R.id.delete_item:
	    	// CursorAdapter's item id is the cursor's _id column, so info.id is the message row
	    	// id, passed to deleteMessage as a string.
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	            if (info != null) {
	            	Toast.makeText(this, "item " + info.id, Toast.LENGTH_SHORT).show();
					CallLogDatabase.getInstance(this).deleteMessage(""+info.id);
	            }
	            return true;
	    default:
	            return super.onContextItemSelected(item);
	    }

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_show_details_layout);

		handler = new Handler();
		// Must be set before the extras are read, because normalizeNumber is called on it.
		dbHelper = CallLogDatabase.getInstance(ShowSMSDetailsActivity.this);

		this.contactName = (TextView) findViewById(R.id.contact_name);
		this.contactImage = (ImageView) findViewById(R.id.contact_image);
		this.contactNumber = (TextView) findViewById(R.id.contact_number);
		this.deleteThreadButton = (Button) findViewById(R.id.delete_sms_thread);

		messageInput = (EditText) findViewById(R.id.sms_message_text);
		// Returning false lets the editor's default action handling continue after the pad is
		// hidden.
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int codeId, KeyEvent event)
			{
				onEditorDone();
				findViewById(R.id.emo_pad).setVisibility(View.GONE);
				return false;
			}
		});

		emoticonPad = (GridView) findViewById(R.id.emo_pad);
		setupEmoticonPad();

		emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(emoticonPadVisible)
				{
					emoticonPadVisible = false;
					emoticonPad.setVisibility(View.GONE);
				}
				else
				{
					emoticonPadVisible = true;
					emoticonPad.setVisibility(View.VISIBLE);
				}
			}
		});

        // The raw number drives the contact lookups and the displayed text, while the normalized
        // form goes into currentNumber for queries and deletes. Without extras, currentNumber
        // keeps whatever value the static field already held.
        Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    	currentNumber = extras.getString("number");
	    	currentNumber = dbHelper.normalizeNumber(currentNumber);
	        contactName.setText(ContactLookup.getContactName(ShowSMSDetailsActivity.this, extras.getString("number")));
	        contactImage.setImageURI(ContactLookup.getContactPhotoUri(ShowSMSDetailsActivity.this, extras.getString("number")));
	        contactNumber.setText(extras.getString("number"));
	    }

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		listView = (ListView) findViewById(R.id.sms_list);
		// Starts empty. The loader supplies the cursor through onLoadFinished.
		adapter = new SmsCursorAdapter(null);
        listView.setAdapter(adapter);
        
        this.registerForContextMenu(listView);

		// Loader id 0 is the same id that bindView restarts.
		getSupportLoaderManager().initLoader(0, null, this);
		
	    deleteThreadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Removes every message stored under the normalized number, then closes the
                // screen.
                CallLogDatabase.getInstance(ShowSMSDetailsActivity.this.getApplicationContext()).deleteThread(currentNumber);
                finish();
            }
        });
	    
	    // Reads the static balance text and registration state once at creation. Both setters post
	    // to the handler.
	    showInfoText(ITelMobileDialerGUI.balanceText);
	    setRegistrationStatus(SIPProvider.registered);
		
	}

	/**
	 * Read and then cleared by each onLoadFinished. When it is true, that load scrolls to the last
	 * row instead of row 20.
	 */
	public static boolean newMessageFlag = false;
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        return new AsyncCursorLoader(this) {
            @Override
            public Cursor loadCursor() {
	            Cursor cursor = null;
	            // On SQLException the trace is printed and null is returned, leaving totalCount at
	            // its previous value.
	            try {
                    cursor = dbHelper.querySms(currentNumber);

		        } catch (SQLException e) {
                    e.printStackTrace();
		        }
	            if (cursor != null) {
        	        totalCount = cursor.getCount();
        	        registerContentObserver(cursor, CallLogDatabase.SMS_CONTENT);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it.
        adapter.swapCursor(cursor);
        listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
        
        Log.d("New Message",""+newMessageFlag);
        
        // Example: with 45 messages and the flag false, the target is 20; with the flag true it is
        // 45; with 12 messages it is 12 either way.
        if (totalCount > pageSize && newMessageFlag == false)
        	scrollTarget = pageSize;
        else
        	scrollTarget = totalCount;
        
        newMessageFlag = false;
    	
        
        Log.d("Position",""+scrollTarget);
        
        if (totalCount != lastCount)
        {
    		// Posted so that setSelection runs after the list has laid out the new cursor's rows.
    		listView.post(new Runnable() {
    		    @Override
    		    public void run() {
    		    	Log.d("Going to position", scrollTarget+"");
    		    	listView.setSelection(scrollTarget);
    		    	listView.clearFocus();
    		    }
    		});

        	// A null cursor counts as 0, so a later non-empty load registers as a change.
        	lastCount = cursor == null ? 0 : cursor.getCount();
        	scrolledToEnd = false;
        }
        else
        	scrolledToEnd = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> l) {
        adapter.swapCursor(null);
    }

	/**
	 * Appends the shortcut to the end of the text, whatever the caret position. setTextKeepState
	 * preserves the selection state across the reset.
	 */
	public void insertEmoticon(int index)
	{
		Emoticon e = EmoticonList.emoticons.get(index);
		messageInput.setTextKeepState(messageInput.getText() + e.shortcut);
	}

	/**
	 * Posting to the handler created in onCreate makes this callable from any thread. It must not
	 * be called before onCreate has set the handler.
	 */
	public void showInfoText(String message) {
		final CharSequence text = message;
	    handler.post(new Runnable()
	    {
	        public void run()
	        {
		        ((TextView) findViewById(R.id.info)).setText(text);
	        }
	    });
	}

	public void setRegistrationStatus(boolean status) {
		final int regDrawable = status ? R.drawable.active : R.drawable.inactive;
	    handler.post(new Runnable()
	    {
	        public void run()
	        {
		        ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(regDrawable);
	        }
	    });
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Pairs with activityResume in onResume to report when the screen leaves and returns.
		ActivityMonitor.activityPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityMonitor.activityResume();
	}


	private void onEditorDone()
	{
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void setupEmoticonPad()
	{
		// Fits as many 50dp columns as the screen width allows. Example: 1080 px at density 3
		// gives 1080 / 150 = 7.2, truncated to 7 columns.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth;

		// Display.getSize exists from API 13. Older devices fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		    Point size = new Point();
		    display.getSize(size);
		    screenWidth = size.x;
		}
		else
		{
		    screenWidth = display.getWidth();  // deprecated
		}

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float dpDesiredCellWidth = 50;
		int columnCount = (int)(screenWidth / (displayMetrics.density * dpDesiredCellWidth));

		emoticonPad.setNumColumns(columnCount);
		emoticonPad.setAdapter(new EmoticonAdapter(EmoticonList.gridEmoticons));
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        intent.getExtras();
	    }
	};


	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open pad, and the next one leaves the activity.
		if (emoticonPad.getVisibility() == View.VISIBLE)
		{
			emoticonPadVisible = false;
			emoticonPad.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Package-private, set in onCreate and used by the loader's query.
	 */
	CallLogDatabase dbHelper;

	/**
	 * Hides the pad, then broadcasts the typed text addressed to the number shown on screen, which
	 * is the raw, unnormalized one. The input is cleared right after the broadcast is sent.
	 */
	public void onClick(View v) {
		emoticonPadVisible = false;
		emoticonPad.setVisibility(View.GONE);

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("sendsms", "");
		intent.putExtra("to1", new String[] { contactNumber.getText().toString() });
		intent.putExtra("compose", messageInput.getText().toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		messageInput.setText("");
		
	}

	/**
	 * Static, so every instance shares it, and it outlives the activity that set it.
	 */
	public static String currentNumber = "";

}
