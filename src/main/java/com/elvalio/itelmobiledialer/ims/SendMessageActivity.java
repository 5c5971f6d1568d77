/*
 * Runs a one-to-one or group chat screen. Messages are paged from CallLogDatabase by a cursor
 * loader into a CursorAdapter. Text, files and group commands go out as local broadcasts on the
 * dialer GUI action, and changes come back through a local broadcast receiver that updates
 * presence, balance, registration, group name, members and avatars. Which chat is shown rests on
 * static fields (contactNumber, groupId, isGroupChat) that onCreate sets and the loader, adapter
 * and send methods read, while a long-pressed message fills static forwarding fields read after
 * the contact picker returns. Media rows come from the path after a "[file]:" prefix, and audio
 * plays in place through one shared player and timer.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtil;
import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageFetcher;
import com.elvalio.itelmobiledialer.asyncloading.ImageSize;
import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.asyncloading.StorageUtils;
import com.elvalio.itelmobiledialer.asyncloading.cache.ImageCacheParams;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SubscribedContactsPickerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonList;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the loader callbacks for its message cursor, the popup dismiss hook used to start
 * forwarding, and the callbacks of the three tool fragments shown in emoPadContainer: emoticon
 * index, multimedia option and finished recording.
 */
public class SendMessageActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, PopupWindow.OnDismissListener,
        EmoPadFragment.OnEmoClickListener,
        MultimediaShareFragment.OnOptionClickedListener,
        SoundRecorderFragment.OnRecordingListener {
    /**
     * Rows added per page: the loader passes pageNumber * pageSize to the database query, so page
     * 3 passes 150.
     */
    private final int pageSize = 50;
    private MessageAdapter messageAdapter;
    /**
     * Cursor row count at the last load that moved the selection. onLoadFinished compares
     * loadedCount with it to tell whether a newly requested page brought any extra rows.
     */
    private int lastCount = 0;
    /**
     * Row count of the latest cursor. It is written by loadCursor on the loader's background
     * thread and read later in onLoadFinished on the main thread.
     */
    private int loadedCount = 0;
    /**
     * Starts at 1 and only grows, by one each time bindView binds row 0 while reachedEnd is false.
     */
    private int pageNumber = 1;
    /**
     * Page number of the previous finished load. A difference from pageNumber in onLoadFinished
     * marks a load that was started by reaching the top of the list.
     */
    private int previousPageNumber = pageNumber;
    /**
     * Set when a load returns fewer than pageSize rows or no new rows, and cleared by a full load.
     * While set, bindView stops asking for further pages.
     */
    private boolean reachedEnd = false;
    private EditText messageInput = null;
    private ListView messageList = null;
    private LinearLayout showOptionsLayout = null;
    private ImageView presenceIcon = null;
    private TextView nameLabel = null;
    private TextView numberLabel = null;
    private LinearLayout contactInfoBar = null;
    private ImageView callButton = null;
    private ImageButton sendButton = null;
    private ImageButton emoticonButton = null;
    private ImageButton soundButton = null;
    private ImageButton fileTransferButton;

    private volatile boolean running = true;
    private ImageView menuButton;
    private View optionsLayout;
    /**
     * Group permissions, read from the database in initViews only when groupId is known. Both
     * start true, so one-to-one chats and groups still waiting for an id keep the sending
     * controls.
     */
    private boolean canRemoveMembers = true;
    private boolean canSend = true;

    private final int pageLimit = 100;

    /**
     * Popup shown beside a long-pressed message. This activity is its dismiss listener, and
     * onDismiss opens the forwarding picker when the popup asked for it.
     */
    public MessageOptionsPopup messageOptionsPopup;
    /**
     * Screen rectangle of the last long-pressed incoming bubble; the popup is placed from its
     * right edge.
     */
    private Rect leftRect;
    /**
     * Screen rectangle of the last long-pressed outgoing bubble; the popup is placed from its left
     * edge.
     */
    private Rect rightRect;
    /**
     * Lower bound for a popup rectangle's top. Nothing in this class assigns it, so it keeps the
     * int default of 0, and a bubble partly above the screen gets a top of 0.
     */
    private int statusBarTop;
    /**
     * Pixel offsets for the message popup, computed from dp in initDimensions before the popup is
     * built.
     */
    private int popupYOffset;
    private int popupLeftOffset;
    private int popupRightOffset;
    /**
     * Text from the "compose" extra, placed in the input when the chat opens.
     */
    private String composeText = "";

    /**
     * Audio rows keyed by file path. registerAudio adds one per bind, and openFile looks an item
     * up by File.getAbsolutePath(), so playback starts only when the stored path matches that
     * form.
     */
    Map<String, AudioItem> audioItems;
    /**
     * The single player shared by all audio rows. openFile creates it on first play, and onDestroy
     * releases it.
     */
    AudioPlayer audioPlayer;
    /**
     * Ticks every second while a clip plays, copying the player position into the row's duration
     * text. A new play cancels the previous timer first, so only one runs.
     */
    CountDownTimer audioTimer;
    /**
     * True from onResume until onPause. It is public and static, so it can be read without a
     * reference to the activity.
     */
    public static boolean isVisible;
    /**
     * Set by DialerService when it stores an incoming message.
     */
    public static volatile boolean messageArrived;

    /**
     * Reads the chat target from the intent before initViews. initViews, the loader it starts and
     * the send methods all depend on contactNumber, groupId, groupMembers and isGroupChat.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_message);
        // Holds the "user_busy_in_send_message" flag that the call button sets before asking the
        // dialer to start a call.
        preferences = getApplicationContext().getSharedPreferences(
                "MobileDialer", Context.MODE_PRIVATE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handler = new Handler();
        dbHelper = CallLogDatabase.getInstance(this);
        // groupId is static, so a missing extra sets it to null and clears any value left by an
        // earlier chat screen.
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        // A missing or empty name falls back to "Group". That name is shown until the group exists
        // and is also sent with the create request.
        if (groupName == null || groupName.length() == 0) {
            groupName = "Group";
        }
        contactNumber = getIntent().getStringExtra("number");
        contactNumber = dbHelper.normalizeNumber(contactNumber);
        boolean createGroup = getIntent().getBooleanExtra(
                "create_group", false);
        // Must run before the popup is used: the popup is placed with the pixel offsets computed
        // here.
        initDimensions();
        messageOptionsPopup = new MessageOptionsPopup(this);
        messageOptionsPopup.setOnDismissListener(this);
        audioItems = new HashMap<String, AudioItem>();
        nameCache = new HashMap<String, String>();

        // The number extra decides the mode. With a number the chat is one-to-one. Without one,
        // the selectednumbers array makes it a group, and every member is normalized through the
        // database helper before use.
        contactNumber = getIntent().getStringExtra(
                "number");
        if (contactNumber == null) {
            String[] selectedNumbers = getIntent()
                    .getStringArrayExtra(
                            "selectednumbers");
            if (selectedNumbers != null) {
                isGroupChat = true;
                groupMembers = new String[selectedNumbers.length];
                Log.d("MobileDialer", "Group members ");
                for (int i = 0; i < selectedNumbers.length; i++) {
                    groupMembers[i] = dbHelper.normalizeNumber(selectedNumbers[i]);
                    Log.d("MobileDialer", "" + groupMembers[i]);
                }
            }
        } else {
            isGroupChat = false;
            contactNumber = dbHelper.normalizeNumber(contactNumber);
        }
        // Runs after the mode is known, because initViews hides or fills views by isGroupChat and
        // starts the loader that queries by contactNumber or groupId.
        initViews();

        // Prefills the input with forwarded or composed text and puts the caret after the last
        // character, so typing continues the text.
        if (getIntent().hasExtra("compose")) {
            composeText = getIntent().getStringExtra("compose");
            messageInput.setText(composeText);
            messageInput.setSelection(messageInput.getText().length());
            sendButton.setVisibility(View.VISIBLE);
        }
        // The same receiver handles both actions. Its branches are chosen by which extras the
        // bundle carries, not by the action.
        LocalBroadcastManager.getInstance(this)
        .registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        // The balance and registration icon come on the dialpad action, as to the other screens.
        LocalBroadcastManager.getInstance(this)
        .registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // The receiver registered just above also hears this broadcast. It ignores it, because
        // "changestatus" matches none of the keys it checks.
        sendMessageIntent("changestatus", true);

        // Seeds the balance text and registration icon from the current static values. Later
        // changes arrive through the receiver.
        setInfoText(ITelMobileDialerGUI.balanceText);
        setRegistrationImage(SIPProvider.registered);
        // Avatar edge in pixels for 30 dp; at a density of 3 this is 90 px.
        avatarSize = DurationFormatter.dpToPx(30.0F, this);
        // The create request is posted 100 ms later on the main handler, so it runs after onCreate
        // has finished. The new group id comes back later in a group_created broadcast, which
        // enables the input.
        if (createGroup) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendCreateGroupIntent(groupMembers, groupName);
                }
            }, 100);
        }
        // Numbers whose avatar changed. The receiver fills it, and bindView reloads and removes an
        // entry.
        imageUpdatedNumbers = new HashSet<String>();
        // hide the file transfer and sound buttons if file transfer is
        // disabled or this is a group chat
        if (!SIPProvider.getStunInfo().FILE_TRANSFER || isGroupChat) {
            fileTransferButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the screen visible and closes the options row. It also lets the image fetcher run
     * tasks again after onPause told it to exit early.
     */
    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();

        showOptionsLayout.setVisibility(View.GONE);
        // Billing state is paused while this screen is in front and resumed in onUserLeaveHint.
        BillingState.pause();

        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        // Clears any fling pause, then tells the fetcher to end its tasks early and flushes its
        // cache. onResume undoes the early-exit flag.
        super.onPause();
        isVisible = false;

        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves through something like the home key, so billing is resumed
        // then rather than on every pause.
        BillingState.resume();
    }

    /**
     * Sends a boolean extra under the given key on the message action, which the receiver of this
     * activity also listens to.
     */
    private void sendMessageIntent(String key, boolean value) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        i.putExtra(key, value);
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(i);
    }

    /**
     * Unregisters the receiver first, so no broadcast reaches views that are being torn down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(mMessageReceiver);
        // contactNumber is static, so it is blanked here rather than left pointing at a chat that
        // is no longer shown.
        contactNumber = "";
        // A clip still playing is stopped with the screen.
        if (audioTimer != null) {
            audioTimer.cancel();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
        // Closes the thumbnail cache after the activity's own teardown.
        imageFetcher.closeCache();
    }

    /**
     * A chat started for another number or text while this one exists (forwarding reorders this
     * screen to the front) is rebuilt from the new intent. The input's text is saved and restored
     * over the rebuilt one, so it takes the new intent's text first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        messageInput.setText(intent.getStringExtra("compose"));
        recreate();
    }

    /**
     * Looks up and wires every view, starts the message loader, reads group permissions and sets
     * up the thumbnail fetcher. Several listeners created here use fields assigned further down in
     * the method, such as sendButton, optionsLayout and imageFetcher, which are set by the time a
     * user event or bind reaches them.
     */
    private void initViews() {
        screenWidth = ImageUtils.getScreenWidth(this);
        screenHeight = ImageUtils.getScreenHeight(this);
        // Width left for media content after a 150 dp preview margin. For example, a 1080 px
        // screen at density 3 loses 450 px, leaving 630.
        contentWidth = screenWidth - ImageUtils.dpToPx(previewSizeDp, this);

        showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        showOptionsLayout.setVisibility(View.GONE);
        findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        messageInput = (EditText) findViewById(R.id.message_out);
        // Any editor action on the keyboard sends the current text. Returning false leaves the
        // event to the default handling as well.
        messageInput
                .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        sendMessage();
                        return false;
                    }
                });
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            // The send button tracks whether there is text. A non-empty input also hides the sound
            // button, but clearing the text only hides the send button and does not bring the
            // sound button back here.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    sendButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.GONE);
                }
            }
        });
        messageList = (ListView) findViewById(R.id.message_list);
        messageList.requestFocus();

        // Starts with no cursor. initLoader(0) fills it through onLoadFinished, and later pages
        // reuse loader id 0 through restartLoader.
        messageAdapter = new MessageAdapter(null);
        messageList.setAdapter(messageAdapter);
        getSupportLoaderManager().initLoader(0, null, this);

        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });
        // One container hosts whichever tool fragment toggleToolPanel puts in it: emoticons,
        // multimedia options or the sound recorder.
        emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);
        fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
        // All three tool buttons go through toggleToolPanel, which tells them apart by view id.
        fileTransferButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleToolPanel(v);
            }
        });
        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleToolPanel(v);
            }
        });
        soundButton = (ImageButton) findViewById(R.id.button_sound);
        soundButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleToolPanel(v);
            }
        });

        presenceIcon = (ImageView) findViewById(R.id.state);
        nameLabel = (TextView) findViewById(R.id.name);
        numberLabel = (TextView) findViewById(R.id.number);

        // Group chats have no single presence to show, so the icon is hidden.
        if (isGroupChat) {
            presenceIcon.setVisibility(View.GONE);
        }
        // The icon is first set from the online flag, then overwritten below when the presence
        // status is 1 to 4. Any other status keeps the online-flag icon.
        if (dbHelper.getOnlineFlag(contactNumber) == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        }
        if (isGroupChat) {
            // Members are listed before the name is set. A group without an id is still being
            // created, so the input stays disabled with a wait hint until group_created arrives.
            updateParticipants();
            if (groupId == null) {
                nameLabel.setText(groupName);
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");
            } else {
                // An existing group takes its current name from the database instead of the intent
                // extra.
                groupName = CallLogDatabase.getInstance(this).getGroupName(groupId);
                nameLabel.setText(groupName);
            }
        } else {
            // For one-to-one chats the contact name is shown with the number under it. With no
            // name, the number takes the top line and "unknown" the second. Either way nameCache
            // is seeded for bindView.
            String name = ContactLookup.getContactName(this, contactNumber);
            if (name != null && !name.equals("")) {
                nameLabel.setText(name);
                numberLabel.setText(contactNumber);
                nameCache.put(contactNumber, name);
            } else {
                nameLabel.setText(contactNumber);
                numberLabel.setText(R.string.unknown);
                nameCache.put(contactNumber, contactNumber);
            }
        }

        // Status values map to icons the same way as in the receiver: 1 online, 2 busy, 3 away, 4
        // offline.
        int state = dbHelper.getPresenceStatus(contactNumber);
        if (state == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else if (state == 4) {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        } else if (state == 2) {
            presenceIcon.setImageResource(android.R.drawable.presence_busy);
        } else if (state == 3) {
            presenceIcon.setImageResource(android.R.drawable.presence_away);
        }
        callButton = (ImageView) findViewById(R.id.imageViewCall);
        // In a group the call button lists the members instead of calling. In a one-to-one chat it
        // stores the busy flag in the shared preferences and asks the dialer GUI to start a call
        // to contactNumber.
        callButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                optionsLayout.setVisibility(View.GONE);
                if (isGroupChat) {
                    showGroupMembersDialog(groupMembers);
                } else {
                    Log.i("ridley", "initiating call from SendMessageActivity");
                    preferences
                            .edit()
                            .putBoolean("user_busy_in_send_message",
                                    true).commit();
                    sendDialerGuiIntent("startcall", contactNumber);
                }
            }
        });
        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        menuButton = (ImageView) findViewById(R.id.imageViewMenu);
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleOptionsLayout();
            }
        });
        optionsLayout = findViewById(R.id.include_options_layout);
        TextView addPeopleButton = (TextView) findViewById(R.id.textViewAddPeople);
        TextView leaveChatButton = (TextView) findViewById(R.id.textViewLeaveChat);
        TextView removePeopleButton = (TextView) findViewById(R.id.textViewRemovePeople);
        TextView changeGroupNameButton = (TextView) findViewById(R.id.textViewChangeGroupName);

        // Leave, remove and rename make sense only for groups, so one-to-one chats keep only "add
        // people".
        if (!isGroupChat) {
            leaveChatButton.setVisibility(View.GONE);
            removePeopleButton.setVisibility(View.GONE);
            changeGroupNameButton.setVisibility(View.GONE);
        }
        // A stored permission of 1 means allowed, and any other value means denied. A group
        // without send permission loses the input bar and the menu button until a group_joined
        // broadcast shows them again.
        if (groupId != null) {
            canRemoveMembers = CallLogDatabase.getInstance(this)
                    .getRemovePermission(groupId) == 1 ? true : false;
            canSend = CallLogDatabase.getInstance(this).getSendPermission(groupId) == 1 ? true
                    : false;
        }
        if (!canSend) {
            hideSendingLayout();
        }
        if (!canRemoveMembers) {
            removePeopleButton.setVisibility(View.GONE);
        }
        optionsLayout = findViewById(R.id.include_options_layout);
        // For a one-to-one chat the picker is asked to request a group name and is given the
        // current number as already present. The result returns under request 1001, where
        // one-to-one chats turn into a new group.
        addPeopleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleOptionsLayout();
                Intent intent = new Intent(SendMessageActivity.this,
                        IMSPeopleSelectionActivity.class);
                if (!isGroupChat) {
                    intent.putExtra("showgroupname", true);
                    intent.putExtra("existingnumbers", new String[] {
                        contactNumber
                    });
                } else {
                    intent.putExtra("existingnumbers", groupMembers);
                }
                startActivityForResult(intent, 1001);
            }
        });
        // The picker lists only current members, and the chosen ones return under request 1002.
        removePeopleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleOptionsLayout();
                Intent intent = new Intent(SendMessageActivity.this,
                        IMSPeopleSelectionActivity.class);
                intent.putExtra("showonlygroupmembers", true);
                intent.putExtra("existingnumbers", groupMembers);
                startActivityForResult(intent, 1002);
            }
        });
        // Sends the leave request and closes the screen without waiting for a reply.
        leaveChatButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendDialerGuiIntent("leavegroup", groupId);
                finish();
            }
        });
        // The dialog's listeners are set before show, because the dialog attaches them only when
        // its view is created. An empty entry is renamed "Group", and a dialog without a view
        // gives null and changes nothing.
        changeGroupNameButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final GroupNameDialog dialog = new GroupNameDialog();
                dialog.setPositiveListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (dialog.getEnteredName() != null) {
                            changeGroupName(dialog.getEnteredName());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
                toggleOptionsLayout();
            }
        });
        // Placeholder and icon bitmaps are decoded once here and reused for every row.
        placeholderMedium = BitmapFactory.decodeResource(getResources(),
                R.drawable.placeholder_medium);
        placeholderVideo = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_placeholder);
        fileIconBig = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_file_icon_big);
        audioIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_audio_file_icon);

        // Square size for image and video thumbnails: a quarter of the screen width, for example
        // 270 px on a 1080 px screen.
        thumbnailSize = getScreenWidth() / 4;

        // Flinging pauses thumbnail loading, and any other scroll state resumes it, so rows
        // passing by quickly do not each start a decode.
        messageList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    Log.d("Tkoval", "Image fetcher paused");
                    imageFetcher.setPauseWork(true);
                } else {
                    Log.d("Tkoval", "Image fetcher resumed");
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // Up to a tenth of the memory cache budget goes to thumbnails. The fetcher decodes at
        // thumbnailSize and shows placeholderMedium until an image is ready.
        ImageCacheParams cacheParams = new ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.1f);

        imageFetcher = new ImageFetcher(this, thumbnailSize, 0);
        imageFetcher.setLoadingImage(placeholderMedium);
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setFadeIn(true);
    }

    /**
     * Puts every member's display name into nameCache, using the contact name or the bare number,
     * and shows the member count. For example, three members give "3 participants". A group with
     * no members hides the input.
     */
    private void updateParticipants() {
        String temp = "";
        for (int i = 0; i < groupMembers.length; i++) {
            String name = ContactLookup.getContactName(this, groupMembers[i]);
            String comma = i < groupMembers.length - 1 ? ", " : "";
            if (name == null || name.equals("")) {
                temp += groupMembers[i] + comma;
                nameCache.put(groupMembers[i], groupMembers[i]);
            } else {
                temp += name + comma;
                nameCache.put(groupMembers[i], name);
            }
        }
        numberLabel.setText(groupMembers.length + " participants");
        if (groupMembers.length < 1) {
            messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the rename request and shows the new name at once, without waiting for the dialer to
     * confirm it.
     */
    private void changeGroupName(String newName) {
        sendDialerGuiPairIntent("changegroupname", groupId, newName);
        groupName = newName;
        nameLabel.setText(newName);
    }

    /**
     * Runs on the main thread for both registered actions. user_busy_display is checked alone,
     * while status_changed starts one else-if chain with the other keys, so a bundle is handled by
     * the first key of that chain it contains. Group keys act only when their value equals the
     * current groupId.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("user_busy_display")) {
                    showUserBusyDialog();
                }
                // getInt returns -1 when the key is absent, which is what moves the check on to
                // the rest of the chain.
                int status = bundle.getInt("status_changed", -1);
                if (status != -1) {
                    if (status == 1) {
                        presenceIcon
                                .setImageResource(android.R.drawable.presence_online);
                    } else if (status == 4) {
                        presenceIcon
                                .setImageResource(android.R.drawable.presence_offline);
                    } else if (status == 2) {
                        presenceIcon
                                .setImageResource(android.R.drawable.presence_busy);
                    } else if (status == 3) {
                        presenceIcon
                                .setImageResource(android.R.drawable.presence_away);
                    }

                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setInfoText(bundle
                            .getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationImage(bundle
                            .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
                    // Taken only while this screen is a group still waiting for its id. Receiving
                    // it enables the input that initViews disabled.
                    if (isGroupChat && groupId == null) {
                        groupId = bundle
                                .getString("com.elvalio.itelmobiledialer.message.group_created");
                        messageInput.setEnabled(true);
                        messageInput.setHint("Enter your text");
                    }
                } else if (bundle.containsKey("update_group_name")) {
                    if (bundle.getString("update_group_name")
                            .equals(groupId)) {
                        groupName = dbHelper.getGroupName(groupId);
                        nameLabel.setText(groupName);
                    }
                } else if (bundle.containsKey("update_group_members")) {
                    if (bundle.getString("update_group_members")
                            .equals(groupId)) {
                        groupMembers = dbHelper.getGroupMembers(
                                groupId);
                        updateParticipants();
                    }
                } else if (bundle.containsKey("update_group_info")) {
                    if (bundle.getString("update_group_info")
                            .equals(groupId)) {
                        groupMembers = dbHelper.getGroupMembers(
                                groupId);
                        updateParticipants();
                        groupName = dbHelper.getGroupName(groupId);
                        nameLabel.setText(groupName);
                    }
                } else if (bundle.containsKey("group_left")) {
                    // The screen closes and a long toast says the user was removed.
                    if (bundle.getString("group_left").equals(
                            groupId)) {
                        finish();
                        Toast.makeText(SendMessageActivity.this,
                                R.string.you_have_been_kicked,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (bundle.containsKey("group_joined")) {
                    // Restores the input bar and menu that hideSendingLayout removes when send
                    // permission is missing.
                    if (bundle.getString("group_joined").equals(
                            groupId)) {
                        showSendingLayout();
                    }
                } else if (bundle.containsKey("image_updated")) {
                    // Marks the number so the next bind of its row reloads the avatar past
                    // bitmapCache. notifyDataSetChanged rebinds the visible rows.
                    String number = bundle.getString("image_updated");
                    imageUpdatedNumbers.add(number);
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Back first closes the tool panel, then the options row, and leaves the screen only when
     * neither is open.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        } else if (showOptionsLayout.getVisibility() == View.VISIBLE) {
            showOptionsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * State of one audio message row: its file path, the duration from its metadata, the last
     * playback position and a playing flag. It also holds the row's icon, label and duration
     * views. AudioPlayer reads the path and position and writes the position back through
     * setPosition, which also refreshes the duration text.
     */
    class AudioItem {

        long position = 0;
        boolean playing = false;
        String path;
        long duration;
        TextView label;
        ImageView icon;
        TextView durationView;

        public AudioItem(String path) {
            this.path = path;
            duration = parseDuration(this.path);
        }

        /**
         * Returns the duration in milliseconds from the file's metadata. It returns 0 when the
         * data source is rejected or the value cannot be parsed, for example a null string.
         */
        private long parseDuration(String path) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    metadataRetriever.setDataSource(path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return 0;
                }
                String durationString = metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Bram", "Duration before parsing - " + durationString);
                metadataRetriever.release();
                return Long.parseLong(durationString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Shows the pause icon and label and marks the item as playing. The row's next click then
         * goes to stopPlaying.
         */
        public void showPauseState() {
            playing = true;
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_message_audio_pause));
            label.setText(getResources().getString(R.string.pause_audio_im));

        }

        public void showPlayState() {
            playing = false;
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_message_audio_play));
            label.setText(getResources().getString(R.string.play_audio_im));
        }

        /**
         * Formats milliseconds as minutes and seconds. For example, 75,500 ms gives sec = 75,500 %
         * 60,000 / 1000 = 15 and min = 1, so "1:15", and 65,000 ms gives "1:05". Zero or negative
         * input gives "0:00".
         */
        public String formatDuration(long duration) {
            if (duration <= 0) {
                return "0:" + "00";
            }
            int sec = (int) (duration % (1000 * 60) / 1000);
            int min = (int) duration / (1000 * 60);
            String toReturn;
            if (sec < 10) {
                toReturn = min + ":" + "0" + sec;
            } else {
                toReturn = min + ":" + sec + "";
            }
            Log.d("Bram", "Duration after parsing - " + toReturn);
            return toReturn;
        }

        public long getDuration() {
            return duration;
        }

        public String getPath() {
            return path;
        }

        public void setPosition(long position) {
            this.position = position;
            updateDurationText(position);
        }

        /**
         * intValueExact throws ArithmeticException for a position beyond the int range, and play
         * catches that exception.
         */
        public int getPlayPosition() {
            return (new BigDecimal(position)).intValueExact();
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }

        /**
         * Binding a view resets it to the play icon, so a recycled row never shows a stale pause
         * icon.
         */
        public void setIconView(ImageView iconView) {
            this.icon = iconView;
            icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_message_audio_play));
        }

        public void setLabelView(TextView labelView) {
            this.label = labelView;
            label.setText(R.string.play_audio_im);
        }

        /**
         * Shows the total length, read again from the file's metadata by loadDuration, with spaces
         * and brackets around it.
         */
        public void setDurationView(TextView durationView) {
            this.durationView = durationView;
            durationView.setText("   " + "("
                    + loadDuration(path) + ")   ");
        }

        /**
         * Uses the same minute and second formatting as formatDuration, but reads the value from
         * the file. An unreadable file gives "00:00" where formatDuration would give "0:00".
         */
        private String loadDuration(String path) {
            try {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    metadataRetriever.setDataSource(path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return "00:00";
                }
                String durationString = metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Bram", "Duration before parsing - " + durationString);
                long duration = Long.parseLong(durationString);
                int sec = (int) (duration % (1000 * 60) / 1000);
                int min = (int) duration / (1000 * 60);
                String toReturn;
                if (sec < 10) {
                    toReturn = min + ":" + "0" + sec;
                } else {
                    toReturn = min + ":" + sec + "";
                }
                Log.d("Bram", "Duration after parsing - " + toReturn);
                metadataRetriever.release();
                return toReturn;
            } catch (Exception e) {
            }
            return "00:00";

        }

        /**
         * Shows the given milliseconds, so during playback the text follows the current position
         * rather than the total length.
         */
        public void updateDurationText(long duration) {
            durationView.setText("   " + "("
                    + formatDuration(duration) + ")   ");
        }

    }

    /**
     * A MediaPlayer that plays one clip at a time. play loads an item's file, seeks to its saved
     * position and starts a one-second timer that copies the player position into the row.
     */
    class AudioPlayer extends MediaPlayer {

        AudioItem current = null;

        public AudioPlayer() {
            super();
            this.setScreenOnWhilePlaying(true);
            this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * A clip that is already playing is stopped first, and its position is saved.
         * setDataSource needs the idle state, which reset() in stopPlaying and in the completion
         * listener restores.
         */
        public void play(AudioItem item) {
            final AudioItem audioItem = item;
            try {
                if (this.isPlaying()) {
                    stopPlaying(current);
                }
                current = audioItem;
                this.setDataSource(audioItem.getPath());
                // When the clip ends, the player is reset and the row goes back to position 0 with
                // the play icon and the full duration.
                this.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        reset();
                        audioItem.setPosition(0);
                        audioItem.showPlayState();
                        audioItem.updateDurationText(audioItem.getDuration());

                    }
                });
                audioPlayer.prepare();
                // Seeking to the saved position makes a stopped clip resume where it was left.
                final int position = audioItem.getPlayPosition();
                audioPlayer.seekTo(position);
                audioPlayer.start();
                if (audioTimer != null) {
                    audioTimer.cancel();
                }
                // The timer runs for the remaining length. For example, a 30,000 ms clip stopped
                // at 12,000 ms gets an 18,000 ms timer ticking once per second.
                audioTimer = new CountDownTimer(
                        audioItem.getDuration() - position, 1000) {

                    long elapsed = position;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        elapsed += 1000;
                        audioItem.setPosition(AudioPlayer.this.getCurrentPosition());
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();
                item.showPauseState();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (ArithmeticException ae) {
                ae.printStackTrace();
            }
        }

        /**
         * Saves the position into the item before reset, which discards it, so the next play seeks
         * back to it. It also cancels the running timer.
         */
        public void stopPlaying(AudioItem item) {
            int currentPosition = getCurrentPosition();
            item.setPosition(currentPosition);
            pause();

            reset();
            item.setPlaying(false);
            item.showPlayState();
            audioTimer.cancel();
        }

    }

    /**
     * Dialog fragment with a name field and two buttons. The caller sets the button listeners
     * before show, because onCreateView attaches only the listeners already set.
     */
    public static class GroupNameDialog extends DialogFragment {

        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private Button cancelButton;
        private Button okButton;
        private EditText groupNameInput;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.Dialog_No_Border);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater
                    .inflate(
                            R.layout.ims_send_message_change_groupname_dialog_layout,
                            container, false);
            cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            okButton = (Button) view.findViewById(R.id.buttonOK);
            groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);
            if (positiveListener != null) {
                okButton.setOnClickListener(positiveListener);
            }
            if (negativeListener != null) {
                cancelButton.setOnClickListener(negativeListener);
            }
            return view;
        }

        public GroupNameDialog setPositiveListener(OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public GroupNameDialog setNegativeListener(OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /**
         * Returns null until the view exists, the typed text when there is some, and "Group" when
         * the field is empty.
         */
        public String getEnteredName() {
            if (groupNameInput != null) {
                return groupNameInput.getText().toString().length() > 0 ? groupNameInput.getText().toString()
                        : "Group";
            } else
                return null;
        }
    }

    /**
     * Views of one recycled list row, looked up once in newView and stored as the row's tag. Each
     * row holds both the incoming and outgoing layouts, and bindView decides which one is visible.
     */
    static class MessageViewHolder {

        LinearLayout timeHeader;
        TextView timeHeaderText;
        RelativeLayout heLayout;
        RelativeLayout meLayout;
        TextView messageHe;
        TextView timeHe;
        TextView messageMe;
        TextView timeMe;
        ImageView deliveryStatus;
        ImageView contactImageMe;
        ImageView contactImageHe;
        TextView systemMessageView;
        TextView contactNameHe;
        RelativeLayout multimediaMe;
        RelativeLayout multimediaHe;
        ViewGroup audioContentMe;
        ViewGroup audioContentHe;
        ImageView audioIconMe;
        TextView playPauseMe;
        TextView durationMe;
        ImageView audioIconHe;
        TextView playPauseHe;
        TextView durationHe;

    }

    /**
     * CursorAdapter over the loader's message cursor, built with auto-requery off because the
     * loader swaps in new cursors. It keeps avatar bitmaps by number and an LRU of image
     * dimensions by path.
     */
    private class MessageAdapter extends CursorAdapter {

        /**
         * Formats to day precision, so two timestamps on the same calendar day give equal strings.
         */
        DateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");
        private HashMap<String, Bitmap> bitmapCache;
        private LruCache<String, ImageSize> imageCache;
        private Bitmap placeholderBitmap;

        public MessageAdapter(Cursor c) {
            super(SendMessageActivity.this, c, false);
            bitmapCache = new HashMap<String, Bitmap>();
            placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.pic_phonebook_no_image);
            // Keeps the dimensions of at most 100 image paths before the least recently used one
            // is evicted.
            imageCache = new LruCache<String, ImageSize>(
                    100);
        }

        /**
         * Compares this row's day with the previous row's day, moving the cursor back one and then
         * restoring it for the rest of bindView. Row 0 has no previous row, so it gets a header.
         * For example, rows at 23:50 and at 00:10 the next day format differently, so the second
         * row starts a new header.
         */
        public boolean isNewDate(Cursor cursor) {
            String previousDate = "";
            int currentPos = cursor.getPosition();
            String currentDate = dateFormat
                    .format(Long.valueOf(cursor.getLong(cursor
                            .getColumnIndex("date"))));
            if (cursor.moveToPosition(currentPos - 1)) {
                previousDate = dateFormat.format(Long.valueOf(cursor
                        .getLong(cursor
                                .getColumnIndex("date"))));
            }
            cursor.moveToPosition(currentPos);
            return previousDate.equalsIgnoreCase("")
                    || !currentDate.equalsIgnoreCase(previousDate);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            final MessageViewHolder holder = (MessageViewHolder) view.getTag();
            final String content = cursor.getString(cursor
                    .getColumnIndex("messagecontent"));
            cursor.getLong(cursor
                    .getColumnIndex("_id"));
            final String number = cursor.getString(cursor
                    .getColumnIndex("number"));
            final Long date = cursor.getLong(cursor
                    .getColumnIndex("date"));

            final short messageType = cursor.getShort(cursor
                    .getColumnIndex("messagetype"));

            int deliveryStatus = cursor.getInt(cursor
                    .getColumnIndex("deliverystatus"));

            // Content beginning with "[file]:" carries a local file path after the prefix. Any
            // other content is shown as text.
            final String prefix = "[file]:";
            final String path;
            if (content.startsWith(prefix)) {
                path = content.substring(prefix.length());
            } else {
                path = null;
            }
            // The header says "today" or "yesterday" when it matches, where yesterday is taken as
            // the moment exactly 24 hours before now. Older rows show the formatted day.
            if (isNewDate(cursor)) {
                String currentDate = dateFormat
                        .format(Long.valueOf(cursor.getLong(cursor
                                .getColumnIndex("date"))));
                String todaysDate = dateFormat.format(new Date());
                String yesterdayDate = dateFormat.format(new Date(System
                        .currentTimeMillis() - 24 * 60 * 60 * 1000));
                if (currentDate.equals(todaysDate)) {
                    currentDate = getString(R.string.today);
                } else if (currentDate.equals(yesterdayDate)) {
                    currentDate = getString(R.string.yesterday);
                }
                holder.timeHeader.setVisibility(View.VISIBLE);
                holder.timeHeaderText.setText(currentDate);
            } else {
                holder.timeHeader.setVisibility(View.GONE);
            }
            // Type 1 rows use the "he" layout with the sender's name, type 0 rows use the "me"
            // layout with a delivery icon, and type 2 rows show only the system text.
            if (messageType == 1) {
                holder.meLayout.setVisibility(View.GONE);
                holder.heLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
                if (path == null) {
                    holder.messageHe.setText(EmoticonList.toSpannable(context, content));
                    holder.messageHe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageHe.setVisibility(View.GONE);
                }
                holder.timeHe.setText(DateFormat.getTimeInstance(
                        DateFormat.SHORT).format(new Date(date)));
                // Each sender's display name is looked up once and cached, falling back to the
                // number itself.
                if (nameCache.get(number) == null) {
                    String name = ContactLookup.getContactName(
                            SendMessageActivity.this, number);
                    if (name == null || name.equals("")) {
                        nameCache.put(number, number);
                    } else {
                        nameCache.put(number, name);
                    }
                }
                holder.contactNameHe.setText(nameCache.get(number));
                // Opens the options popup beside the bubble. It also records the text, the date
                // and the chat's contactNumber in the static forwarding fields, which are read
                // after the contact picker returns.
                holder.heLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        leftRect = getViewScreenRect(holder.heLayout);
                        if (leftRect.top < statusBarTop) {
                            leftRect.top = statusBarTop;
                        }
                        // The popup's left edge sits 190 dp left of the bubble's right edge and 40
                        // dp above its top. At density 2, a right edge at 600 px and a top at 300
                        // px give x = 220 and y = 220.
                        messageOptionsPopup.showAtLocation(holder.messageHe,
                                Gravity.NO_GRAVITY, leftRect.right
                                        + popupLeftOffset, leftRect.top
                                        + popupYOffset);
                        forwardText = content;
                        forwardNumber = contactNumber;
                        forwardDate = date;
                        return false;
                    }
                });

                // Opens the attached file when it still exists and shows a toast when it is
                // missing. Text-only rows have a null path, so the click does nothing.
                holder.multimediaHe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                openFile(file);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                holder.audioContentHe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                openFile(file);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });

            } else if (messageType == 0) {
                holder.heLayout.setVisibility(View.GONE);
                holder.meLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
                if (path == null) {
                    holder.messageMe.setText(EmoticonList.toSpannable(context, content));
                    holder.messageMe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageMe.setVisibility(View.GONE);
                }
                holder.timeMe.setText(DateFormat.getTimeInstance(
                        DateFormat.SHORT).format(new Date(date)));
                // Icons for delivery statuses: 404 failed, 200 sent, 100 pending, -1 trying. Any
                // other value leaves whatever icon the recycled row had.
                if (deliveryStatus == 404) {
                    holder.deliveryStatus
                            .setImageResource(R.drawable.ims_sending_failed);
                } else if (deliveryStatus == 200) {
                    holder.deliveryStatus
                            .setImageResource(R.drawable.ims_sending_success);
                } else if (deliveryStatus == 100) {
                    holder.deliveryStatus
                            .setImageResource(R.drawable.ims_sending_pending);
                } else if (deliveryStatus == -1) {
                    holder.deliveryStatus
                            .setImageResource(R.drawable.ims_sending_trying);
                }
                holder.meLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        rightRect = getViewScreenRect(holder.meLayout);
                        if (rightRect.top < statusBarTop) {
                            rightRect.top = statusBarTop;
                        }
                        // For outgoing bubbles the popup starts 5 dp right of the bubble's left
                        // edge, at the same 40 dp above its top.
                        messageOptionsPopup.showAtLocation(holder.messageMe,
                                Gravity.NO_GRAVITY, rightRect.left
                                        + popupRightOffset, rightRect.top
                                        + popupYOffset);
                        forwardText = content;
                        forwardNumber = contactNumber;
                        forwardDate = date;
                        return false;
                    }
                });

                holder.multimediaMe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                openFile(file);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                holder.audioContentMe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (path != null) {
                            File file = new File(path);
                            if (file.exists()) {
                                openFile(file);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
            } else if (messageType == 2) {
                holder.heLayout.setVisibility(View.GONE);
                holder.meLayout.setVisibility(View.GONE);
                holder.systemMessageView.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(content);
            }
            // Status 1000 shows an empty square instead of the media. With contentWidth 630 and a
            // 30 dp margin of 90 px at density 3, its edge is 630 / 2 - 180 = 135 px.
            if (path != null) {
                RelativeLayout multimediaLayout = (messageType == 0) ? holder.multimediaMe
                        : holder.multimediaHe;
                if (deliveryStatus == 1000) {
                    multimediaLayout.setVisibility(View.VISIBLE);
                    int margin = ImageUtils.dpToPx(30.0F, SendMessageActivity.this);
                    int padding = margin * 2;
                    LayoutParams params = new LayoutParams(
                            contentWidth / 2 - padding, contentWidth / 2
                                    - padding);
                    params.setMargins(margin, margin, margin, margin);
                    ImageView imageView = new RecyclingImageView(
                            SendMessageActivity.this);
                    imageView.setLayoutParams(params);

                    multimediaLayout.removeAllViews();
                    multimediaLayout.addView(imageView);
                } else {
                    // The kind of media comes from the MIME type of the file name's extension, so
                    // a missing file is still classified. The image and video cases use
                    // file.exists() to choose between real content and a placeholder.
                    File file = new File(path);
                    int mediaType = getMediaType(file);
                    if (mediaType == 100) {
                        showImageThumb(multimediaLayout, path, file.exists());
                    } else if (mediaType == 101) {
                        showVideoThumb(multimediaLayout, path, file.exists());
                    } else if (mediaType == 102) {
                        registerAudio(holder, messageType, path);
                    } else {
                        showFileIcon(multimediaLayout, path);
                    }

                    // Audio rows use their own layout; hide it for other media
                    // types since list rows are recycled
                    if (mediaType != 102) {
                        holder.audioContentHe.setVisibility(View.GONE);
                        holder.audioContentMe.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.multimediaMe.setVisibility(View.GONE);
                holder.multimediaHe.setVisibility(View.GONE);
                holder.audioContentHe.setVisibility(View.GONE);
                holder.audioContentMe.setVisibility(View.GONE);
            }
            // reached the top of the list: load the next page of messages
            if (cursor.getPosition() == 0 && !reachedEnd) {
                pageNumber++;
                loadingMore = true;
                getSupportLoaderManager().restartLoader(0, null,
                        SendMessageActivity.this);
            }
            // An incoming row whose number had its avatar updated reloads the picture once. The
            // number is then removed, so later rows for it use the cache again.
            if (messageType == 1) {
                if (imageUpdatedNumbers.contains(number)) {
                    loadContactImage(number, holder, context, true);
                    imageUpdatedNumbers.remove(number);
                } else {
                    loadContactImage(number, holder, context, false);
                }
            } else if (messageType == 0) {
                loadOwnImage(holder, context, false);
            }
        }

        /**
         * bitmapCache stores null for numbers without a picture. containsKey then tells "no
         * picture" apart from "not looked up", and the lookup is not repeated; loadNew bypasses
         * both cases.
         */
        private void loadContactImage(String number, MessageViewHolder holder,
                Context context, boolean loadNew) {
            if (!bitmapCache.containsKey(number) || loadNew) {
                Bitmap cached = ImageUploader.getProfilePicture(context,
                        number, avatarSize, avatarSize);
                if (cached == null) {
                    bitmapCache.put(number, null);
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                } else {
                    Log.d("MobileDialer", "bitmap he width " + cached.getWidth()
                            + " height " + cached.getHeight());
                    bitmapCache.put(number, cached);
                    holder.contactImageHe.setImageBitmap(cached);
                }
            } else {
                Bitmap cached = bitmapCache.get(number);
                if (cached != null) {
                    holder.contactImageHe.setImageBitmap(cached);
                } else {
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                }
            }
        }

        /**
         * Works the same way as loadContactImage, but for the user's own picture under the fixed
         * key "ownimage".
         */
        private void loadOwnImage(MessageViewHolder holder, Context context,
                boolean loadNew) {
            if (!bitmapCache.containsKey("ownimage") || loadNew) {
                Bitmap bitmap = ImageUploader.getOwnProfilePicture(context,
                        avatarSize, avatarSize);
                if (bitmap != null) {
                    Log.d("MobileDialer",
                            "bitmap me width " + bitmap.getWidth() + " height "
                                    + bitmap.getHeight());
                    holder.contactImageMe.setImageBitmap(bitmap);
                    bitmapCache.put("ownimage", bitmap);
                } else {
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                    bitmapCache.put("ownimage", null);
                }
            } else {
                Bitmap cached = bitmapCache.get("ownimage");
                if (cached != null) {
                    holder.contactImageMe.setImageBitmap(cached);
                } else {
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                }
            }
        }

        /**
         * Inflates a row that contains every layout variant, and stores a holder with all its
         * views as the tag for bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.ims_message_row,
                    null);
            MessageViewHolder messageViewHolder = new MessageViewHolder();
            messageViewHolder.heLayout = (RelativeLayout) view
                    .findViewById(R.id.he);
            messageViewHolder.meLayout = (RelativeLayout) view
                    .findViewById(R.id.me);
            messageViewHolder.timeHeader = (LinearLayout) view
                    .findViewById(R.id.time_header);
            messageViewHolder.timeHeaderText = (TextView) view
                    .findViewById(R.id.time_header_text);
            messageViewHolder.messageHe = (TextView) view
                    .findViewById(R.id.message_he);
            // Lets links inside the spannable message text respond to taps.
            messageViewHolder.messageHe.setMovementMethod(LinkMovementMethod
                    .getInstance());

            messageViewHolder.timeHe = (TextView) view
                    .findViewById(R.id.time_he);
            messageViewHolder.messageMe = (TextView) view
                    .findViewById(R.id.message_me);
            messageViewHolder.messageMe.setMovementMethod(LinkMovementMethod
                    .getInstance());
            messageViewHolder.timeMe = (TextView) view
                    .findViewById(R.id.time_me);
            messageViewHolder.deliveryStatus = (ImageView) view
                    .findViewById(R.id.delivery_status);
            messageViewHolder.contactImageMe = (ImageView) view
                    .findViewById(R.id.contact_image_me);
            messageViewHolder.contactImageHe = (ImageView) view
                    .findViewById(R.id.contact_image_he);
            messageViewHolder.systemMessageView = (TextView) view
                    .findViewById(R.id.system_message_text_view);
            messageViewHolder.contactNameHe = (TextView) view
                    .findViewById(R.id.contact_name_he);
            messageViewHolder.multimediaMe = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_me);
            messageViewHolder.multimediaHe = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_he);
            messageViewHolder.audioContentMe = (LinearLayout) view
                    .findViewById(R.id.audio_file_content_layout_me);
            messageViewHolder.audioContentHe = (LinearLayout) view
                    .findViewById(R.id.audio_file_content_layout_he);
            messageViewHolder.audioIconMe = (ImageView) view
                    .findViewById(R.id.audio_play_pause_icon_me);
            messageViewHolder.audioIconHe = (ImageView) view
                    .findViewById(R.id.audio_play_pause_icon_he);
            messageViewHolder.playPauseMe = (TextView) view
                    .findViewById(R.id.play_pause_textview_me);
            messageViewHolder.playPauseHe = (TextView) view
                    .findViewById(R.id.play_pause_textview_he);
            messageViewHolder.durationMe = (TextView) view
                    .findViewById(R.id.duration_and_message_textview_me);
            messageViewHolder.durationHe = (TextView) view
                    .findViewById(R.id.duration_and_message_textview_he);

            view.setTag(messageViewHolder);
            return view;
        }

        /**
         * Fits the image to the content width and caps its height at half the screen. For example,
         * with contentWidth 630, a 1260×2000 image gives multiplierW 0.5 and height 1000. With
         * screenHeight 1920 that is capped to 960, so multiplierH is 0.48 and the width is
         * ceil(604.8) = 605. The file's dimensions are read once per path and then kept in the
         * LRU.
         */
        private void showImageThumb(RelativeLayout layout, String imageFilePath,
                boolean exists) {
            layout.setVisibility(View.VISIBLE);
            ImageView imageView = new RecyclingImageView(SendMessageActivity.this);
            LayoutParams params;
            float multiplier = 1f;
            if (exists) {
                ImageSize size = getCachedImage(imageFilePath);
                if (size == null) {
                    size = ImageUtils.getImageSize(imageFilePath);
                    cacheImage(imageFilePath, size);
                }

                float multiplierW = (float) contentWidth / size.width;
                float multiplierH = 1f;
                int height = (int) Math.ceil(size.height * multiplierW);
                int width = contentWidth;
                if (height > screenHeight / 2) {
                    height = screenHeight / 2;
                    multiplierH = (float) height / size.height;
                    width = (int) Math.ceil(size.width * multiplierH);
                }
                // multiplier goes only to the log below and does not affect the layout.
                if (multiplierW < 1f || multiplierH < 1f) {
                    multiplier = 0.4f;
                }

                params = new LayoutParams(width, height);

            } else {
                params = new LayoutParams(thumbnailSize, thumbnailSize);
            }
            imageView.setLayoutParams(params);

            imageView.setScaleType(ScaleType.FIT_XY);

            layout.removeAllViews();
            layout.addView(imageView);
            if (exists) {
                Log.d("MobileDialer", "Size multi " + multiplier);
                // The fetcher decodes in the background, showing placeholderMedium until the image
                // is ready. A missing file gets a thumbnailSize square with the placeholder
                // instead.
                imageFetcher.loadImage(imageFilePath, imageView);
            } else {
                imageView.setImageBitmap(placeholderMedium);
            }
        }

        /**
         * Shows a square thumbnail with a centred play overlay. The frame is read from the file
         * during the bind itself, and the video placeholder is used when the file is missing,
         * external storage is unavailable or no frame can be read.
         */
        private void showVideoThumb(RelativeLayout layout, String videoFilePath,
                boolean exists) {
            layout.setVisibility(View.VISIBLE);
            ImageView playButton = new RecyclingImageView(SendMessageActivity.this);
            RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playButton.setLayoutParams(playButtonParams);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    thumbnailSize, thumbnailSize);
            ImageView imageView = new ImageView(SendMessageActivity.this);

            imageView.setLayoutParams(params);

            imageView.setScaleType(ScaleType.CENTER_CROP);
            layout.removeAllViews();
            layout.addView(imageView);
            layout.addView(playButton);

            playButton
                    .setImageResource(R.drawable.av_play_over_video_holo_dark);
            if (!exists || !StorageUtils.isExternalStorageAvailable()) {
                imageView.setImageBitmap(placeholderVideo);
            } else {
                // A frame of the video, or the placeholder when none can be read.
                Bitmap frame = null;
                try {
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    metadataRetriever.setDataSource(videoFilePath);
                    frame = metadataRetriever.getFrameAtTime();
                    metadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imageView.setImageBitmap(frame != null ? frame : placeholderVideo);
            }
        }

        /**
         * Each bind creates a fresh item bound to this row's views and replaces the map entry for
         * the path, so openFile acts on the item that matches the row currently shown.
         */
        private void registerAudio(MessageViewHolder holder, int messageType,
                String path) {
            AudioItem item = new AudioItem(path);
            if (messageType == 0) {
                item.setIconView(holder.audioIconMe);
                item.setLabelView(holder.playPauseMe);
                item.setDurationView(holder.durationMe);
                holder.audioContentMe.setVisibility(View.VISIBLE);
                // hide the multimedia layout so it does not overlap the audio
                // layout inside the relative layout
                holder.multimediaMe.setVisibility(View.GONE);
            } else {
                item.setIconView(holder.audioIconHe);
                item.setLabelView(holder.playPauseHe);
                item.setDurationView(holder.durationHe);
                holder.audioContentHe.setVisibility(View.VISIBLE);
                // hide the multimedia layout so it does not overlap the audio
                // layout inside the relative layout
                holder.multimediaHe.setVisibility(View.GONE);
            }
            audioItems.put(path, item);
        }

        /**
         * Generic attachments show the large file icon at its natural size.
         */
        private void showFileIcon(RelativeLayout layout, String filePath) {
            layout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView imageView = new ImageView(SendMessageActivity.this);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ScaleType.FIT_XY);
            layout.removeAllViews();
            layout.addView(imageView);
            imageView.setImageBitmap(fileIconBig);
        }

        /**
         * Audio is played or stopped in place through the item registered for the file's absolute
         * path, and nothing happens when there is none. Other types go to an external viewer, and
         * a file with no known type only gets a toast.
         */
        private void openFile(File file) {
            String mimeType = getMimeType(file);
            Log.d("Tkoval", "File Name " + file.getName() + " Type " + mimeType);
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    try {
                        String filePath = file.getAbsolutePath();
                        Log.i("bram", "filePath: " + filePath);
                        AudioItem item = audioItems.get(filePath);
                        if (item != null) {
                            if (item.isPlaying()) {

                                audioPlayer.stopPlaying(item);
                            } else {
                                if (audioPlayer == null) {
                                    audioPlayer = new AudioPlayer();
                                }

                                audioPlayer.play(item);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Bram", "Exception in opening audio file");
                    }
                } else {
                    // Anything that is not audio goes to whatever app handles ACTION_VIEW for this
                    // MIME type. When no app can handle it, a toast says so.
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_can_open_file,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.d("Tkoval", "Showing alert dialog: can not determine file type");
                Toast.makeText(getApplicationContext(),
                        R.string.can_not_determine_file_type,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Maps the MIME type to 100 for images, 101 for video, 102 for audio and 103 for anything
         * else, including an unknown type. A substring test is used, so "image/png" gives 100.
         */
        private int getMediaType(File file) {
            int toReturn = 103;
            String mimeType = getMimeType(file);
            if (mimeType != null) {
                if (mimeType.contains("image")) {
                    toReturn = 100;
                } else if (mimeType.contains("video")) {
                    toReturn = 101;
                } else if (mimeType.contains("audio")) {
                    toReturn = 102;
                }
            }
            return toReturn;
        }

        /**
         * Only the first size stored for a path is kept. A later call for the same path leaves the
         * entry unchanged.
         */
        private void cacheImage(String imageFilePath, ImageSize size) {
            if (getCachedImage(imageFilePath) == null) {
                imageCache.put(imageFilePath, size);
            }
        }

        private ImageSize getCachedImage(String imageFilePath) {
            return imageCache.get(imageFilePath);
        }

        /**
         * Takes the extension from the file's URL form and looks it up in the platform MIME map,
         * so "clip.mp4" gives "video/mp4". A name with no extension or an unknown extension gives
         * null.
         */
        private String getMimeType(File file) {
            String mimeType = null;

            try {
                String fileURLString = file.toURI().toURL().toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(fileURLString);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e("MobileDialer", "Eexeption in determineFileMimeType");
            }
            return mimeType;
        }

    }

    /**
     * Loader id 0 runs loadCursor in the background. The query reads pageNumber and the static
     * chat fields when the load runs, so a restart after pageNumber++ uses the larger limit.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id,
            Bundle args) {
        return new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                Cursor cursor = null;
                try {
                    // One-to-one chats and groups still waiting for an id query by number. Groups
                    // with an id query by group id.
                    if (!isGroupChat || groupId == null) {
                        cursor = dbHelper.getMessages(contactNumber, pageNumber
                                * pageSize);
                    } else {
                        cursor = dbHelper.getGroupMessages(groupId, pageNumber
                                * pageSize);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    loadedCount = cursor.getCount();
                    // The cursor is registered against CallLogDatabase.MESSAGE_URI.
                    registerContentObserver(cursor, CallLogDatabase.MESSAGE_URI);
                }
                return cursor;
            }
        };
    }

    /**
     * Set by bindView when it asks for another page. It enables the scroll handling in
     * onLoadFinished.
     */
    private boolean loadingMore = false;
    /**
     * Row index that onLoadFinished selects after an older page arrives: the new row count when it
     * is below pageSize, otherwise pageSize.
     */
    private int firstVisiblePosition = 0;

    /**
     * A load with fewer than pageSize rows marks the end. For example, with pageSize 50, page 2
     * returning 80 rows is not the end and selects row 50. If page 3 then returns the same 80,
     * loadedCount equals lastCount, so reachedEnd is set and the list jumps to row 0.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor data) {
        if (data != null) {
            messageAdapter.swapCursor(data);
            if (loadedCount < pageSize) {
                firstVisiblePosition = loadedCount;
                reachedEnd = true;
            } else {
                firstVisiblePosition = pageSize;
                reachedEnd = false;
            }
            Log.d("Position", "" + firstVisiblePosition);
            if (loadingMore) {
                // After a send, the list jumps to index loadedCount, past the last row, so the
                // newest message shows. The jump is posted so it runs after the list has taken in
                // the new cursor.
                if (scrollToEnd) {
                    messageList.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("Going to position", "" + loadedCount);
                            messageList.setSelection(loadedCount);
                        }
                    });
                    lastCount = data.getCount();
                } else if (pageNumber != previousPageNumber
                        && loadedCount != lastCount) {
                    messageList.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("Going to position", "" + firstVisiblePosition);
                            messageList.setSelection(firstVisiblePosition);
                        }
                    });
                    lastCount = data.getCount();
                } else if (pageNumber != previousPageNumber
                        && loadedCount == lastCount) {
                    // The page grew but no rows were added, so there is nothing older left to
                    // load.
                    reachedEnd = true;
                    messageList.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d("Going to position", "0");
                            messageList.setSelection(0);
                        }
                    });
                } else if (pageNumber == previousPageNumber
                        && loadedCount == previousPageNumber) {
                    reachedEnd = true;
                }

            }
            // Both values are reset on every finished load, so the next load compares against this
            // one.
            scrollToEnd = false;
            previousPageNumber = pageNumber;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader resets, so the list no longer reads from it.
        messageAdapter.swapCursor(null);
    }

    /**
     * Static, so the loader and other components read the current chat without a reference to this
     * activity.
     */
    public static String contactNumber = "";
    /**
     * Set by sendMessage and consumed by the next finished load, which then scrolls to the newest
     * row.
     */
    public static boolean scrollToEnd = false;
    private String[] groupMembers = null;
    private FrameLayout emoPadContainer;

    /**
     * Sends only while registered, and ignores empty text. A group with an id uses the group
     * command, and everything else goes to the normalized contactNumber. Clearing the input
     * afterwards also hides the send button through the text watcher.
     */
    private void sendMessage() {
        final String message = messageInput.getText().toString();
        if (SIPProvider.registered) {
            String str = messageInput.getText().toString();
            if (!str.equals("")) {
                scrollToEnd = true;
                if (groupId == null) {
                    sendDialerGuiPairIntent("outgoingmessage",
                            dbHelper.normalizeNumber(contactNumber), message);
                } else {
                    sendDialerGuiPairIntent("outgoinggroupmessage", groupId,
                            message);
                }
                messageInput.setText("");
            }
        } else {
            Toast.makeText(this, R.string.dialer_not_registered,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Files always go to contactNumber. In group chats the file and sound buttons are hidden in
     * onCreate.
     */
    private void sendFile(String path) {
        if (SIPProvider.registered) {
            sendDialerGuiPairIntent("outgoingfile",
                    dbHelper.normalizeNumber(contactNumber), path);
        } else {
            Toast.makeText(this, R.string.dialer_not_registered,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the emoticon's shortcut text at the end of the input, keeping the view's state.
     */
    @Override
    public void onEmoClick(int index) {
        Emoticon emoticon = EmoticonList.emoticons.get(index);
        messageInput
                .setTextKeepState(messageInput.getText() + emoticon.shortcut);
    }

    /**
     * Options 0 to 3 start a photo capture, a video capture, a gallery pick or the file chooser
     * (request 102). Option 4 does nothing.
     */
    @Override
    public void onOptionClicked(int option) {
        if (option == 0) {
            captureImage();
        } else if (option == 1) {
            captureVideo();
        } else if (option == 4) {

        } else if (option == 3) {
            Intent intent = new Intent(this, FileChooserActivity.class);
            startActivityForResult(intent, 102);
        } else if (option == 2)
        {
            pickImageFromGallery();
        }
    }

    /**
     * A finished recording closes the tool panel and is sent as a file. A null path means there is
     * nothing to send.
     */
    @Override
    public void onRecordingFinished(String path) {
        if (path != null) {
            Log.d("MobileDialer", "Audio file path " + path);
            emoPadContainer.setVisibility(View.GONE);
            sendFile(path);
        }
    }

    /**
     * busyDialogShown keeps to one dialog at a time. Only the OK button clears it, and touches
     * outside do not cancel the dialog.
     */
    public void showUserBusyDialog() {
        if (busyDialogShown) {
            return;
        }
        busyDialogShown = true;
        final Dialog dialog = new Dialog(SendMessageActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.user_busy_dialog);
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        Button dialogButtonOK = (Button) dialog
                .findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                busyDialogShown = false;
            }
        });
        dialog.show();
    }

    /**
     * Posted through the main-thread handler, so the view is updated on that thread whichever
     * thread calls. handler must exist first, which is why onCreate creates it before calling
     * this.
     */
    public void setInfoText(final String text) {
        handler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(text);
            }
        });
    }

    /**
     * Picks the active or inactive drawable now and applies it on the main thread, like
     * setInfoText.
     */
    public void setRegistrationImage(final boolean state) {
        final int id = state ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            public void run() {
                ((ImageView) findViewById(R.id.registration_status))
                        .setBackgroundResource(id);
            }
        });
    }

    /**
     * Sends one string under the command name on the dialer GUI action.
     */
    private void sendDialerGuiIntent(String intentName, String data) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(intentName, data);
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(i);
    }

    /**
     * Sends two strings as a two-element array under the command name, for commands that need a
     * target and a value.
     */
    private void sendDialerGuiPairIntent(String intentName, String data1,
            String data2) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(intentName, new String[] { data1, data2 });
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(i);
    }

    /**
     * Width in dp reserved beside media content, subtracted from the screen width in initViews.
     */
    private static float previewSizeDp = 150;
    /**
     * groupId and isGroupChat are static, so the loader, the receiver and other components share
     * them.
     */
    public static String groupId;
    public static boolean isGroupChat;
    private boolean busyDialogShown;
    private Handler handler;
    private String groupName;
    com.elvalio.itelmobiledialer.database.CallLogDatabase dbHelper;
    private SharedPreferences preferences;

    private int avatarSize;

    /**
     * Replaces any fragment already tagged "dialog" and adds the change to the back stack. The
     * busy flag goes into this activity's own preferences file, not the shared "MobileDialer" one
     * used by the call button.
     */
    private void showGroupMembersDialog(String[] members) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        android.support.v4.app.Fragment prev = getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        getPreferences(SendMessageActivity.MODE_PRIVATE)
                .edit()
                .putBoolean("user_busy_in_send_message",
                        true).commit();
        GroupMembersDialog newFragment = GroupMembersDialog.newInstance(
                members, groupName, groupId);
        newFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * Shows the options row when it is gone and hides it otherwise. The menu button,
     * onPrepareOptionsMenu and the option buttons all use it.
     */
    private void toggleOptionsLayout() {
        if (optionsLayout.getVisibility() == View.GONE) {
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Forwarding source filled by a long-press. forwardText is later passed as "compose" to the
     * chat opened for the picked contact.
     */
    public static String forwardText = "";
    public static String forwardNumber = "";
    public static Long forwardDate;

    /**
     * Handles each request code separately, then checks any returned data for a "Return Action"
     * result. For 1001 in a group, the picked numbers are joined with ";", so ["111","222"]
     * becomes "111;222".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) { // Add people in group selection
            if (resultCode == RESULT_OK) {
                ArrayList<String> selectedNumbers = data
                        .getStringArrayListExtra(
                                "selectednumbers");
                String groupName = data
                        .getStringExtra("groupname");
                if (isGroupChat) {
                    sendDialerGuiPairIntent(
                            "addgroupmember",
                            groupId,
                            DurationFormatter.join(";",
                                    selectedNumbers
                                            .toArray(new String[selectedNumbers
                                                    .size()])));
                } else {
                    // Adding people to a one-to-one chat closes this screen and opens a new group
                    // with the picked numbers plus the current contact.
                    finish();
                    selectedNumbers.add(contactNumber);
                    openNewGroupChat(groupName, selectedNumbers);
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> selectedNumbers = data
                        .getStringArrayListExtra(
                                "selectednumbers");
                sendDialerGuiPairIntent(
                        "removegroupmember",
                        groupId,
                        DurationFormatter.join(";",
                                selectedNumbers
                                        .toArray(new String[selectedNumbers
                                                .size()])));
            }
        } else if (requestCode == 100) { // Forward message
            if (resultCode == RESULT_OK) { // Contact picked
                String number = data.getStringExtra("number");
                Intent intent = new Intent(this, SendMessageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("number", number);
                intent.putExtra("compose", forwardText);
                startActivity(intent);
            } else if (resultCode == RESULT_CANCELED) { // Cancelled
                Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (currentMediaPath != null) {
                    addMediaToGallery(currentMediaPath);
                    Log.d("MobileDialer",
                            "On activity result ok for image capture");
                    Log.d("MobileDialer", "Current photo path : "
                            + currentMediaPath);
                    sendFile(currentMediaPath);
                } else {
                    Toast.makeText(this, R.string.something_went_wrong,
                            Toast.LENGTH_SHORT).show();
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),
                        R.string.image_capture_cancelled, Toast.LENGTH_SHORT)
                        .show();
                deleteMediaFile(currentMediaPath);
                Log.d("MobileDialer", "Image capture canceled");
            }

        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                String filePath = FileUtils
                        .getFilePathFromUri(this, data.getData());
                sendFile(filePath);
                Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        R.string.file_selection_cancelled, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                Log.d("MobileDialer", "On activity result ok for Video capture");
                currentMediaPath = getFilePathFromUri(this, data.getData());
                Log.d("MobileDialer", "Current video path " + currentMediaPath);
                sendFile(currentMediaPath);

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),
                        R.string.video_capture_cancelled, Toast.LENGTH_SHORT)
                        .show();
                deleteMediaFile(currentMediaPath);
                Log.d("MobileDialer", "Video capture canceled");
            }
        } else if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Log.d("MobileDialer", "Uri " + uri);
                String filePath = FileUtils.getFilePathFromUri(this, uri);
                Log.d("MobileDialer", "File path " + filePath);
                if (filePath != null && filePath.length() != 0 && FileChooserUtil.isLocal(filePath)) {
                    sendFile(filePath);
                } else {
                    Toast.makeText(
                            this,
                            R.string.selected_file_is_not_locally_stored,
                            Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        R.string.image_selection_cancelled, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // Checked after the per-code handling, for results from any request.
        if (data == null) {
            return;
        }

        if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
            final String numberPicked = data.getStringExtra("NumberPicked");
            Intent intent = new Intent(this, SendMessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Non-digits are removed from the picked number, so "+12 34-56" becomes "123456".
            intent.putExtra("number", numberPicked.replaceAll("\\D", ""));
            intent.putExtra("compose", forwardText);
            startActivity(intent);
        }
    }

    /**
     * Starts a fresh chat screen in group mode with create_group set, so that instance sends the
     * create request from its own onCreate.
     */
    private void openNewGroupChat(String groupName,
            ArrayList<String> selectedNumbers) {
        Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("selectednumbers", selectedNumbers
                .toArray(new String[selectedNumbers.size()]));
        intent.putExtra("groupname", groupName);
        intent.putExtra("create_group", true);
        startActivity(intent);
    }

    /**
     * Members are joined with ";" and sent together with the group name as a two-element array.
     */
    private void sendCreateGroupIntent(String[] selectedNumbers, String groupName) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(
                "creategroup",
                new String[] {
                        DurationFormatter.join(";", selectedNumbers), groupName });
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(i);
    }

    /**
     * The options menu key toggles the custom options row instead of showing a system menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        toggleOptionsLayout();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Used when the group denies sending: both the input bar and the menu button disappear.
     */
    private void hideSendingLayout() {
        menuButton.setVisibility(View.GONE);
        findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
    }

    private void showSendingLayout() {
        menuButton.setVisibility(View.VISIBLE);
        findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Devices before HONEYCOMB_MR2 use the older Display.getWidth. Later ones read the width from
     * getSize.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return width;
    }

    /**
     * Converts the popup offsets from dp to pixels. At density 2 they are -80, -380 and 10 px.
     */
    private void initDimensions() {
        popupYOffset = -(int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                        .getDisplayMetrics()));
        popupLeftOffset = -(int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 190, getResources()
                        .getDisplayMetrics()));
        popupRightOffset = (int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                        .getDisplayMetrics()));
    }

    @Override
    public void onDismiss() {
        // The popup sets the static pendingForwardPicker. Closing it then opens the contact picker
        // for forwarding, whose result returns under request code 100.
        if (pendingForwardPicker) {
            // The flag is cleared before the picker starts, so later dismissals of the popup do
            // not open it again.
            pendingForwardPicker = false;
            Intent intent = new Intent(this,
                    SubscribedContactsPickerActivity.class);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Gives the view's bounds in screen pixels from its on-screen position and size. It returns
     * null for a null view or a failed lookup.
     */
    public Rect getViewScreenRect(View view) {
        int[] locationOnScreen = new int[2];
        if (view == null) {
            return null;
        }
        try {
            view.getLocationOnScreen(locationOnScreen);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = locationOnScreen[0];
        rect.top = locationOnScreen[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    public static boolean pendingForwardPicker = false;
    private ImageFetcher imageFetcher;
    private int thumbnailSize;
    private int screenHeight;
    private int screenWidth;
    private int contentWidth;
    private Bitmap placeholderMedium;
    private Bitmap placeholderVideo;
    private Bitmap fileIconBig;
    private Bitmap audioIcon;

    /**
     * The picked image returns under request 104. A failure to start, such as no matching app, is
     * only printed.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, 104);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only when a camera app can take the intent. The target file is created first and its
     * path kept in currentMediaPath, and the camera writes there through EXTRA_OUTPUT. The result
     * comes back as request 101.
     */
    private void captureImage() {
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e("MobileDialer", "" + ex);
            }
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent,
                        101);
            }
        }

    }

    private void captureVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            // The camera makes the video file itself, so a cancelled capture has no file of
            // ours to delete; an earlier photo's path must not be deleted in its place.
            currentMediaPath = null;
            startActivityForResult(takeVideoIntent,
                    103);
        }

    }

    /**
     * Static, so the path survives to onActivityResult even if a new instance of this screen
     * handles the result.
     */
    private static String currentMediaPath;

    /**
     * The name is "JPEG_" plus a GMT timestamp in yyyyMMdd_HHmmss form, then "_", the random part
     * that createTempFile adds, and ".jpg". The file goes in the public Pictures folder, or in a
     * "Pictures" folder under external storage when that check fails.
     */
    private File createImageFile() throws IOException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStamp = simpleDateFormat.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File picturesDirectory;
        if (StorageUtils.isExternalStorageAvailable()) {
            picturesDirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!picturesDirectory.exists()) {
                picturesDirectory.mkdir();
            }
        } else {
            picturesDirectory = new File(Environment
                    .getExternalStorageDirectory(), "Pictures");
            if (!picturesDirectory.exists()) {
                picturesDirectory.mkdir();
            }

        }
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                picturesDirectory /* directory */
        );

        currentMediaPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Id of the tool button that last opened the panel. Pressing the same button while the panel
     * shows closes it, and any other button swaps the fragment.
     */
    private int lastToolButtonId;
    private HashMap<String, String> nameCache;
    private HashSet<String> imageUpdatedNumbers;

    /**
     * Replaces the fragment in emoPadContainer with the one for the pressed button, or hides the
     * container when the same button is pressed again.
     */
    private void toggleToolPanel(View view) {
        if (lastToolButtonId == view.getId()
                && emoPadContainer.getVisibility() == View.VISIBLE) {
            emoPadContainer.setVisibility(View.GONE);
        } else {
            lastToolButtonId = view.getId();
            emoPadContainer.setVisibility(View.VISIBLE);
            if (view.getId() == R.id.button_emoticon) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container,
                                new EmoPadFragment(), "emopadfragment")
                        .commit();
            } else if (view.getId() == R.id.button_filetransfer) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container,
                                new MultimediaShareFragment(),
                                "filetransferfragment")
                        .commit();
            } else if (view.getId() == R.id.button_sound) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.emo_pad_container,
                                new SoundRecorderFragment(),
                                "soundrecorderfragment")
                        .commit();
            }

        }
    }

    /**
     * Asks the media scanner to add the file, so a captured photo shows up in the gallery.
     */
    private void addMediaToGallery(String filePath) {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file;
        try {
            file = new File(filePath);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
            e.printStackTrace();
        }

    }

    /**
     * A null path is ignored. A failed delete is only printed.
     */
    private void deleteMediaFile(String path) {
        if (path == null) {
            return;
        }
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file path from MediaStore's DATA column for the URI. The cursor is closed in
     * finally, even when the lookup throws.
     */
    private String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null,
                    null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
