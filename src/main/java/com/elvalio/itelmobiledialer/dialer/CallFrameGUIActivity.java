/*
 * Runs the on-screen side of one voice call: it shows the caller's number, name and photo, offers
 * accept, decline and end buttons, a DTMF keypad, mute, speaker and gain controls, and
 * periodically rates link quality from packet counters. Most user actions do not act on audio
 * directly; they become local broadcasts on the dialer intent action, and call progress arrives
 * back as local broadcasts that update the timer and status, switch the layout or close the
 * screen. Views, the UI handler and shared preferences are set up in onCreate before anything
 * posts to the handler. The proximity sensor, screen wake lock and Wi-Fi lock are held from
 * creation until onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaCodec;
import com.elvalio.itelmobiledialer.media.MediaSession;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.List;

/**
 * Also receives proximity readings as a SensorEventListener so the screen content can be hidden
 * while the sensor reports near.
 */
@SuppressLint("NewApi")
public class CallFrameGUIActivity extends Activity implements SensorEventListener {
    /**
     * Static, so its value outlives this screen; onCreate resets it to false, and the connected
     * and progressing status handlers re-send it so the dialer's speaker state matches it.
     */
    public static volatile boolean speakerEnabled;
    /**
     * Stays null if creation throws in onCreate, so every later use checks for null first.
     */
    PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private WifiManager.WifiLock wifiLock;
    /**
     * Created on the main thread in bindViews; showInfoText, updateRegistrationStatus, sensor
     * delivery and the delayed finish all post through it, so it must exist before any of them
     * runs.
     */
    private Handler uiHandler;
    /**
     * Takes updates from the dialpad filter: a balance string goes to the info line, and a
     * registration flag switches the registration icon.
     */
    private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // If one intent carries both keys, only the balance is applied.
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfoText(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    updateRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };
    private int defaultState = 1;

    private ToggleButton dtmfButton, speakerButton, muteButton, soundButton;
    private TextView linkQualityText, callRateText, statusText, timerText, numberText, nameText, enterNumberText;
    private ImageView contactImage, linkQualityImage;

    private LinearLayout acceptDeclineButtonSpace, endCallButtonSpace, qualityBar;
    private ViewGroup soundControlPanel;
    private ImageView soundControlButton;
    private SeekBar inControlBar, outControlBar;
    private LinearLayout dtmfButtonBack, speakerButtonBack, muteButtonBack, soundButtonBack;
    private final boolean finishing = false;


    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set when the headset check opens the system Bluetooth settings; onResume re-checks headsets
     * once on return and then clears it.
     */
    private boolean pendingBluetoothSettings = false;
    /**
     * Number of devices the headset profile reported as connected at the last check; only exactly
     * one turns Bluetooth audio on.
     */
    private int connectedHeadsetCount = 0;
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothProfile.ServiceListener bluetoothListener;
    private BluetoothHeadset headset;
    private boolean soundPanelVisible = false;

    /**
     * Resource name of the gain label currently shown in green, kept so the next change can set
     * that label back to white; starts at level 1 for each bar.
     */
    String inControlLabelId = "in_control_1";
    String outControlLabelId = "out_control_1";
    /**
     * Gain levels are seek bar progress plus one, so progress 0 gives level 1.
     */
    private int inVoiceGain, outVoiceGain;
    /**
     * Volume stream in use before this screen changed it, put back in onDestroy so the volume keys
     * return to their earlier target.
     */
    private int savedVolumeStream;
    TonePlayer dtmfPlayer;
    /**
     * Counts distinct timer updates between link quality checks; compared with refreshInterval in
     * dialerReceiver.
     */
    private int displayCounter = 0;
    /**
     * With the reset to 0 followed by an increment, the first check comes on the sixth new
     * duration value and later checks on every fifth.
     */
    private final int refreshInterval = 5;

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static counters are shared with the media classes, so each new call screen starts them
        // from zero.
        speakerEnabled = false;
        displayCounter = 0;
        MediaSession.packetCounter = 0;
        AudioPlayer.clipCount = 0;
        // Read before showIncomingLayout or showConnectedLayout can change the stream.
        savedVolumeStream = getVolumeControlStream();

        setContentView(R.layout.callframe);

        // Private "MobileDialer" preferences supply the registration status text and the call rate
        // shown once connected.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // Bind all views
        bindViews();

        // Configure buttons based on API level
        configureButtonsForSdk();


        // Plays the local keypad tone; the network DTMF is sent separately as a broadcast in
        // onClick.
        dtmfPlayer = new TonePlayer();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Default layout before the intent type is read; an intent with neither "incoming" nor
        // "outgoing" keeps the accept and decline buttons.
        acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
        endCallButtonSpace.setVisibility(View.GONE);

        // Registered before the intent is read so status and timer broadcasts sent during setup
        // can reach this screen; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        // "incoming" uses the ring stream and accept/decline buttons; "outgoing" goes straight to
        // the in-call layout with the voice-call stream.
        String type = getIntent().getStringExtra("from_dialer");
        if (type != null) {
            if (type.compareTo("incoming") == 0) {
                statusText.setText(getString(R.string.incoming_call));
                showIncomingLayout();
            } else if (type.compareTo("outgoing") == 0) {
                statusText.setText(getString(R.string.calling));
                showConnectedLayout();
            }
        }

        // A number with no contact match is shown with the localized unknown label as its name.
        String number = getIntent().getStringExtra("number");
        numberText.setText(number);

        String name = ContactLookup.getContactName(this, number);
        if (name == null) name = getString(R.string.unknown);
        nameText.setText(name);

        // Tries a decoded photo first, then a photo URI; with neither, the layout's default image
        // stays.
        Bitmap photo = ContactLookup.getContactPhoto(this, number);
        if (photo == null) {
            Uri uri = ContactLookup.getContactPhotoUri(this, number);
            if (uri != null) {
                contactImage.setImageURI(uri);
            }
        } else {
            contactImage.setImageBitmap(photo);
        }

        // Any failure here is swallowed and leaves wakeLock null, which startCallServices and
        // stopCallServices check for.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            //noinspection deprecation
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
        } catch (Exception exception) {
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // When launched with fromDialogue set, the call is accepted at once without waiting for
        // the accept button.
        if (getIntent().getBooleanExtra("fromDialogue", false)) {
            acceptCall();
        }

        // Needs sensorManager, proximitySensor and uiHandler, so it must run after bindViews and
        // the sensor lookup.
        startCallServices();

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Shows the balance and registration state already known elsewhere, since their next
        // broadcasts may not come until later.
        showInfoText(ITelMobileDialerGUI.balanceText);
        updateRegistrationStatus(SIPProvider.registered);
    }

    /**
     * Rates the link from the media packet counters and resets them, so each call covers only the
     * packets since the previous check or since the connected status reset.
     */
    private void updateLinkQuality() {
        if (MediaCodec.getReceivedPacketCount() == 0) {
            linkQualityText.setText(getString(R.string.quality_network_error));
            linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
        } else {
            // The missing count is divided by five before the thresholds; for example 150 missing
            // packets give 30, which is rated medium.
            final int missingPackets = MediaCodec.getMissingPacketCount() / 5;
            // Only reached when packets were received; with zero received the counters are left as
            // they are and the network error state is shown.
            MediaCodec.resetMissingPacketCount();
            MediaCodec.resetReceivedPacketCount();
            Log.i("lmarsh", "missing % is " + missingPackets);
            // Up to 20 is good, 21 to 40 medium, above 40 poor.
            if (missingPackets <= 20) {
                linkQualityText.setText(getString(R.string.quality_good));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);

            } else if (missingPackets <= 40) {
                linkQualityText.setText(getString(R.string.quality_medium));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
            } else {
                linkQualityText.setText(getString(R.string.quality_poor));
                linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
            }
        }
    }

    /**
     * Looks up every view and attaches listeners; toggles and seek bars act through the command
     * methods and the shared STUN info rather than on audio themselves.
     */
    private void bindViews() {
        // Creating the handler here, on the main thread, binds it to that thread's looper so
        // posted UI work runs there.
        uiHandler = new Handler();

        qualityBar = findViewById(R.id.quality_bar);
        // Hidden at start; the connected status and finishCallDelayed also set it invisible.
        qualityBar.setVisibility(View.INVISIBLE);

        linkQualityText = findViewById(R.id.link_quality);
        linkQualityImage = findViewById(R.id.link_quality_image);
        soundControlButton = findViewById(R.id.sound_control_button);
        soundControlPanel = findViewById(R.id.sound_control_panel);
        endCallButtonSpace = findViewById(R.id.endcall_button_space);
        acceptDeclineButtonSpace = findViewById(R.id.accept_decline_button_space);

        statusText = findViewById(R.id.statustview);
        timerText = findViewById(R.id.timertview);
        numberText = findViewById(R.id.numtview);
        nameText = findViewById(R.id.nametview);
        enterNumberText = findViewById(R.id.enternumber);
        contactImage = findViewById(R.id.contact_image);
        callRateText = findViewById(R.id.call_rate);

        muteButton = findViewById(R.id.mute_button);
        // Each toggle change sends the matching start or stop command; setChecked from code fires
        // these listeners too.
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sendMuteCommand(isChecked);
            }
        });
        // Only shows or hides the keypad; no broadcast is sent.
        dtmfButton = findViewById(R.id.dtmf_button);
        dtmfButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setDialpadVisible(isChecked);
            }
        });
        speakerButton = findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sendSpeakerCommand(isChecked);
            }
        });
        soundButton = findViewById(R.id.sound_button);
        // Checked means sound is stopped: checking sends stop_sound and unchecking sends
        // start_sound.
        soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sendSoundCommand(isChecked);
            }
        });

        muteButtonBack = findViewById(R.id.mute_button_back);
        dtmfButtonBack = findViewById(R.id.dtmf_button_back);
        speakerButtonBack = findViewById(R.id.speaker_button_back);
        soundButtonBack = findViewById(R.id.sound_button_back);

        inControlBar = findViewById(R.id.in_control);
        // Both bars write their level into the shared STUN info object, where the signalling and
        // media side can read it, and move the green highlight to the matching label.
        inControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 becomes level 1, matching the label names, which start at 1.
                inVoiceGain = progress + 1;
                // The incoming bar sets the terminating gain and the outgoing bar below sets the
                // originating gain.
                SIPProvider.getStunInfo().terVoiceGain = inVoiceGain;
                resetGainLabelColor(seekBar);
                highlightGainLevel(seekBar, inVoiceGain);
            }
        });
        outControlBar = findViewById(R.id.out_control);
        outControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                outVoiceGain = progress + 1;
                SIPProvider.getStunInfo().orgVoiceGain = outVoiceGain;
                resetGainLabelColor(seekBar);
                highlightGainLevel(seekBar, outVoiceGain);
            }
        });
    }

    /**
     * Sends start_mute or stop_mute under the from_call key; onDestroy sends stop_mute if the
     * button is still checked.
     */
    private void sendMuteCommand(boolean mute) {
        if (mute) {
            sendDialerCommand("from_call", "start_mute");
        } else {
            sendDialerCommand("from_call", "stop_mute");
        }
    }

    /**
     * Updates speakerEnabled together with the broadcast so the static flag tracks the last
     * command sent.
     */
    private void sendSpeakerCommand(boolean speakerOn) {
        if (speakerOn) {
            sendDialerCommand("from_call", "start_speaker");
            speakerEnabled = true;
        } else {
            sendDialerCommand("from_call", "stop_speaker");
            speakerEnabled = false;
        }
    }

    private void setDialpadVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.dialpadLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dialpadLayout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The command is the inverse of the checked state, as the soundButton listener comment notes.
     */
    private void sendSoundCommand(boolean checked) {
        if (checked) {
            sendDialerCommand("from_call", "stop_sound");
        } else {
            sendDialerCommand("from_call", "start_sound");
        }
    }

    /**
     * Dispatches taps by view id; ids not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cp_star:
                sendDialerCommand("send_dtmf", "*");
                enterNumberText.setText(enterNumberText.getText().toString() + "*");
                // Each digit key sends its DTMF character, appends it to the typed-digits line and
                // plays a local tone; the tone index is passed as shown, with star and hash using
                // 10 and 11.
                dtmfPlayer.playTone(10);
                break;
            case R.id.cp_hash:
                sendDialerCommand("send_dtmf", "#");
                enterNumberText.setText(enterNumberText.getText().toString() + "#");
                dtmfPlayer.playTone(11);
                break;
            case R.id.cp_one:
                sendDialerCommand("send_dtmf", "1");
                enterNumberText.setText(enterNumberText.getText().toString() + "1");
                dtmfPlayer.playTone(1);
                break;
            case R.id.cp_two:
                sendDialerCommand("send_dtmf", "2");
                enterNumberText.setText(enterNumberText.getText().toString() + "2");
                dtmfPlayer.playTone(2);
                break;
            case R.id.cp_three:
                sendDialerCommand("send_dtmf", "3");
                enterNumberText.setText(enterNumberText.getText().toString() + "3");
                dtmfPlayer.playTone(3);
                break;
            case R.id.cp_four:
                sendDialerCommand("send_dtmf", "4");
                enterNumberText.setText(enterNumberText.getText().toString() + "4");
                dtmfPlayer.playTone(4);
                break;
            case R.id.cp_five:
                sendDialerCommand("send_dtmf", "5");
                enterNumberText.setText(enterNumberText.getText().toString() + "5");
                dtmfPlayer.playTone(5);
                break;
            case R.id.cp_six:
                sendDialerCommand("send_dtmf", "6");
                enterNumberText.setText(enterNumberText.getText().toString() + "6");
                dtmfPlayer.playTone(6);
                break;
            case R.id.cp_seven:
                sendDialerCommand("send_dtmf", "7");
                enterNumberText.setText(enterNumberText.getText().toString() + "7");
                dtmfPlayer.playTone(7);
                break;
            case R.id.cp_eight:
                sendDialerCommand("send_dtmf", "8");
                enterNumberText.setText(enterNumberText.getText().toString() + "8");
                dtmfPlayer.playTone(8);
                break;
            case R.id.cp_nine:
                sendDialerCommand("send_dtmf", "9");
                enterNumberText.setText(enterNumberText.getText().toString() + "9");
                dtmfPlayer.playTone(9);
                break;
            case R.id.cp_zero:
                sendDialerCommand("send_dtmf", "0");
                enterNumberText.setText(enterNumberText.getText().toString() + "0");
                dtmfPlayer.playTone(0);
                break;
            // Unchecking dtmfButton fires its listener, which hides the keypad again, so the
            // toggle and the keypad stay in step.
            case R.id.cross_button:
                findViewById(R.id.dialpadLayout).setVisibility(View.INVISIBLE);
                dtmfButton.setChecked(false);
                break;
            // The open button and the close button both toggle, so they depend on
            // soundPanelVisible being in step with the panel.
            case R.id.sound_control_button:
                toggleSoundControlPanel();
                break;
            case R.id.close_button:
                toggleSoundControlPanel();
                break;
            // End and decline both send reject and close the screen after the short delay.
            case R.id.endcall_button:
                rejectCall();
                break;
            case R.id.decline_button:
                rejectCall();
                break;
            case R.id.accept_button:
                acceptCall();
                break;
        }
    }

    /**
     * Closes the screen if the call has already returned to READY while it was in the background,
     * and re-checks headsets when returning from Bluetooth settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, before the READY check, so it runs even when the screen closes
        // at once.
        BillingState.pause();
        // Returning here stops the Bluetooth check, leaving pendingBluetoothSettings unchanged.
        if (SIPProvider.callState == CallState.READY) {
            finish();
            return;
        }

        // The profile proxy API used here is only called on Honeycomb and later; with the adapter
        // off, nothing is sent.
        if(pendingBluetoothSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothListener = new BluetoothProfile.ServiceListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = (BluetoothHeadset) proxy;
                            Log.d("Pstone", "Enters");
                            List<BluetoothDevice> devices = headset.getConnectedDevices();
                            // The device list is read first and the proxy closed right after, so
                            // each check is a one-off snapshot.
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            Log.d("Pstone", "Connected headset count : " + devices.size());
                            connectedHeadsetCount = devices.size();
                            // Exactly one connected headset turns Bluetooth audio on; zero or
                            // several send stop_bluetooth after the settings visit.
                            if (connectedHeadsetCount == 1) {
                                Toast.makeText(CallFrameGUIActivity.this, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
                                sendDialerCommand("from_call", "start_bluetooth");
                            } else {
                                Toast.makeText(CallFrameGUIActivity.this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
                                sendDialerCommand("from_call", "stop_bluetooth");
                            }
                        }

                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            headset = null;
                        }

                    }
                };

                bluetoothAdapter.getProfileProxy(this, bluetoothListener, BluetoothProfile.HEADSET);
            }else{
                if(bluetoothAdapter.isEnabled()){
                    ;
                }
            }
        }
        // Cleared on every resume that gets this far, so the check after settings runs only once.
        pendingBluetoothSettings = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Puts the volume stream back, stops listening for broadcasts and turns off speaker and mute
     * if their toggles are still checked, then releases the sensor and locks.
     */
    @Override
    protected void onDestroy() {
        // Restores the stream saved in onCreate.
        setVolumeControlStream(savedVolumeStream);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);

        // Both commands are sent before the receivers' owner goes away, so the dialer is not left
        // with speaker or mute on.
        if (speakerButton.isChecked()) {
            sendDialerCommand("from_call", "stop_speaker");
        }

        if (muteButton.isChecked()) {
            sendDialerCommand("from_call", "stop_mute");
        }
        // Runs before super.onDestroy, while the sensor manager and locks are still held by this
        // screen.
        stopCallServices();
        super.onDestroy();
    }

    /**
     * Posts to uiHandler so callers on any thread can set the info line; the update runs later on
     * the main thread.
     */
    public void showInfoText(final String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.info)).setText(text);
            }
        });
    }

    /**
     * The header text is set directly while the icon change is posted; the header reads the
     * reg_status preference, with an empty string as fallback.
     */
    public void updateRegistrationStatus(boolean registered) {
        ((TextView) findViewById(R.id.header)).setText(preferences.getString("reg_status", ""));

        final int drawable = registered ? R.drawable.active : R.drawable.inactive;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.registration_status).setBackgroundResource(drawable);
            }
        });
    }

    /**
     * Reads one of three kinds of update from the dialer: a duration string, a status string, or a
     * finish request; a duration takes precedence over the others in the same intent.
     */
    private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String length = intent.getStringExtra("display_duration");

            if (length != null) {
                // A repeated duration value changes nothing and does not count toward the link
                // quality interval.
                if (!length.equals(timerText.getText().toString())) {
                    timerText.setText(length);
                    // Checked before the increment, so the counter runs from 1 to 5 between checks
                    // after the first reset.
                    if (displayCounter == refreshInterval) {
                        updateLinkQuality();
                        displayCounter = 0;
                    }
                    displayCounter++;
                }
            } else {
                String status = intent.getStringExtra("display_status");
                if (status != null) {
                    statusText.setText(status);

                    // Status strings are compared case-insensitively with localized resources, so
                    // the dialer must send the same text this screen's resources hold.
                    if (status.equalsIgnoreCase(getString(R.string.connected))) {
                        showConnectedLayout();
                    } else if (status.equalsIgnoreCase(getString(R.string.call_end))) {
                        finishCallDelayed();
                    }

                    // On connect, the received-packet count restarts so the first quality check
                    // covers only the connected call, and the speaker command is re-sent with the
                    // current flag.
                    if (status.equalsIgnoreCase(getString(R.string.connected))) {
                        MediaCodec.resetReceivedPacketCount();
                        qualityBar.setVisibility(View.INVISIBLE);
                        sendSpeakerCommand(speakerEnabled);
                    }

                    // Re-sending while progressing sets the dialer's speaker state from the flag,
                    // including the false set in onCreate.
                    if (status.equalsIgnoreCase(getString(R.string.call_progressing))) {
                        sendSpeakerCommand(speakerEnabled);
                    }

                } else {
                    // Either finish key closes the screen; an intent with both posts two delayed
                    // finishes.
                    if (intent.getStringExtra("call_finish") != null) finishCallDelayed();

                    if (intent.getStringExtra("stop_dialogue") != null) {
                        finishCallDelayed();
                    }
                }
            }
        }
    };

    /**
     * Hides the quality bar at once and calls finish 200 ms later through uiHandler.
     */
    private void finishCallDelayed() {
        qualityBar.setVisibility(View.INVISIBLE);
        uiHandler.postDelayed(new FinishRunnable(), 200);
    }

    private class FinishRunnable implements Runnable {
        public void run() {
            finish();
        }
    }

    /**
     * Every command goes out as a local broadcast on the dialer GUI action with one string extra:
     * attr is from_call for call control or send_dtmf for a key digit.
     */
    private void sendDialerCommand(String attr, String value) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(attr, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps the key to its digit or symbol for the device's key map; keys with no number give a
        // char outside the tested set.
        final char c = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // Digit, hash, star and delete keys are consumed with no action, so they neither send DTMF
        // nor reach default handling.
        if (c >= '0' && c <= '9' || c == '#' || c == '*' || keyCode == KeyEvent.KEYCODE_DEL) {

        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            acceptCall();
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            rejectCall();
        } else {
            // Any other key returns false without calling super, so it is not marked handled.
            return false;
        }
        return true;
    }

    /**
     * Only sends accept; the layout switches when the dialer reports the connected status.
     */
    private void acceptCall() {
        sendDialerCommand("from_call", "accept");
    }

    /**
     * Closes the screen itself after sending reject rather than waiting for a finish broadcast.
     */
    private void rejectCall() {
        sendDialerCommand("from_call", "reject");
        finishCallDelayed();
    }

    /**
     * Points volume keys at the ring stream and shows only accept and decline.
     */
    private void showIncomingLayout() {
        setVolumeControlStream(AudioManager.STREAM_RING);
        findViewById(R.id.endcall_button_space).setVisibility(View.GONE);
        findViewById(R.id.activity_button).setVisibility(View.GONE);
        findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
    }

    /**
     * Points volume keys at the voice-call stream, shows the in-call controls and the end button,
     * and shows the call_rate preference, empty if unset.
     */
    private void showConnectedLayout() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        findViewById(R.id.accept_decline_button_space).setVisibility(View.GONE);
        findViewById(R.id.activity_button).setVisibility(View.VISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);

        callRateText.setText(preferences.getString("call_rate", ""));
    }

    /**
     * Chooses which toggle buttons and their backgrounds to show by platform level: below
     * Gingerbread mute and sound; Gingerbread up to Honeycomb mute only; Honeycomb and later mute
     * and speaker.
     */
    private void configureButtonsForSdk() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            muteButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);

            muteButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);

            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.GONE);
            soundButtonBack.setVisibility(View.GONE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);

            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
        }
    }

    /**
     * Acquires everything held for the call: proximity readings, the screen wake lock, window
     * flags that show the screen over the lock screen and keep it on, and a full Wi-Fi lock;
     * stopCallServices undoes the sensor and locks.
     */
    public void startCallServices() {
        // Passing uiHandler delivers onSensorChanged on the main thread, where the window and
        // views can be changed.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, uiHandler);
        if (wakeLock != null) wakeLock.acquire();
        // These flags stay on the window until it is destroyed; stopCallServices does not clear
        // them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A failure to get the Wi-Fi lock is logged and the call goes on without it.
        try {
            // WIFI service Instance
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            // Lock Instance
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            // Lock.
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }
    }

    /**
     * Releases only what is still held, so a missing or already released lock is skipped.
     */
    public void stopCallServices() {
        sensorManager.unregisterListener(this);

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * A proximity distance of 0 means something is near, so the content is hidden and the window
     * goes full screen; any positive distance shows it again.
     */
    public void onSensorChanged(SensorEvent event) {
        Window w = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        View rootView = ((ViewGroup) w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        // Only the first value is read; for the proximity sensor it is the distance.
        if (event.values[0] > 0) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            rootView.setVisibility(View.VISIBLE);
        } else {
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            rootView.setVisibility(View.INVISIBLE);
        }
        w.setAttributes(lp);
    }

    /**
     * Turns Bluetooth call audio on or off; turning on may first ask the user to enable the
     * adapter, and on Honeycomb and later checks for exactly one connected headset.
     */
    private void setBluetoothEnabled(boolean enabled) {
        if (enabled) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 100 is the one onActivityResult checks before calling back here
                // with true.
                startActivityForResult(enableBtIntent, 100);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    bluetoothListener = new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == BluetoothProfile.HEADSET) {
                                headset = (BluetoothHeadset) proxy;
                                Log.d("Pstone", "Enters in is checked");
                                List<BluetoothDevice> devices = headset.getConnectedDevices();
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                Log.d("Pstone", "Connected headset count : " + devices.size());
                                connectedHeadsetCount = devices.size();
                                Log.d("Pstone", "Connected headset count var: " + connectedHeadsetCount);
                                // With exactly one headset, audio switches to it; otherwise the
                                // system Bluetooth settings open and onResume repeats the check on
                                // return.
                                if (connectedHeadsetCount == 1) {
                                    Toast.makeText(CallFrameGUIActivity.this, getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                                    sendDialerCommand("from_call", "start_bluetooth");
                                } else {
                                    // Set before starting settings so the resume that follows
                                    // knows to re-check headsets.
                                    pendingBluetoothSettings = true;
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.BLUETOOTH_SETTINGS");
                                    startActivity(intent);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            if (profile == BluetoothProfile.HEADSET) {
                                headset = null;
                            }
                        }
                    };

                    bluetoothAdapter.getProfileProxy(this, bluetoothListener, BluetoothProfile.HEADSET);


                } else {
                    // Before Honeycomb no headset count is available, so Bluetooth audio is
                    // requested straight away.
                    Toast.makeText(this, getString(R.string.bluetooth_on), Toast.LENGTH_LONG).show();
                    sendDialerCommand("from_call", "start_bluetooth");
                }

            }
        } else {
            // Turning off never checks the adapter or headsets.
            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            sendDialerCommand("from_call", "stop_bluetooth");
        }
    }

    /**
     * Retries turning Bluetooth on only when the enable request returns RESULT_OK; a refusal does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                setBluetoothEnabled(true);
            }
        }
    }

    /**
     * Flips the panel and its button image; the flag is inverted after the views change, so it
     * always holds the state just shown.
     */
    private void toggleSoundControlPanel() {
        if (!soundPanelVisible) {
            soundControlButton.setImageResource(R.drawable.gain_on);
            soundControlPanel.setVisibility(View.VISIBLE);

        } else {
            soundControlButton.setImageResource(R.drawable.gain_off);
            soundControlPanel.setVisibility(View.GONE);
        }

        soundPanelVisible = !soundPanelVisible;
    }

    /**
     * Sets the label recorded for this bar back to white before highlightGainLevel records and
     * colours the new one.
     */
    private void resetGainLabelColor(SeekBar seekBar) {
        String previous = seekBar.getId() == R.id.in_control ? inControlLabelId : outControlLabelId;
        if (previous != null) {
            // Labels are looked up by resource name at run time, so the layout must have a
            // TextView named for every level the bar can reach.
            TextView prev = findViewById(getResources().getIdentifier(previous, "id", getPackageName()));
            prev.setTextColor(Color.WHITE);
        }
    }

    /**
     * Records the new label name in the field for this bar and turns it green; for example
     * progress 2 on the outgoing bar gives out_control_3.
     */
    private void highlightGainLevel(SeekBar seekBar, int level) {
        String current;
        if (seekBar.getId() == R.id.in_control)
            current = inControlLabelId = "in_control_" + level;
        else
            current = outControlLabelId = "out_control_" + level;

        TextView next = findViewById(getResources().getIdentifier(current, "id", getPackageName()));
        next.setTextColor(Color.GREEN);
    }

}
