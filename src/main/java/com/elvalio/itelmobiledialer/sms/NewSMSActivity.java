/*
 * Lets the user build a list of SMS recipients and a message, then hands them to the dialer
 * screen. Numbers come from the typed field or from the contact picker. Each recipient gets a row
 * in numbersLayout, kept in step with recipientList by index. Sending gathers the numbers into
 * recipients and posts a local broadcast with the message text, then closes. A local receiver
 * updates the balance text and registration icon through the handler, and the emoticon grid
 * appends shortcuts to the message.
 */
package com.elvalio.itelmobiledialer.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends Activity {

    /**
     * Child rows sit at the same index as their Recipient in recipientList, and the remove button
     * relies on this to delete both together.
     */
    private LinearLayout numbersLayout;
    private String name;
    /**
     * Filled by ContactHelper.getContacts: index 0 holds the contact name and the rest are
     * numbers. It is saved and restored so a picker dialog rebuilt after recreation still has its
     * data.
     */
    private List<String> phoneList = new LinkedList<String>();
    /**
     * Replaced on send by an array sized to recipientList.
     */
    private String[] recipients;
    private EditText recipientField;
    private TextView messageField;
    private ImageButton emoticonButton = null;
    private boolean emoticonVisible = false;
    private GridView emoticonGrid = null;
        
    private ArrayList<Recipient> recipientList;
    private Handler handler;
    
    /**
     * Registered in onCreate and unregistered in onDestroy. A bundle with both keys only updates
     * the balance.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { 
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }
                else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };
	
	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setupEmoticonGrid()
	{
	    Display display = getWindowManager().getDefaultDisplay();  
	    int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        else
        {
            width = display.getWidth();
        }
        // Columns are the screen width over 50 dp in pixels. Example: width 1080 at density 3
        // gives 1080 / 150 = 7.2, so 7 columns.
        int columns = (int) (width / (50 * getResources().getDisplayMetrics().density));
	    emoticonGrid.setNumColumns(columns);
        
	    emoticonGrid.setAdapter(new EmoticonAdapter(EmoticonList.emoticons));
	}
	
	public class EmoticonAdapter extends BaseAdapter
	{
        private ArrayList<Emoticon> emoticons;

        @Override
        public Object getItem(int position)
        {
            return getEmoticon(position);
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

        public Emoticon getEmoticon(int position)
        {
            return emoticons.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The holder is stored as the row's tag so recycled rows skip the findViewById
            // lookups.
            ViewHolder holder = null;

            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);

                holder = new ViewHolder();

                holder.shortcutView = (TextView) convertView.findViewById(R.id.emo_shortcut);
                holder.iconView = (ImageView) convertView.findViewById(R.id.emo_icon);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Emoticon emoticon = getEmoticon(position);
            
            holder.iconView.setImageResource(emoticon.iconResId);
            holder.shortcutView.setText(emoticon.shortcut);
            
            // The listener is set on every bind because a recycled row may have shown a different
            // emoticon.
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    insertEmoticon(emoticon.index);
                }
            });
            
            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
	}
	
	private static class ViewHolder
	{
	    TextView shortcutView;
	    ImageView iconView;
	}
	
	public void insertEmoticon(int index)
	{
	    Emoticon emo = EmoticonList.emoticons.get(index);
	    // The shortcut is appended to the end of the existing text, not inserted at the cursor.
	    messageField.setTextKeepState(messageField.getText() + emo.shortcut);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        handler = new Handler();

        setContentView(R.layout.sms_new_sms_layout);
        recipientField = (EditText) findViewById(R.id.recipient_number);
        messageField = (EditText) findViewById(R.id.message_body);
        recipients = new String[3];
        
        Bundle extras = getIntent().getExtras();
        // A "to1" extra pre-fills the recipient field, but it is not added as a row until the user
        // adds or sends.
        if (extras != null && extras.containsKey("to1")) {
            String phoneNumber = extras.getString("to1");
            recipientField.setText(phoneNumber);
        }

        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
            name = savedInstanceState.getString("name");
        }
        
        recipientList = new ArrayList<NewSMSActivity.Recipient>();
        
        numbersLayout = (LinearLayout) findViewById(R.id.numbers);
               
        // Recipient rows are not restored after recreation, so the layout is cleared to match the
        // new empty recipientList.
        numbersLayout.removeAllViews();
        
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        showInfo(ITelMobileDialerGUI.balanceText);
        setRegistrationStatus(SIPProvider.registered);
        
        emoticonGrid = (GridView) findViewById(R.id.emo_pad);
        setupEmoticonGrid();
        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (emoticonVisible) {
                    emoticonVisible = false;
                    emoticonGrid.setVisibility(View.GONE);
                }
                else {
                    emoticonVisible = true;
                    emoticonGrid.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        BillingState.resume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Billing is paused while this screen is in front and resumed when the user leaves through
        // onUserLeaveHint.
        BillingState.pause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("name", name);
        savedInstanceState.putSerializable("phoneList", (Serializable) phoneList);
    }
    
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.add_contact:
            // An empty field opens the contact picker, and the view id serves as the request code.
            // onActivityResult later reuses that code as the dialog id.
            if (recipientField.getText().toString().equals("")) {
        	  ContactHelper.getInstance().startPicker(this,view.getId());
            }
            else {
                String num = recipientField.getText().toString();
                String displayname = ContactLookup.getContactName(getApplicationContext(), num);
                if (displayname == null) {
                    displayname = "";
                }
                addRecipientView(new Recipient(displayname, num));
            }
            break;
            
        case R.id.send_sms:
            String number = recipientField.getText().toString();
            // A number typed but not yet added is still sent to, with no display name and no row.
            if (!number.equals("")) {
                recipientList.add(new Recipient(number));
            }
            recipients = new String[recipientList.size()];

            for (int i=0; i<recipientList.size(); i++) {
                recipients[i] = recipientList.get(i).number;
            }
            // With no recipients the screen stays open and only a toast is shown.
            if (recipientList.size() == 0) {
                Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
            }
            else {
                launchComposer("sendsms");
                finish();
            }
            break;
        }
    }
    
    public void addRecipientView(Recipient recipient) {
        LinearLayout v = (LinearLayout) View.inflate(this, R.layout.sms_number_item, null);
        
        recipientList.add(recipient);
        
        TextView textView = (TextView) v.findViewById(R.id.number);
        // The number is shown when no contact name was found.
        if (recipient.displayName.equals("")) {
            textView.setText(recipient.number);
        } else {
            textView.setText(recipient.displayName);
        }
        recipientField.setText("");
        if (recipientList.size() > 0) numbersLayout.setVisibility(View.VISIBLE);
        Button removeButton = (Button) v.findViewById(R.id.remove_button);
        // The tag holds the Recipient object itself. Recipient does not override equals, so
        // indexOf matches by identity, and two rows with the same number stay distinct.
        removeButton.setTag(recipientList.get(recipientList.size() - 1));
        removeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                int idx = recipientList.indexOf(v.getTag());
                // Views were added in the same order as recipientList entries, so one index
                // removes both.
                numbersLayout.removeViewAt(idx);
                recipientList.remove(idx);
                if (recipientList.size() == 0) {
                    numbersLayout.setVisibility(View.GONE);
                    numbersLayout.removeAllViews();
                }
            }
        });
        numbersLayout.addView(v);
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 

        if (resultCode == RESULT_OK) { 
        	
        	phoneList = ContactHelper.getInstance().getContacts(this, data.getData());

        	int size = phoneList.size();
        	// Size below 2 means the contact had no number, and size 2 means exactly one number,
        	// at index 1. Any larger size lets the user choose from a dialog.
        	if (size < 2) {
        		Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
        	}
        	else if(size == 2)
        	{
        		String displayname = ContactLookup.getContactName(getApplicationContext(), phoneList.get(1));
                if (displayname == null) {
                    displayname = "";
                }
        		// Non-digits are removed: "+1 (234) 567-89" becomes "123456789".
        		addRecipientView(new Recipient(displayname, phoneList.get(1).replaceAll ("\\D","")));
        	}
        	else
        	{
        		// Managed dialogs are built once per id and cached. Removing the old one first
        		// makes onCreateDialog run again with the new contact's numbers.
        		removeDialog(requestCode);
        		showDialog(requestCode);
        	}
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;       
        // Index 0 of phoneList holds the contact name and is used as the title. Removing it from a
        // copy lines up the remaining numbers with the dialog's which index, and leaves phoneList
        // whole for a dialog rebuilt after recreation.
        final List<String> numbers = new ArrayList<String>(phoneList);
        String name = numbers.remove(0);
        dialog = new AlertDialog.Builder(this)
            .setTitle(name)
            .setIcon(R.drawable.icon)
            .setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The name is looked up with the number as listed, but the digit-only form is
                    // what gets stored.
                    String displayname = ContactLookup.getContactName(getApplicationContext(), numbers.get(which));
                    if (displayname == null) {
                        displayname = "";
                    }
                    addRecipientView(new Recipient(displayname, numbers.get(which).replaceAll ("\\D","")));
                }
            })
            .create();
        return dialog;
    }
    
    private void launchComposer(String requestKey)
    {
        // The requestKey extra carries an empty value, and "to1" holds the full array of recipient
        // numbers.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(requestKey, "");
        intent.putExtra("to1", recipients);
        intent.putExtra("compose", messageField.getText().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
    
    public void showInfo(final String text) {
        // Posting through the handler, created on the main thread in onCreate, lets broadcast
        // callbacks update views safely.
        handler.post(new Runnable() {

            @Override
            public void run() {
                ((TextView)NewSMSActivity.this.findViewById(R.id.info)).setText(text);
            }
        });
    }

    public void setRegistrationStatus(boolean registered) {
        final int statusResource = registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ((ImageView)NewSMSActivity.this.findViewById(R.id.registration_status)).setBackgroundResource(statusResource);
            }
        });
    }
    
    public void onCancel(View aView)
    {
        switch(aView.getId())
        {
            // Only the cancel button is handled, and it behaves like the back key.
            case R.id.cancel_button:
                onBackPressed();
                break;
        }
    }

    /**
     * A recipient built from a number alone gets an empty display name, which makes its row show
     * the number.
     */
    static class Recipient {
        public String displayName;
        public String number;

        public Recipient(String number) {
            displayName = "";
            this.number = number;
        }

        public Recipient(String displayName, String number) {
            this.displayName = displayName;
            this.number = number;
        }
    }
}
