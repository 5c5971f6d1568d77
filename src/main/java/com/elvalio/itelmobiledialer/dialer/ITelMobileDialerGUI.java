/*
 * Runs the dialpad screen of a VoIP dialer. It keeps the typed number, plays a tone for each key,
 * offers a copy/paste popup, and sends calls, status text and balance to the parent RootActivity.
 * Other parts of the app drive the screen through local broadcasts that dialpadReceiver turns into
 * UI updates. Each change to a non-empty number starts an HTTP rate lookup in the background.
 * updateRate then turns the rate and the static SIPProvider balance into a talk-time estimate. A
 * Handler on the main looper posts rate updates and runs the operator website rotation every three
 * seconds until exitApp sets the finishing flag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Requires being hosted as a child activity whose parent is a RootActivity, since many methods
 * cast getParent() to that type and call it.
 */
public class ITelMobileDialerGUI extends FragmentActivity implements
		View.OnLongClickListener {

	/**
	 * Static, so a new instance of the screen can restore the last balance in onCreate.
	 */
	public static String balanceText;
	public static boolean defaultEnabled = true;
	/**
	 * Both preference fields open the same "MobileDialer" file, one through the activity and one
	 * through the application context, so values written through either are seen by the other.
	 */
	public SharedPreferences preferences;
	public NumberView numberInput;
	public SharedPreferences appPreferences;

	/**
	 * Bound to the main looper so posted rate updates and website rotation steps run on the UI
	 * thread.
	 */
	public Handler handler;

	private TextView rateText;
	private TextView durationText;
	private DynamicTextView operatorText;
	
	private DynamicTextView statusText;
	private DynamicTextView websiteText;
	private View callButton;
	private String logTag = "itelMobileDialerGui";
	/**
	 * Holds the URL of the most recent rate lookup; the background task reads this field when it
	 * runs.
	 */
	public String rateUrl = "";

	/**
	 * Filled from a picked contact; index 0 holds the title that dialog 4 removes before it lists
	 * the remaining numbers.
	 */
	private List<String> contactNumbers;

	/**
	 * Set when the no-network dialog opens WiFi settings, so onResume knows to refresh
	 * registration once the user comes back.
	 */
	private boolean pendingSettingsReturn = false;

	private String registrationText;
	private String opCode;
	private StringBuilder displayBuffer;
	private String operatorName;
	private String statusMessage;

	/**
	 * Set only by exitApp; the website rotator checks it and stops rescheduling itself.
	 */
	private boolean finishing;
	PopupWindow tooltipPopup;
	Button copyButton;
	Button pasteButton;
	Button selectAllButton;

	/**
	 * Plays the key tones; indices 0 to 9 are the digits, 10 is star and 11 is hash.
	 */
	TonePlayer dtmfPlayer;

	// Receives dialpad updates broadcast locally

	private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {

		// Handles one action per broadcast: the extras are checked in a fixed order and only the
		// first key found is acted on. The "startcall" key dials like the call button with
		// outgoing type 1.
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (b.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
					resetDisplay();
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					updateBalanceTitle(b
							.getString("com.elvalio.itelmobiledialer.message.update_balance"));

					Log.d("iTelMobileDialerGUI",
							"called update blance: "
									+ b.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
					setNumber(b
							.getString("com.elvalio.itelmobiledialer.message.update_number"));
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
					setRegistrationStatus(b
							.getString("com.elvalio.itelmobiledialer.message.update_info"));
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
					setOperatorName(b
							.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
					startWebsiteRotation();
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.user_busy")) {
					showUserBusyDialog();
				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {

				} else if (b
						.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
					setDisplayStatus(b
							.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
				} else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					updateRegistrationImage(b.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				} else if (b.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
					setCallButtonEnabled(b.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
				} else if (b.containsKey("rate_duration")) {
					updateRate(b.getString("rate_duration"));
				} else if (b.containsKey("startcall")) {
					dialNumber(b.getString("startcall"), 1);
				}
			}
		}
	};

	/**
	 * The order of steps matters here. rateText and durationText are looked up before
	 * resetDisplay, because resetDisplay clears the number field, which fires the text watcher
	 * that writes to those views.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(getMainLooper());
		dtmfPlayer = new TonePlayer();

		// Called for its side effect of setting up the presence cache with this activity's loader
		// manager; the result is not kept.
		PresenceCache.getInstance(this,getSupportLoaderManager());
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		Thread.currentThread().setName("GUI Thread");
		appPreferences = this.getApplicationContext().getSharedPreferences(
				"MobileDialer", Activity.MODE_PRIVATE);
		
		preferences =this.getSharedPreferences("MobileDialer",
				Activity.MODE_PRIVATE);
		// Read once here; every rate lookup URL built later uses this username.
		username = preferences.getString("username", "");
	
		// Local broadcasts on this action drive dialpadReceiver until onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		setContentView(R.layout.main);
		
		findViewById(R.id.delete).setOnLongClickListener(this);
		findViewById(R.id.button_0).setOnLongClickListener(this);
		
		Configuration config = getResources().getConfiguration();
        // With a hardware keyboard in landscape, the on-screen keypad is hidden and keys arrive
        // through onKeyDown.
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS
        		&& config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }
        
                
		callButton = findViewById(R.id.call);
		operatorText = (DynamicTextView) findViewById(R.id.operator);
		statusText = (DynamicTextView) findViewById(R.id.status);
		numberInput = (NumberView) findViewById(R.id.number);
		
		// suppress the system text selection action bar
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Returning false from onCreateActionMode stops the system selection bar from
			// starting, leaving the custom tooltip popup as the only copy/paste UI.
			numberInput.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
				
				@Override
				public void onDestroyActionMode(android.view.ActionMode mode) {
					
				}
				
				@Override
				public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
					return false;
				}
				
				@Override
				public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
					return false;
				}
				
				@Override
				public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
					return false;
				}
			});
		}
 
		// A long press on the number opens a small popup with copy, paste and select-all buttons
		// just below the middle of the field.
		numberInput.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View v) {
				
				// A new popup is built on every long press; tooltipPopup always refers to the
				// latest one, which the button handlers dismiss.
				tooltipPopup = new PopupWindow (getApplicationContext());
				
				LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
		                .getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate( R.layout.tooltip_layout, null);
				tooltipPopup.setHeight(LayoutParams.WRAP_CONTENT);
				tooltipPopup.setWidth(LayoutParams.WRAP_CONTENT);
				
				
				tooltipPopup.setFocusable(true);
				tooltipPopup.setContentView(popupView);
				// A focusable popup with a non-null background can be dismissed by touching
				// outside it or pressing back.
				tooltipPopup.setBackgroundDrawable(new BitmapDrawable());
				
				int locationInWindow[] = new int[2];
				v.getLocationOnScreen(locationInWindow);
				
				// The field's bounds in screen coordinates, used to place the popup relative to
				// it.
				Rect visibleFrame = new Rect(locationInWindow[0], locationInWindow[1], locationInWindow[0] + v.getWidth(), locationInWindow[1] + v.getHeight());
				
				popupView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupView.getMeasuredHeight();
				int viewWidth = popupView.getMeasuredWidth();
				
				// Centers the popup horizontally over the field using its measured width.
				int xPos = visibleFrame.centerX() - viewWidth / 2;
				// Places the popup 20 px below the field's vertical middle: for a field with top
				// 100 and height 80, bottom is 180 and yPos is 180 - (40 - 20) = 160, while the
				// middle is 140.
				int yPos = visibleFrame.bottom - ((visibleFrame.height() / 2) - 20);
				
				tooltipPopup.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);
				
				copyButton = (Button) popupView.findViewById(R.id.copy_button);
				copyButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Only a real selection (start different from end) is copied; the popup is
						// dismissed either way.
						int start = numberInput.getSelectionStart();
						int end = numberInput.getSelectionEnd();
						
						if(end != start) {
							
							String selectedText = numberInput.getText().toString().substring(start, end);
							
							try{
								
								// Before Honeycomb only the text ClipboardManager exists; later
								// versions use ClipData on the content ClipboardManager.
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
									ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
									clipboard.setText(selectedText);
								} else {
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									android.content.ClipData clip = ClipData.newPlainText("Copied Text", selectedText);
									clipboard.setPrimaryClip(clip);
								}
								
								Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
								
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						tooltipPopup.dismiss();
					}
					
				});
				
				pasteButton = (Button) popupView.findViewById(R.id.paste_button);
				pasteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// Stays empty if reading the clipboard throws, so the paste then only
						// removes the selected text.
						String textToPaste="";
						
						try {
							
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								textToPaste = clipboard.getText().toString();
							} else {
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								android.content.ClipData clip = clipboard.getPrimaryClip();
								// With nothing on the clipboard the popup closes and the field is
								// left unchanged.
								if(clip == null) {
									tooltipPopup.dismiss();
									return;
								} else {
									textToPaste = clip.getItemAt(0).getText().toString();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The pasted text replaces the current selection, or is inserted at the
						// cursor when nothing is selected.
						int currentCursorStart = numberInput.getSelectionStart();
						int currentCursorEnd = numberInput.getSelectionEnd();
						
						int textLength = numberInput.getText().length();
						
						// When the selection covers the whole text (an empty field also passes,
						// since 0 - 0 equals length 0), the field is replaced and the cursor moves
						// to the end.
						if((currentCursorEnd - currentCursorStart) == textLength) {
							numberInput.setText(textToPaste);
							numberInput.setSelection(numberInput.getText().length());
						} else {
							// Splices the paste into the selection: "12345" with selection 1 to 3
							// and paste "99" gives "1" + "99" + "45" = "19945", with the cursor at
							// 1 + 2 = 3.
							CharSequence fullText = numberInput.getText().subSequence(0, textLength);
							StringBuilder completeText = new StringBuilder("");
							completeText.append(fullText, 0, currentCursorStart);
							completeText.append(textToPaste);
							completeText.append(fullText, currentCursorEnd, textLength);
							
							numberInput.setText(completeText);
							numberInput.setSelection(currentCursorStart + textToPaste.length());
						}
						
						tooltipPopup.dismiss();
						Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
					}
				});
				
				selectAllButton = (Button) popupView.findViewById(R.id.select_all_button);
				selectAllButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The popup stays open after select-all, so copy or paste can follow on
						// the whole text.
						numberInput.selectAll();
					}
				});
				return true;
			}
		});
		// Only afterTextChanged does work. It fires for every change, including setText calls from
		// code such as resetDisplay and setNumber.
		numberInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// An empty field clears the rate and duration and hides the add-contact and delete
				// buttons.
				if(getNumber().length() == 0){
					rateText.setText("");
					durationText.setText("");
					findViewById(R.id.add_contact).setVisibility(View.GONE);
					findViewById(R.id.delete).setVisibility(View.GONE);
					
				}else{
					// Two rate requests go out: the HTTP lookup here and a local broadcast asking
					// another component for "rate_duration", which comes back through
					// dialpadReceiver to updateRate.
					lookupRate(getNumber());
					LocalBroadcastManager.getInstance(ITelMobileDialerGUI.this).sendBroadcast(
							new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("get_rate_duration", getNumber()));
					findViewById(R.id.add_contact).setVisibility(View.VISIBLE);
					findViewById(R.id.delete).setVisibility(View.VISIBLE);
				}
				
			}
		});
		websiteText = (DynamicTextView) findViewById(R.id.website);
		rateText = (TextView) findViewById(R.id.rate);
		durationText = (TextView) findViewById(R.id.duration);
		// Restores values kept in static and instance fields after the layout is ready.
		numberInput.requestFocus();
		resetDisplay();
		initLayout();
		refreshOperatorInfo();
		// balanceText is static, so a balance received by an earlier instance is shown again here.
		updateBalanceTitle(ITelMobileDialerGUI.balanceText);
		setDisplayStatus(ITelMobileDialerGUI.this.registrationText);

	}

	private boolean busyDialogShown = false;

	/**
	 * Shows a transparent, non-dimming dialog telling the user the callee is busy.
	 */
	public void showUserBusyDialog() {

		// This keeps the busy dialog from stacking. The OK button or the back key clears the flag.
		if (busyDialogShown) {
			return;
		}

		busyDialogShown = true;
		final Dialog dialog = new Dialog(ITelMobileDialerGUI.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.user_busy_dialog);
		
		// Clearing FLAG_DIM_BEHIND and setting a transparent background lets the layout's own
		// shape show over the undimmed dialpad.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// An outside touch does not close the dialog; OK or the back key does.
		dialog.setCanceledOnTouchOutside(false);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				busyDialogShown = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				busyDialogShown = false;
			}
		});

		dialog.show();
	}

	/**
	 * Copies the operator name from the parent and starts the website rotation if there is more
	 * than one website.
	 */
	private void refreshOperatorInfo() {
		setOperatorName(((RootActivity) getParent()).getOperatorName());
		startWebsiteRotation();
	}

	private synchronized void refreshRegistration() {
		((RootActivity) getParent()).requestAccountInfo();
	}

	/**
	 * Unregisters the receiver and drops any pending rotation step, so neither touches this
	 * activity after it is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		handler.removeCallbacks(websiteRotator);
	}

	/**
	 * Rebuilds the balance and registration strings from the static SIPProvider state and clears
	 * the rate, duration and number. A balance shows only when SIPProvider.balance is non-empty.
	 */
	public void resetDisplay() {
		try {
			if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
			balanceText = getString(R.string.balance_colon)
					+ SIPProvider.balance + " " + SIPProvider.currency;
			} else {
				balanceText = "";
			}
			if(SIPProvider.registered){
				registrationText = getString(R.string.registered);
			} else {
				registrationText = "";
			}
			rateText.setText("");
			durationText.setText("");
			// Clearing the field fires the text watcher, which also hides the add-contact and
			// delete buttons.
			displayBuffer = new StringBuilder();
			numberInput.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized String getNumber() {
		return numberInput.getText().toString();
	}

	/**
	 * Puts the cursor after the new text; number must not be null, since its length is read.
	 */
	public synchronized void setNumber(String number) {
		numberInput.setText(number);
		numberInput.setSelection(number.length());
	}

	public void clearNumber() {
		setNumber("");
	}

	/**
	 * Keeps the message in the static balanceText and hands it to the parent for display.
	 */
	public void updateBalanceTitle(String message) {
		balanceText = message;
		updateBalanceText(message);
		
		Log.d("iTelMobileDialerGUI", "called updateBalanceTitle: " +message);
	}

	/**
	 * Stores the text for the next onCreate, which passes it to setDisplayStatus; the parent is
	 * sent the current balance text again.
	 */
	public void setRegistrationStatus(String message) {

		registrationText = message;
		updateBalanceText(balanceText);
	}

	public void setDisplayStatus(String message) {
		updateStatusMessage(message, false);

	}

	/**
	 * With append false the message replaces the status text. With true it is appended to the
	 * previous text, which gives "null..." if nothing was set before.
	 */
	public void updateStatusMessage(String message, boolean append) {
		if (!append) {
			statusMessage = message;
		} else {
			statusMessage = statusMessage + message;
		}

		((RootActivity) getParent()).setRegistrationStatus(statusMessage);

	}

	/**
	 * The name is kept even while operatorText is null; only the view update is skipped.
	 */
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
		if (operatorText != null) {
			operatorText.setText(this.operatorName);
		}
	}

	/**
	 * Rotation starts only when the operator has more than one website. Removing pending callbacks
	 * before posting keeps a single rotation chain running.
	 */
	public void startWebsiteRotation() {
		StunInfo info = SIPProvider.getStunInfo();
		if (info.operatorWebsite.size() != 1 && info.operatorWebsite.size() > 1) {
			handler.removeCallbacks(websiteRotator);
			handler.post(websiteRotator);
		}
	}

	/**
	 * Shows one website at a time and reposts itself every 3000 ms; with 3 websites the index runs
	 * 0, 1, 2, 0. It stops for good when finishing is set or the list is empty.
	 */
	Runnable websiteRotator = new Runnable() {
		// Reads the StunInfo obtained when this runnable was created, not the one current at each
		// run.
		StunInfo stunInfo = SIPProvider.getStunInfo();
		int websiteIndex = 0;

		public void run() {
			if (finishing) {
				return;
			}

			int size = stunInfo.operatorWebsite.size();
			if (size == 0) {
				return;
			}

			// Resets the index when the list has shrunk below it, so get never goes out of range.
			if (size <= websiteIndex) {
				websiteIndex = 0;
			}

			websiteText.setText(stunInfo.operatorWebsite.get(websiteIndex));
			websiteIndex = (websiteIndex + 1) % size;
			handler.postDelayed(websiteRotator, 3000);
		}
	};

	/**
	 * When the user returns from the WiFi settings opened by dialog 12, registration is requested
	 * again once and the flag is cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BillingState.pause();
		if (pendingSettingsReturn) {
			// back from the WiFi settings opened by the no-network dialog
			refreshRegistration();
			pendingSettingsReturn = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Deletes all number if selected
	 */
	private void deleteAllIfSelected() {
		// The field is cleared only when the selection runs from 0 to the end and is not empty.
		// With "123" fully selected, pressing 4 leaves "4" rather than inserting into the
		// selection.
		int textLength = numberInput.getText().length();
		
		int currentCursorStart = numberInput.getSelectionStart();
		int currentCursorEnd = numberInput.getSelectionEnd();
		if( currentCursorStart == 0 && currentCursorEnd == textLength && currentCursorStart != currentCursorEnd) {
			numberInput.setText("");
			return;
		}
		
		return;
	}
	
	/**
	 * Handles the keypad buttons. Each key plays its tone, clears a full selection, then inserts
	 * its character; focus goes back to the number field afterwards.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		
		// A single press deletes one digit; a long press, handled in onLongClick, clears the whole
		// number.
		case R.id.delete:
			deleteLastDigit();
			break;
		case R.id.button_0:
			playTone(0);
			deleteAllIfSelected();
			appendDigit("0");
			break;
		case R.id.button_1:
			playTone(1);
			deleteAllIfSelected();
			appendDigit("1");
			break;
		case R.id.button_2:
			playTone(2);
			deleteAllIfSelected();
			appendDigit("2");
			break;
		case R.id.button_3:
			playTone(3);
			deleteAllIfSelected();
			appendDigit("3");
			break;
		case R.id.button_4:
			playTone(4);
			deleteAllIfSelected();
			appendDigit("4");
			break;
		case R.id.button_5:
			playTone(5);
			deleteAllIfSelected();
			appendDigit("5");
			break;
		case R.id.button_6:
			playTone(6);
			deleteAllIfSelected();
			appendDigit("6");
			break;
		case R.id.button_7:
			playTone(7);
			deleteAllIfSelected();
			appendDigit("7");
			break;
		case R.id.button_8:
			playTone(8);
			deleteAllIfSelected();
			appendDigit("8");
			break;
		case R.id.button_9:
			playTone(9);
			deleteAllIfSelected();
			appendDigit("9");
			break;
		case R.id.button_star:
			playTone(10);
			deleteAllIfSelected();
			appendDigit("*");
			break;
		case R.id.button_hash:
			playTone(11);
			deleteAllIfSelected();
			appendDigit("#");
			break;
		// Dials the field's text with outgoing type 1; dialNumber decides whether to place the
		// call, recall a number or ask for a route.
		case R.id.call:
			dialNumber(getNumber(), 1);
			break;
		case R.id.add_contact:
			addContact();
			break;
		}
		numberInput.requestFocus();
	}

	private void playTone(int tone) {
		dtmfPlayer.playTone(tone);
	}

	/**
	 * Resets the stored user-busy flag before every attempt.
	 */
	private void dialNumber(String dialedNumber, int outgoingType) {
		appPreferences.edit().putBoolean("user_busy_in_send_message", false)
				.commit();
		
		// Numbers over 22 characters, counting separators such as '+', are refused with a status
		// message and no call.
		if (dialedNumber.length() > 22) {
			setRegistrationStatus(getString(R.string.dialed_number_too_long));
		} else if (dialedNumber.length() == 0) {
			// An empty field with the call button recalls the last dialed number into the field
			// without calling it; if the call log has none, the field stays empty.
			String number = CallLogDatabase.getInstance(this).getLastDialedNumber();
			if (number.length() != 0) {
				setNumber(number);
			}
		} else {
			// With "always ask" set, dialog 14 lets the user choose the VoIP route (type 13) or
			// the call-through route (type 14); that path uses the field's text as it is.
			if (appPreferences.getInt("alwaysask",
					R.id.always_ask_no) == R.id.always_ask_yes) {
				showDialog(14);
			} else {
				// Strips every non-digit before normalizing: "+1 (555) 010-9999" becomes
				// "15550109999".
				dialedNumber = CallLogDatabase.getInstance(this).normalizeNumber(
						dialedNumber.replaceAll("\\D", ""));
				placeCall(dialedNumber, outgoingType);
			}
		}
	}

	/**
	 * Hands the call to the parent activity, which does the actual dialing.
	 */
	private void placeCall(String dialedNumber, int outgoingType) {
		((RootActivity) getParent()).dialNumber(dialedNumber,
				outgoingType);
	}

	/**
	 * Asks the parent to refresh; the hardware end-call key lands here.
	 */
	public void endCall() {
		((RootActivity) getParent()).requestRefresh();
	}

	private synchronized void deleteLastDigit() {
		numberInput.deleteDigit();
	}

	private synchronized void appendDigit(String digit) {
		numberInput.insertDigit(digit);
	}

	/**
	 * Returning true consumes the long press, so the button's normal click does not also fire.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.delete) {
			clearNumber();
			return true;
		} else if (v.getId() == R.id.button_0) {
			// A long press on 0 inserts "+", the usual way to enter an international prefix on a
			// keypad.
			appendDigit("+");
			return true;
		}
		return false;
	}

	/**
	 * Request codes: 2 returns a number extra, 0 returns a picked contact, 15 exits the app, and a
	 * cancelled 1 (the Options screen opened from dialog 13) rechecks credentials. data must carry
	 * extras for code 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
				Object object = data.getExtras().get("number");
				if (object != null) {
					setNumber(object.toString());
					
				}
				break;
			case 0:
				Uri uri = data.getData();
				contactNumbers = ContactHelper.getInstance().getContacts(this, uri);
				// The contact list holds a title first and then numbers, so fewer than 2 entries
				// means no number. Exactly 2 means one number, which is used directly with
				// non-digits removed.
				int size = contactNumbers.size();
				if (size < 2) {
					Toast.makeText(this, R.string.no_number_found,
							Toast.LENGTH_LONG).show();
				} else if (size == 2) {
					setNumber(contactNumbers.get(1).replaceAll("\\D", ""));
				} else {
					// Managed dialogs are cached after their first creation; removing dialog 4
					// first makes onCreateDialog build it again from the new contact list.
					removeDialog(4);
					showDialog(4);
				}
				break;
			case 15:
				exitApp();
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// If the user backs out of Options with the username or password still empty, the
			// credentials prompt is shown again.
			case 1:
				if (appPreferences.getString("username",
						"").length() == 0
						|| appPreferences.getString(
								"password", "").length() == 0) {
					showDialog(13);
				} 
				break;
			}
		}
	}
    
	// asks for the operator code
	public Dialog buildOperatorCodeDialog(int titleId, int hintId) {
		// Builds a dialog that takes a numeric operator code, saves it as "op_code" and asks for
		// registration again. Cancelling it exits the whole app.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon).setTitle(titleId);

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint(hintId);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						opCode = input.getText().toString();
						appPreferences.edit()
								.putString("op_code", opCode).commit();
						refreshRegistration();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exitApp();
			}
		});

		final AlertDialog dialog = builder.create();
		// Sets the input field as the content, with 10 px spacing on each side.
		dialog.setView(input, 10, 10, 10, 10);
		return dialog;
	}

	/**
	 * Builds the managed dialogs by id: 3 operator code, 14 call routing, 7 exit, 4 contact
	 * numbers, 13 missing credentials, 12 no network. Any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 3:
			return buildOperatorCodeDialog(R.string.operator_code,
					R.string.operator_code_hint);

		case 14:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.call_routing_title)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.call_routing_message)
					.setPositiveButton(R.string.call_routing_voip,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									placeCall(
											getNumber(),
											13);
								}
							})
					.setNegativeButton(R.string.call_routing_callthrough,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									placeCall(
											getNumber(),
											14);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissDialog(14);
						}
					}).create();

		case 7:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exitApp();
								}
							}).setNegativeButton(R.string.no_button, null)
					.create();

		case 4:
			// Removes the title entry, so the list then holds only numbers and the clicked item
			// index matches the list index directly.
			String title = contactNumbers.remove(0);
			return new AlertDialog.Builder(this)
					.setTitle(title)
					.setIcon(R.drawable.icon)
					.setItems(contactNumbers.toArray(new String[] {}),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									clearNumber();
									setNumber(contactNumbers.get(item)
											.replaceAll("\\D", ""));
								}
							}).create();
		// Yes opens Options with request code 1, whose cancelled result onActivityResult checks;
		// No or cancel close this screen.
		case 13:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.empty_credential_title).setIcon(R.drawable.icon)
					.setMessage(R.string.empty_credential_alert)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivityForResult(new Intent(ITelMobileDialerGUI.this,Options.class), 1);
				}
			})
					.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {		
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					}).create();
		// Not cancelable, so the user must either open the WiFi settings or exit.
		case 12:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setMessage(R.string.no_network_alert)
					.setTitle(R.string.no_network_title)
					.setCancelable(false)
					.setPositiveButton(R.string.connect_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startActivity(new Intent(
											android.provider.Settings.ACTION_WIFI_SETTINGS));
									// Lets onResume request registration again once the settings
									// screen is left.
									pendingSettingsReturn = true;
								}
							})
					.setNegativeButton(R.string.exit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									exitApp();
								}
							}).create();

		}
		return null;
	}
	
	

	private String username = "";
	/**
	 * Default rate lookup base, used when the operator supplies no billing URL; the username and
	 * number are appended as query parameters.
	 */
	String rateCheckUrl = "https://api.billing.example/Rates/api/checkRate.jsp?username=";


	/**
	 * Handles hardware keys. Keys that map to 0-9, star or hash act like the keypad buttons. Back
	 * opens an exit confirmation, and any other key returns false so the system handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// getNumber maps the key to the character it types in number mode, so letter keys that
		// carry digits also dial.
		KeyCharacterMap characterMap = KeyCharacterMap.load(event.getDeviceId()); 
		char unicodeChar = characterMap.getNumber(keyCode);

		// For digits the tone index equals the digit, for example '7' - '0' = 7.
		if(unicodeChar >= '0' && unicodeChar <= '9'){
			playTone(unicodeChar - '0');
			appendDigit(Character.toString(unicodeChar));
		}else if(unicodeChar=='*'){
			playTone(10);
			appendDigit(Character.toString(unicodeChar));
		}else if(unicodeChar=='#'){
			playTone(11);
			appendDigit(Character.toString(unicodeChar));
		}else if (keyCode == KeyEvent.KEYCODE_DEL) {
			deleteLastDigit();
		}
        else if (keyCode == KeyEvent.KEYCODE_CALL) {
        	dialNumber(getNumber(), 1);
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
        	endCall();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back does not leave the screen directly; this custom dialog's OK button exits the
        	// app and Cancel only closes the dialog.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		
    		LayoutInflater inflater = getLayoutInflater();
    		View layout = inflater.inflate(R.layout.activity_bundle_selection_dialog, null);
    		
    		TextView title = (TextView) layout.findViewById(R.id.dialog_title);
    		title.setText(R.string.exit_title);
    		TextView content = (TextView) layout.findViewById(R.id.dialog_content);
    		content.setText(R.string.exit_confirmation);
    		
    		Button okButton = (Button) layout.findViewById(R.id.ok_button);
    		okButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				exitApp();
    			}
    		});
    		
    		builder.setView(layout);
    		
    		final AlertDialog dialog = builder.create();
    		// Only the two buttons close the dialog; touches outside it are ignored.
    		dialog.setCanceledOnTouchOutside(false);
    		
    		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				dialog.dismiss();
				}
			});
    		
	   		dialog.show();
	        } else { 
            // Unhandled keys are passed on; every handled key returns true below.
            return false;
		}
        return true;
    }

	/**
	 * Sets finishing first so the website rotator stops, then lets the parent shut down before
	 * this activity finishes.
	 */
	private void exitApp() {
		finishing = true;
		((RootActivity) getParent()).exitApp();
		finish();
	}

	/**
	 * Driven by the "enable_call_button" broadcast.
	 */
	public void setCallButtonEnabled(boolean flag) {
		callButton.setEnabled(flag);
	}

	/**
	 * The registration indicator and the balance are drawn by the parent activity, not by this
	 * screen.
	 */
	public void updateRegistrationImage(boolean registered) {
		((RootActivity) getParent()).setRegistrationIndicator(registered);
	}

	public void updateBalanceText(String text) {
		((RootActivity) getParent()).setBalance(text);
	}

	private void initLayout() {
	}

	/**
	 * Opens the system contact editor with the current number filled in. Newer platforms use
	 * insert-or-edit with a "phone" extra; up to ECLAIR_MR1 the old People provider takes a
	 * "number" extra.
	 */
	private void addContact() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        intent.setType("vnd.android.cursor.item/contact");
			intent.putExtra("phone", getNumber());
			startActivity(intent);
		}else{
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(Contacts.People.CONTENT_URI);
			intent.putExtra("number", getNumber());
			startActivity(intent);
		}
	}

	/**
	 * URL-encodes a query value as UTF-8, with null treated as "", so "a b+c" becomes "a+b%2Bc"
	 * and plain digits pass through unchanged.
	 */
	static String encodeQueryParam(String value) {
		try {
			// UTF-8 is always supported, so the checked exception is turned into an unchecked one.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds the rate URL for the number and fetches it off the main thread; the reply goes to
	 * updateRate only if the field still shows that number.
	 */
	private void lookupRate(String dialedNumber) { 
		if (SIPProvider.getStunInfo().billingUrl.isEmpty())
				rateUrl = rateCheckUrl + encodeQueryParam(username) + "&dialedNumber="
					+ encodeQueryParam(dialedNumber);
		else {
			// The operator's billing URL is trimmed and "api/checkRate.jsp" is appended right
			// after it, so it must end with a '/'.
			rateUrl = SIPProvider.getStunInfo().billingUrl.toString().trim()
					+ "api/checkRate.jsp?username=" + encodeQueryParam(username)
					+ "&dialedNumber=" + encodeQueryParam(dialedNumber);
		}

		// A local class so its callbacks can read dialedNumber and compare it with the field once
		// the reply arrives.
		class RateLookupTask extends AsyncTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {

				URL url = null;
				// Reads the shared field when the task runs; a later edit may already have
				// replaced it with a newer number's URL.
				String urlStr = rateUrl;
				HttpURLConnection urlConnection = null;
				try {
					String line = "";
					if (urlStr != null) {
						Log.d(logTag, "doInBackground: " + urlStr);
						url = new URL(urlStr);
						urlConnection = (HttpURLConnection) url
								.openConnection();
						try {
							BufferedReader in = new BufferedReader(
									new InputStreamReader(
											urlConnection.getInputStream()));

							// Lines are joined with no separators, so a multi-line body becomes
							// one string.
							StringBuilder str = new StringBuilder();
							while ((line = in.readLine()) != null) {
								Log.i("RateDetailsActivity", "line =" + line);
								str.append(line);
							}
							in.close();
							return str.toString();
						} finally {
							// Runs whether the read succeeds or throws, so the connection is
							// always released.
							urlConnection.disconnect();
						}

					}
				} catch (Exception e) {
					Log.v("ERROR at doInBackground", e.getMessage(), e);
				}
				// A failed or skipped request gives null, which handleRateResponse ignores.
				return null;
			}

			@Override
			protected void onPostExecute(String response) {
				// A lookup for a number that has since changed is stale and is not shown.
				if (dialedNumber.equals(getNumber()))
					handleRateResponse(response);
			}

			@Override
			protected void onPreExecute() {

			}

			/**
			 * Ignores null or empty replies. Known error replies clear the rate text, and any
			 * other reply is split on "<br/>".
			 */
			protected void handleRateResponse(String response) {
				if (response != null && response.length() != 0) {
					Log.i(logTag, "response = " + response);
					if (response.toLowerCase().equals("not found")
							|| response.equals("invalid Rate Plan ID")) {

						rateText.setText("");
					} else {
						String[] ratesplit = response.split("<br/>");
						try {
							// The rate is taken from the first part only when at least two parts
							// exist; "0.05<br/>x" gives "0.05".
							if (ratesplit.length > 1) {
								updateRate(ratesplit[0]);
							}
						} catch (Exception c) {
							System.out.println("xcption At response processing "
									+ c.toString());
						}

					}
				}
			}
		}

		// Each edit to a non-empty number starts its own lookup on the shared thread pool. Lookups
		// can run at the same time; only the result for the number still in the field is applied.
		new RateLookupTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}
		
	/**
	 * Shows the per-minute rate and how long the balance lasts at that rate. The "undefined" text
	 * clears both views, and the rate is also saved as "call_rate" in preferences.
	 */
	public void updateRate(final String rate) {
		if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
			rateText.setText("");
			durationText.setText("");
			return;
		}
		
		try{
			float duration = 0.0f;
			float min = 0.0f;
			float sec = 00.00f;
			try{
				// Minutes of talk time are balance divided by rate; if either does not parse as a
				// float, minutes and seconds stay 0 and the duration shows "0:00 min".
				duration = Float.parseFloat(SIPProvider.balance)
						/ Float.parseFloat(rate);
	
				Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate
						+ " Duration: " + duration);
				min = (int) duration;
	
				// The fractional minute becomes seconds: balance 5 at rate 2 gives 2.5, so 2
				// minutes and 30 seconds.
				sec = (duration - min) * 60;
	
				Log.i("Rate", "Duration: " + duration + " Min: " + min + " Sec: "
						+ sec);
				} 
			catch(NumberFormatException e){}

			appPreferences.edit().putString("call_rate",
					getString(R.string.rate) + rate + " " + SIPProvider.currency + "/min")
					.commit();
			// Seconds under 10 are zero-padded: 0.1 minute is 6 seconds, giving "2:06 min" rather
			// than "2:6 min".
			final String durationString = (int) (min) + ":"+((sec < 10) ? "0"+(int)sec : ""+(int)sec) + " min";
			
			Log.i("Rate","Duration: " + durationString);
			
			// Nothing is shown when the field is already empty, so a late reply cannot bring back
			// text that the text watcher cleared.
			if ((numberInput.getText().length() != 0)) {
				
				class RateUpdateTask implements Runnable {
	
					@Override
					public void run() {
						rateText.setText(getString(R.string.rate) + rate + " "
								+ SIPProvider.currency + "/min");
						durationText.setText(getString(R.string.duration) + durationString);
					}
					
				}
				// Posting to the main-looper handler applies the text on the UI thread.
				handler.post(new RateUpdateTask());
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
