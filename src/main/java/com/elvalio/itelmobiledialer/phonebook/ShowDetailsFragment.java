/*
 * Shows one phone contact on a scrollable details screen: its name, its photo as a parallax
 * header, a favourite star and a list of its numbers with call, video, SMS and IMS actions. The
 * contact comes from the fragment arguments, from the "dataKey" bundle in saved state, or later
 * from showContact. Its name and "_id" are passed to ContactLookup to fetch the numbers, the
 * favourite state and the photo. Each call, video, SMS and IMS action goes through
 * sendDialerIntent, which broadcasts a local intent whose extra key names the action and whose
 * value is a digits-only number. Toggling the star writes the STARRED column through a
 * ContentResolver batch, then reads it back to redraw the icon.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.PhoneNumberItem;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance and the most recent onCreateView sets it.
     * It is true when neither getArguments() nor the saved "dataKey" bundle gave a contact.
     */
    public static boolean noArguments;
    /**
     * Set once the contact data has been replaced through showContact
     */
    public static boolean bundleUpdated;
    /**
     * Preferences file "ShowDetailsActivity". The call paths reset its "user_busy_in_send_message"
     * flag to false before they broadcast.
     */
    public SharedPreferences prefs;
    ParallaxScrollView scrollView;
    private ImageButton favButton = null;
    private Button editButton = null;
    private ListView numberList;
    private TextView displayName;
    private Bundle arguments;
    private String name = null;
    /**
     * Boxed so that null can mean no contact is loaded yet, which the edit button checks. When
     * "_id" is missing from the bundle, getLong returns -1 and "-1" is then passed to the lookups.
     */
    private Long contactId = null;
    /**
     * Holds digits only. Each getView overwrites it and each row click sets it, and onClick reads
     * it for the options-layout buttons.
     */
    private String selectedNumber = "";
    private LinearLayout optionsLayout = null;
    private ImageButton optionsButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    private Bitmap contactBitmap = null;
    private ImageView contactImage;
    private Handler handler;
    private View rootView;


    private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent
                intent) {

        }

    };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Inflates the details view and fills it with the contact taken from
     * the arguments or from the saved instance state
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context appContext = getActivity().getApplicationContext();

        // MODE_PRIVATE keeps the file readable only by this app's uid.
        prefs = appContext.getSharedPreferences("ShowDetailsActivity", Context.MODE_PRIVATE);

        rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);


        // get our bundle extras
        Bundle temp = null;
        // Arguments from getArguments() take priority. The saved "dataKey" bundle is used only when getArguments() is
        // null.
        if (getArguments() != null) {
            temp = getArguments();
        } else if (savedInstanceState != null) {
            temp = savedInstanceState.getBundle("dataKey");
        }

        // Checks if there is no arguments passed in this fragment
        noArguments = isBundleEmpty(temp);

        // Skipped when no bundle was found. name and contactId then stay null and the screen stays
        // blank until showContact fills it.
        if (!noArguments) {
            arguments = temp;
            name = arguments.getString("name");
            contactId = arguments.getLong("_id", -1);
        }

        // The Handler is bound to the main looper, so anything posted to it runs on the UI thread.
        handler = new Handler(getActivity().getMainLooper());

        // Get the dropdown list from the xml file
        optionsLayout = (LinearLayout) rootView.findViewById(R.id.show_options_layout);
        smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);
        imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);
        // Hidden from the start. onClick hides it again after every action.
        optionsLayout.setVisibility(View.GONE);


        // Registered on every onCreateView and unregistered in onDestroy(). The two calls must stay
        // paired, or the receiver is registered twice or leaks.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));


        // Tasks:
        // Get DisplayName and set that
        // Get all the phone numbers and populate that
        // Find out if this contact is favourite, and set the star correctly
        displayName = (TextView) rootView.findViewById(R.id.display_name);
        numberList = (ListView) rootView.findViewById(R.id.phoneno);
        favButton = (ImageButton) rootView.findViewById(R.id.fav);
        editButton = (Button) rootView.findViewById(R.id.edit);

        favButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The batch holds exactly one update, either starring or unstarring this contact.
                ArrayList<ContentProviderOperation> arrayList = new ArrayList();

                // Flips the current state. For example, if the provider reports the contact as
                // starred, STARRED is written as "0"; otherwise it is written as "1".
                if (ContactLookup.isFavourite(getActivity(), "" + contactId) != true) {

                    arrayList.add(
                            ContentProviderOperation.newUpdate(
                                    ContactsContract.Contacts.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Contacts._ID + "=?",
                                            new String[]{
                                                    String.valueOf(contactId)
                                            })
                                    .withValue(ContactsContract.Contacts.STARRED, "1")
                                    .build()
                    );

                    Log.d("Favourite", "Adding");
                } else {
                    arrayList.add(
                            ContentProviderOperation.newUpdate(
                                    ContactsContract.Contacts.CONTENT_URI)
                                    .withSelection(
                                            ContactsContract.Contacts._ID + "=?",
                                            new String[]{
                                                    String.valueOf(contactId)
                                            })
                                    .withValue(ContactsContract.Contacts.STARRED, "0")
                                    .build()
                    );
                    Log.d("Favourite", "Removing");
                }
                // A failed batch is only logged. refreshFavouriteIcon then reads STARRED back from
                // the provider, so the star shows the stored state whether or not the write
                // succeeded.
                try {
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, arrayList);
                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also update on the screen
                refreshFavouriteIcon();
            }
        });

        // We move to Edit Screen if we touch the edit button
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No contact is shown yet (two panes, before one is picked): nothing to edit.
                if (contactId == null) {
                    return;
                }
                // Opens the system contact editor for this contact's content URI. For contactId 42
                // the data URI is ContactsContract.Contacts.CONTENT_URI followed by "/42".
                Intent i = new Intent(Intent.ACTION_EDIT);
                i.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                startActivity(i);
            }
        });

        contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
        // The photo and the parallax header need a contact id, so they are set up here only when a
        // bundle was found; otherwise showContact sets them up later.
        if (!noArguments) {
            scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
            loadContactImage();
        }
        if (!noArguments) {
            refreshFavouriteIcon();
            String id = "" + contactId;
            // The id goes to ContactLookup as a string, so contactId 42 is sent as "42".
            ArrayList<PhoneNumberItem> phones = ContactLookup.getPhoneNumbers(getActivity(), id);
            displayName.setText(name);
            TextView displayName2 = (TextView) rootView.findViewById(R.id.display_name_2);
            displayName2.setText(name);
            // The row layout is passed to the adapter's super constructor, but getView inflates
            // phonebook_number_row itself.
            ShowDetailsFragment.NumberAdapter adapter = new ShowDetailsFragment.NumberAdapter(getActivity(),
                    R.layout.phonebook_number_row,
                    phones);
            numberList.setAdapter(adapter);
        }
        return rootView;
    }

    /**
     * Sets the favourite icon on the top right corner of the screen to
     * reflect the current state of the selected contact
     */
    private void refreshFavouriteIcon() {
        // Defaults to false, so any failed lookup shows the empty star rather than throwing.
        boolean isFavourite = false;
        try {
            isFavourite = ContactLookup.isFavourite(getActivity(), "" + contactId);
        } catch (Exception e) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
        }
        if (isFavourite) {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }
    }

    @Override
    public void onDestroy() {

        // Unregisters before super.onDestroy() so no broadcast reaches the fragment while it is being torn
        // down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes.
        BillingState.pause();
    }

    public void onCall(View view) {

    }

    public void onSMS(View view) {

    }

    public void onChat(View view) {

    }


    /**
     * Handles the options-layout buttons registered in onCreateView. It acts on selectedNumber,
     * which is the digits of the row most recently bound or clicked. Unlike the row buttons, it
     * sends the stripped digits without mapping them through getDialNumber.
     */
    public void onClick(View v) {

        // The regex removes every non-digit. For example, "+1 (555) 010-2000" becomes
        // "15550102000".
        selectedNumber = selectedNumber.replaceAll("\\D", "");

        switch (v.getId()) {

            case R.id.call_button: {

                // commit() writes synchronously, so the flag is already stored when the broadcast
                // goes out.
                prefs.edit().putBoolean("user_busy_in_send_message", false).commit();
                sendDialerIntent("startcall", selectedNumber);
                Log.d("Call", selectedNumber);

                break;
            }


            case R.id.ims_button: {

                sendDialerIntent("startims", selectedNumber);
                Log.d("Call", selectedNumber);

                break;
            }


            case R.id.sms_button: {

                sendDialerIntent("startsms", selectedNumber);
                Log.d("Call", selectedNumber);

                break;
            }

        }


        // Runs for any clicked view id, including ids that match no case.
        optionsLayout.setVisibility(View.GONE);

    }

    private void sendDialerIntent(String key, String numberToDial) {

        // The action string selects the receivers. The extra's key ("startcall", "startims",
        // "startsms" or "startvideocall") tells them what to do with the number.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, numberToDial);
        // LocalBroadcastManager delivers only inside this process, to receivers registered for
        // this action.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Retrieves the contact's image and associated it with the ImageView
     */
    private void loadContactImage() {

        // ICE_CREAM_SANDWICH is API 14, so API 15 and above use loadContactPhoto and older
        // versions use the legacy loader.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            contactBitmap = ContactLookup.loadContactPhoto(getActivity(), contactId);
        } else {
            contactBitmap = ContactLookup.loadContactPhotoLegacy(getActivity(), contactId);
        }

        // When no photo is found, the ImageView keeps whatever image it already had.
        if (contactBitmap != null) {
            contactImage.setImageBitmap(contactBitmap);
        }
        // onCreateView looks up the scroll view only when it had a bundle. When the first contact
        // arrives through showContact, the lookup happens here instead.
        if (scrollView == null) {
            scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
        }
        scrollView.setImageViewToParallax(contactImage);
    }

    /**
     * Needs onCreateView to have run first, because it writes into displayName, numberList and
     * rootView. It repeats the filling that onCreateView does and then loads the photo.
     */
    public void showContact(Bundle arguments) {

        // Static and set to true on every call. No code here sets it back to false.
        bundleUpdated = true;

        // Stored so onSaveInstanceState(Bundle) saves the newly shown contact instead of the original one.
        this.arguments = arguments;

        name = arguments.getString("name");
        contactId = arguments.getLong("_id", -1);
        refreshFavouriteIcon();

        String id = "" + contactId;
        ArrayList<PhoneNumberItem> phones = ContactLookup.getPhoneNumbers(getActivity(), id);
        displayName.setText(name);
        TextView displayName2 = (TextView) rootView.findViewById(R.id.display_name_2);
        displayName2.setText(name);
        ShowDetailsFragment.NumberAdapter adapter = new ShowDetailsFragment.NumberAdapter(getActivity(),
                R.layout.phonebook_number_row,
                phones);
        numberList.setAdapter(adapter);

        loadContactImage();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fragment that never received a contact saves nothing, so after recreation it comes
        // back empty again.
        if (arguments != null) {
            savedInstanceState.putBundle("dataKey", arguments);
        }

    }

    /**
     * Only null counts as empty. An empty Bundle passes, which leaves name null and contactId at
     * -1.
     */
    private boolean isBundleEmpty(Bundle contactDetails) {
        return contactDetails == null;
    }


    /**
     * A holder that holds all View elements associated with a number so that
     * they can be set correctly
     */
    static class NumberRowHolder {
        /**
         * The row's child views are cached here so that recycled rows skip findViewById. number
         * and contactType are rewritten on each bind.
         */
        TextView numberView;
        TextView typeView;
        ImageView callFreeIcon;
        String number;
        int contactType;
        ImageButton videoButton;
        ImageButton smsButton;
        ImageButton imsButton;
        ImageButton callButton;
        View dividerOne;
        View dividerTwo;
        View dividerThree;

    }

    /*
       Used to populate the number list view
    */
    private class NumberAdapter extends ArrayAdapter<PhoneNumberItem> {


        public NumberAdapter(Context context, int resource, ArrayList<PhoneNumberItem> phones) {

            super(context, resource, phones);

        }

        /**
         * Reuses convertView when the ListView hands one back. On first inflation it creates a
         * holder and stores it as the view's tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ShowDetailsFragment.NumberRowHolder holder;
            // Set up the view if it hasn't been set up already, and set up the holder
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(
                        R.layout.phonebook_number_row,
                        parent, false);

                holder = new ShowDetailsFragment.NumberRowHolder();

                holder.numberView = (TextView) convertView.findViewById(R.id.number);
                holder.typeView = (TextView) convertView.findViewById(R.id.type);
                holder.callFreeIcon = (ImageView) convertView.findViewById(R.id.callfree);
                holder.smsButton = (ImageButton) convertView.findViewById(R.id.sms_button);
                holder.imsButton = (ImageButton) convertView.findViewById(R.id.ims_button);
                holder.videoButton = (ImageButton) convertView.findViewById(R.id.video_call_button);
                holder.callButton = (ImageButton) convertView.findViewById(R.id.call_button);
                holder.dividerOne = convertView.findViewById(R.id.divider_one);
                holder.dividerTwo = convertView.findViewById(R.id.divider_two);
                holder.dividerThree = convertView.findViewById(R.id.divider_three);

                // The row click listener reads this tag to get the number bound to the clicked
                // row.
                convertView.setTag(holder);

            } else {
                // Retrieve the holder for this View so we can set it
                holder = (ShowDetailsFragment.NumberRowHolder) convertView.getTag();
            }

            // Set the phone number
            holder.number = getItem(position).number;
            // getItem(position) is read several times in a row. Each read returns the same
            // PhoneNumberItem from the adapter's list.
            holder.numberView.setText(getItem(position).number);
            holder.typeView.setText(getItem(position).label);
            holder.contactType = getItem(position).type;

            // The row's buttons act on the row's own number
            final String rowNumber = holder.number.replaceAll("\\D", "");

            // A recycled row may come from one that hid these, so they start visible as inflated.
            holder.callFreeIcon.setVisibility(View.VISIBLE);
            // Resetting to VISIBLE lets the branch below decide every time, whatever state the
            // recycled row was left in.
            holder.videoButton.setVisibility(View.VISIBLE);
            holder.dividerThree.setVisibility(View.VISIBLE);
            //	Setting "inaani" phones according to database and also visibility of video button
            if (SIPProvider.registered && CallLogDatabase.getInstance(getActivity()).isFreeCallNumber(holder.number.replaceAll("\\D", ""))) {
                // The free-call icon appears only while SIP is registered and the number's digits
                // are a free-call number in CallLogDatabase. Within that case, the video button
                // and its divider are hidden when the device lacks video support or the STUN info
                // has VIDEO off.
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                if (VideoSupport.isSupported() == false || SIPProvider.getStunInfo().VIDEO == false) {
                    holder.videoButton.setVisibility(View.GONE);
                    holder.dividerThree.setVisibility(View.GONE);
                }
            } else {
                // Numbers that are not free calls hide only the icon; the video button stays
                // visible.
                holder.callFreeIcon.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind, so a recycled row's buttons capture this
            // row's rowNumber and not the number of the row it last showed.
            holder.callFreeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // getDialNumber maps the stripped digits to the number that is actually
                    // dialled before the broadcast.
                    sendDialerIntent("startims", CallLogDatabase.getInstance(getActivity()).getDialNumber
                            (rowNumber));

                }
            });

            if (SIPProvider.registered) {

                boolean isSMS = SIPProvider.getStunInfo().SMS;

            }

            // Overwritten on every bind. After the list lays out, it holds the digits of the last
            // row bound.
            selectedNumber = holder.number.replaceAll("\\D", "");
            holder.imsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    sendDialerIntent("startims", CallLogDatabase.getInstance(getActivity()).getDialNumber
                            (rowNumber));

                }
            });


            holder.videoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Sends the mapped number under "startvideocall", the only path here that does
                    // so.
                    sendDialerIntent("startvideocall", CallLogDatabase.getInstance(getActivity()).getDialNumber
                            (rowNumber));

                }
            });


            holder.callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Resets the busy flag before starting the call, as onClick does for
                    // call_button.
                    prefs.edit().putBoolean("user_busy_in_send_message", false).commit();
                    sendDialerIntent("startcall", CallLogDatabase.getInstance(getActivity()).getDialNumber
                            (rowNumber));

                }
            });


            holder.smsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // SMS sends the stripped digits as they are, without the getDialNumber mapping
                    // the other row actions apply.
                    sendDialerIntent("startsms", rowNumber);

                }
            });


            // Clicking the whole row starts a call. It reads the number from the view's tag
            // holder, which getView updated on this bind, and stores it in selectedNumber first.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ShowDetailsFragment.NumberRowHolder tag = (ShowDetailsFragment.NumberRowHolder) v.getTag();

                    prefs.edit().putBoolean("user_busy_in_send_message", false).commit();
                    selectedNumber = tag.number.replaceAll("\\D", "");
                    sendDialerIntent("startcall", CallLogDatabase.getInstance(getActivity()).getDialNumber
                            (selectedNumber));

                }
            });


            return convertView;
        }
    }
}
