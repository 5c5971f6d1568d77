/*
 * Settings screen for the dialer. onCreate first loads a serialized StunInfo from a private file,
 * and its CALLTHROUGH, AUTO_PROVISION, DID_AUTHENTICATION_TYPE and list fields decide which rows
 * are shown. It then fills the fields from the "MobileDialer" shared preferences. Radio choices
 * are written to preferences as soon as they are clicked, but text fields and spinners are saved
 * only when onOk passes validation, which then broadcasts a registration request. A local
 * broadcast receiver keeps the balance text and registration icon current while the screen is
 * alive. Leaving depends on the IM flag and ITelMobileDialerGUI.defaultEnabled: the screen either
 * switches the parent RootActivity to the keypad tab or finishes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.pushhelper.BrandSettings;
import com.elvalio.itelmobiledialer.pushhelper.ProtectionPrompt;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.ObjectInputStream;
import java.util.ArrayList;

public class Options extends Activity {
	private EditText usernameField;
	private EditText passwordField;
	private EditText phoneField;
	private EditText operatorCodeField;
	private Spinner accessNumberSpinner;
    private Spinner languageSpinner;
    private EditText pinField;
    private EditText callThroughPassField;
    private TextView changePassText;
	private SharedPreferences prefs;
	/**
	 * Set to true by onOk when a different operator code is saved; nothing in this class clears
	 * it.
	 */
	public static boolean opCodeChanged;
	private Handler handler;
	private LinearLayout voipOptions;
	private LinearLayout passwordOptions;
	private LinearLayout callThroughOptions;
	private LinearLayout callThroughOptionalOptions;
	private StunInfo stunInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// Every read and write in this activity goes through this one preferences file.
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// Must run before the view setup below, because every visibility decision reads stunInfo.
		loadStunInfo();
		// Created on the UI thread in onCreate, so posts from showInfo and
		// updateRegistrationStatus run there.
		handler = new Handler();

		voipOptions = (LinearLayout) findViewById(R.id.voip_options);
		callThroughOptions = (LinearLayout) findViewById(R.id.callthrough_options);
		callThroughOptionalOptions = (LinearLayout) findViewById(R.id.callthrough_optional_options);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		operatorCodeField = (EditText) findViewById(R.id.operator_code);
		accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
        languageSpinner = (Spinner) findViewById(R.id.language);
        pinField = (EditText) findViewById(R.id.pin);
        callThroughPassField = (EditText) findViewById(R.id.callThrough_pass);

		usernameField.setText(prefs.getString("username", ""));
		passwordField.setText(prefs.getString("password", ""));
		phoneField.setText(prefs.getString("phone", ""));
		operatorCodeField.setText(prefs.getString("op_code", ""));
		
		// The operator code row is shown only when the opcode string resource is empty; otherwise
		// it is hidden. onOk still requires the field to be non-empty, so a hidden field relies on
		// the value loaded from "op_code".
		if (getString(R.string.opcode).length() == 0) {
			findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}
		
		passwordOptions = (LinearLayout) findViewById(R.id.password_options);
		changePassText = (TextView) findViewById(R.id.change_pass_text);
		changePassText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Options.this, PasswordChangeDialogue.class));
			}
		});
		if(stunInfo.AUTO_PROVISION == false){
			  passwordOptions.setVisibility(View.GONE);
		}

		if(stunInfo.VOIP==false){
			callThroughOptionalOptions.setVisibility(View.GONE);
			voipOptions.setVisibility(View.GONE);
		}
		
		
        if(stunInfo.CALLTHROUGH==false){
			callThroughOptions.setVisibility(View.GONE);
			callThroughOptionalOptions.setVisibility(View.GONE);
		}else{
			
			//access number dropdown menu
				boolean separatorVisible = false;
				// The spinner lists country names, but the selection is looked up in accessNumbers
				// and onOk reads accessNumbers at the spinner position, so the two lists are used
				// as parallel by index. If the saved "access" equals accessNumbers[2], country[2]
				// is shown; an unknown value falls back to position 0.
				if(stunInfo.country.size() > 1) {
					ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.country);
					countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
					accessNumberSpinner.setAdapter(countryAdapter);
					accessNumberSpinner.setSelection(indexOfValue(stunInfo.accessNumbers, prefs.getString("access", stunInfo.defaultAccessNumber.toString())));
					separatorVisible = true;
				} else {
					findViewById(R.id.accessnobar).setVisibility(View.GONE);
				}
				
				//language
				if(stunInfo.language.size() > 1) {
			        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.language);
			        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			        languageSpinner.setAdapter(languageAdapter);
					languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
					separatorVisible = true;
				} else {
					findViewById(R.id.languagebar).setVisibility(View.GONE);
				}
		        
                //pin number
                if(stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                	pinField.setText(prefs.getString("PIN", ""));
        		    separatorVisible = true;
                } else {
            		findViewById(R.id.pinbar).setVisibility(View.GONE);
                }
                
                if(stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                    callThroughPassField.setText(prefs.getString("pass", ""));
        		    separatorVisible = true;
                } else {
            		findViewById(R.id.passbar).setVisibility(View.GONE);
                }
                
                // The separator is hidden when none of the four optional call-through rows above
                // is shown.
                if(!separatorVisible) {
                    findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
                }

				RadioGroup radioGroup = (RadioGroup) findViewById (R.id.always_ask);
				// Preferences hold the view id of the checked button, so check() can take the
				// stored int directly.
				radioGroup.check(prefs.getInt("alwaysask", R.id.always_ask_no));

				radioGroup = (RadioGroup) findViewById (R.id.wifi_on); 
				radioGroup.check(prefs.getInt("wifion", R.id.wifi_on_voip));

				radioGroup = (RadioGroup) findViewById (R.id.g_on); 
				radioGroup.check(prefs.getInt("gon", R.id.g_on_voip));

				// "Always ask" yes hides the wifi and g network rows. onRadioButtonClicked applies
				// the same rule when the choice changes.
				if(prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
					findViewById(R.id.wifionbar).setVisibility(View.GONE);
					findViewById(R.id.gonbar).setVisibility(View.GONE);
				} else {
					findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
					findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
				}

		}
		
		// These two groups sit outside the call-through branch, so they are set up regardless of
		// CALLTHROUGH.
		RadioGroup radioGroup = (RadioGroup) findViewById (R.id.integrate_native);
		radioGroup.check(prefs.getInt("integratewithdialer", R.id.integrate_native_yes));
		radioGroup = (RadioGroup) findViewById (R.id.autostart); 
		radioGroup.check(prefs.getInt("autostart", R.id.auto_start_yes));

		((TextView) findViewById(R.id.header)).setText(prefs.getString("reg_status", ""));
		
		// Paired with the unregister in onDestroy, so updates arrive only while this activity
		// exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				  new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	
		// Called after the handler is created, because showInfo posts through it.
		showInfo(ITelMobileDialerGUI.balanceText);
		updateRegistrationStatus(SIPProvider.registered);
		
		// This checks the StunInfo held by SIPProvider, not the local copy loaded above.
		if (!SIPProvider.getStunInfo().VOIP) {
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}

		setupPushButton();
	}

	@Override
	protected void onDestroy () {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Only one update is applied per intent: if the bundle has both keys, only the balance is
	 * shown.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if(bundle!=null){              
                if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
            		showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                	updateRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    /**
     * Posting through the handler lets the receiver, or any caller, update the text on the UI
     * thread.
     */
    public void showInfo(final String info) {
		handler.post(
			new Runnable() {
				public void run() {
				((TextView) findViewById(R.id.info)).setText(info);
				}
			});
    }

    /**
     * The header text is set directly on the calling thread, while only the icon change is posted
     * through the handler.
     */
    public void updateRegistrationStatus(final boolean registered) {
    	((TextView) findViewById(R.id.header)).setText(prefs.getString("reg_status", ""));
		final int image;
		if (registered) {
			image = R.drawable.active;
		} else {
			image = R.drawable.inactive;
		}
		handler.post(
			new Runnable() {
				public void run() {
					 findViewById(R.id.registration_status).setBackgroundResource(image);
					}
				});
    }

	@Override
	protected void onResume() {
		// Focus is set before super.onResume, so the username field has focus when the screen
		// appears.
		usernameField.requestFocus();
		super.onResume();
		// Billing is paused while this screen is in front and resumed in onPause.
		BillingState.pause();
		// Reloads saved values on every resume, replacing unsaved edits, so a password changed in
		// PasswordChangeDialogue shows up on return.
		loadFields();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
		BillingState.resume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	/**
	 * Unlike onCreate, this does not reset the access number spinner.
	 */
	private void loadFields() {
		usernameField.setText(prefs.getString("username", ""));
		passwordField.setText(prefs.getString("password", ""));
		phoneField.setText(prefs.getString("phone", ""));
		operatorCodeField.setText(prefs.getString("op_code", ""));
		pinField.setText(prefs.getString("PIN", ""));
		callThroughPassField.setText(prefs.getString("pass", ""));
		languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
	}
	
	/**
	 * Any failure to open or deserialize the file, such as a missing file or an incompatible
	 * class, leaves stunInfo null, so a default StunInfo is built instead.
	 */
	private void loadStunInfo() {
		stunInfo = null;
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput("STUN_INFO.txt"));
			stunInfo = (StunInfo) in.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    if(stunInfo==null){
	    	stunInfo = new StunInfo();
	    }
		// VOIP is forced on whatever the file contained.
		stunInfo.VOIP= true;
	}	
	
	/**
	 * Reads every field first, then validates. On success it commits to preferences, requests
	 * registration, sets RESULT_OK and leaves the screen.
	 */
	public void onOk(View view) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String operatorCode = operatorCodeField.getText().toString();
		String phone = phoneField.getText().toString();
        String language= "";
        String accessNo = "";
        
        // With no entries the value is empty. With one entry, that entry is used, since the
        // spinner row is hidden when there is at most one country or language. Otherwise the
        // spinner position indexes the id list.
        if (stunInfo.CALLTHROUGH) {
	        	if (stunInfo.accessNumbers.size() == 0)
	        		accessNo = "";
	        	else if (stunInfo.accessNumbers.size() == 1)
	        		accessNo = stunInfo.accessNumbers.get(0);
	        	else
	        		accessNo = stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition());
			
	        	if (stunInfo.languageId.size() == 0)
	        		language = "";
	        	else if (stunInfo.languageId.size() == 1)
	        		language = stunInfo.languageId.get(0);
	        	else
	        		language = stunInfo.languageId.get(languageSpinner.getSelectedItemPosition());
        }
        
        String pin = pinField.getText().toString();
        String callThroughPass = callThroughPassField.getText().toString();
        
		// Checks run in order: username and password, then operator code, then the call-through
		// PIN and password. The first failure shows a toast and returns with nothing saved.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		} else if (operatorCode.length() == 0) {
			Toast.makeText(this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
			return;
    	} else if(stunInfo.CALLTHROUGH) {
    		if(stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0) {
        		Toast.makeText(this, R.string.blank_pin_alert, Toast.LENGTH_SHORT).show();
        		return;
    		} else if(stunInfo.DID_AUTHENTICATION_TYPE == 2 && (pin.length() == 0 || callThroughPass.length() == 0)) {
				Toast.makeText(this, R.string.blank_pin_pass_alert, Toast.LENGTH_SHORT).show();
				return;
    		}
    	}

		// A blank phone is saved as the username, e.g. username "1234" with an empty phone stores
		// phone "1234".
		if (phone.length() == 0) {
			phone = username;
		}
		prefs.edit().putString("username", username)
					.putString("password", password)
					.putString("phone", phone).commit();
		
		// Call-through values are written only when call-through is enabled, so earlier saved
		// values stay untouched otherwise.
		if (stunInfo.CALLTHROUGH) {
			prefs.edit().putString("access", accessNo)
						.putString("PIN", pin)
						.putString("pass", callThroughPass)
						.putString("language", language).commit();
		}

		// The operator code is written, and opCodeChanged raised, only when it differs from the
		// stored value.
		if (!prefs.getString("op_code", "").equals(operatorCode)) {
			prefs.edit().putString("op_code", operatorCode).commit();
			opCodeChanged = true;
		}
		
		// Sent after the commits above, which write synchronously, so whatever handles the
		// broadcast reads the new values.
		sendRegistrationIntent();

		setResult(RESULT_OK);
		
	    // Without IM, the screen goes to the keypad tab when not in the default flow or when
	    // auto-provisioning. For example, IM false, defaultEnabled true and AUTO_PROVISION false
	    // leads to finish(), which returns RESULT_OK to the caller.
	    if(!stunInfo.IM && (!ITelMobileDialerGUI.defaultEnabled || stunInfo.AUTO_PROVISION)){
	    	finishOptions();
	    }else{
	    	finish();
	    }
	    // Cleared after either path and stored as "first_launch", so the default flow runs only
	    // once.
	    ITelMobileDialerGUI.defaultEnabled = false;
		prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.defaultEnabled).commit();
	}

	/**
	 * Uses the same exit rule as onOk but saves nothing. Radio choices were already stored when
	 * they were clicked.
	 */
	public void onCancel(View view) {
		if(!stunInfo.IM && (!ITelMobileDialerGUI.defaultEnabled || stunInfo.AUTO_PROVISION)){
			finishOptions();
		}else{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
    /**
     * Each checked button is stored at once under its group's key, independent of OK or Cancel.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.auto_start_yes:
                if (checked) {
            		prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
                }
                break;
                
            case R.id.auto_start_no:
                if (checked) {
            		prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
                }
                break;
                
            case R.id.integrate_native_yes:
                if (checked) {
                	prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
                }
                break;
                
            case R.id.integrate_native_no:
                if (checked) {
                	prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
                }
                break;
                
            case R.id.wifi_on_voip:
                if (checked) {
                	prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                }
                break;
                
            case R.id.wifi_on_call_through:
                if (checked) {
                	prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
                }
                break;
                
            case R.id.g_on_voip:
                if (checked) {
                	prefs.edit().putInt("gon", R.id.g_on_voip).commit();
                }
                break;
                
            case R.id.g_on_call_through:
                if (checked) {
                	prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
                }
                break;
                
            // Keeps the wifi and g rows in step with the stored "alwaysask" value, as onCreate
            // does on load.
            case R.id.always_ask_yes:
                if (checked) {
                	prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
                	findViewById(R.id.wifionbar).setVisibility(View.GONE);
					findViewById(R.id.gonbar).setVisibility(View.GONE);
                }
                break;
                
            case R.id.always_ask_no:
                if (checked) {
                	prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();
                	findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
					findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
                }
                break;
        }
    }

	/**
	 * Linear search that returns 0 both when the value is absent and when the list is empty, so a
	 * spinner falls back to its first entry.
	 */
	private int indexOfValue(ArrayList<String> array, String value) {
		for (int i = 0; i < array.size(); ++i) {
			if (array.get(i).equals(value)) {
				return i;
			}
		}
		
		return 0;
	}

	/**
	 * Asks the dialer GUI, through a local broadcast, to start SIP registration. The extra's key
	 * signals the request and its value is unused.
	 */
	private synchronized void sendRegistrationIntent() {
		Intent dialerGuiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		dialerGuiIntent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGuiIntent);
	}
  
	/**
	 * This condition ignores AUTO_PROVISION, unlike the exit rule in onOk and onCancel.
	 */
	@Override
	public void onBackPressed() {
		// Without IM and outside the default flow, back returns to the keypad tab
		if (!stunInfo.IM && !ITelMobileDialerGUI.defaultEnabled) {
			finishOptions();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * When hosted inside a RootActivity, this switches to the keypad tab without finishing.
	 * Standalone, it finishes through super.finish, without setting a result.
	 */
	public void finishOptions() {
		RootActivity activityGroup = (RootActivity) getParent();
		if(activityGroup != null) {
			activityGroup.showKeypadTab();
		} else {
			super.finish();
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager )getSystemService(Context.INPUT_METHOD_SERVICE);
		// The username field's window token identifies this window to the input method manager.
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
	}
	
	/**
	 * Logs the device model, hides the button when BrandSettings reports no vendor settings, and
	 * lets a tap run ProtectionPrompt's check-and-prompt flow.
	 */
	public void setupPushButton() {
		TextView pushButton = (TextView) findViewById(R.id.ll_push);
		String deviceName = Build.MODEL;
		Log.e("push: ", "device name: " + deviceName);

		if(!BrandSettings.hasVendorSettings(this))
			pushButton.setVisibility(View.GONE);

		pushButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProtectionPrompt prompt = new ProtectionPrompt();
				prompt.checkAndPrompt(Options.this);
			}
		});
	}
}
