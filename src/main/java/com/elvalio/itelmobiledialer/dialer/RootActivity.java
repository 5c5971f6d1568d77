/*
 * Hosts the app's five-tab main screen and connects those tab activities to the background dialer
 * service. onCreate starts and binds DialerService, fills in default preferences, and either shows
 * a splash layout on the first launch or builds the tabs at once; on the first launch the tabs are
 * built only when commandReceiver gets an "operator_name" extra on the local "splash_intent"
 * broadcast. Requests leave this screen in two ways: Message objects sent through
 * dialerServiceHelper's service API, and local broadcasts on the dialerguiintent action. The
 * static flags firstLaunch and newIntentPending keep state across instances of this activity. The
 * status views stay null until setupTabs runs, which is why the methods that update them check for
 * null.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.pushhelper.ProtectionPrompt;
import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class RootActivity extends TabActivity {

	/**
	 * Static; set true in onNewIntent and cleared in onResume, so it is true only between a new
	 * intent arriving and the activity resuming.
	 */
	public static boolean newIntentPending = false;
	/**
	 * Static, so it outlives a destroyed and recreated instance in the same process; the first
	 * "operator_name" broadcast clears it, and from then on onCreate builds the tabs directly
	 * instead of showing the splash.
	 */
	public static boolean firstLaunch = true;
	/**
	 * Set by DialerService when it is destroyed.
	 */
	public static volatile boolean serviceStopped;

	/**
	 * Assigned from SIPProvider in setupTabs; ensureCredentials reads it, so ensureCredentials
	 * must not run before that assignment.
	 */
	static StunInfo stunInfo;
	/**
	 * Badge view on the Messages tab indicator; it stays null until addTab builds that tab, so the
	 * badge methods check for null.
	 */
	TextView notificationView;
	
	private String operatorName;
	private TabHost tabHost;
	private ImageView registrationStatusView;
	private TextView balanceView;
	private TextView headerView;
	private Intent dialerServiceIntent;
	private SharedPreferences prefs;
	private Dialog operatorCodeDialog;
	private Handler handler = new Handler();
	private DialerServiceHelper dialerServiceHelper = null;
	private OperatorCodeDialogTask operatorCodeDialogTask;
	private NetworkDialogTask networkDialogTask = new NetworkDialogTask();
	/**
	 * Tab that was current when the Contacts indicator last received a touch event; starts at 2,
	 * the Keypad tab that setupTabs selects first.
	 */
	private int lastTabIndex = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		
		// Copies the stored "first_launch" flag, true when the key has never been written, into a
		// static field of the keypad activity before any tab exists.
		ITelMobileDialerGUI.defaultEnabled = prefs.getBoolean("first_launch", true);
		dialerServiceIntent = new Intent(this, DialerService.class);
		// The service is both started and bound, so unbinding alone does not end it; onDestroy
		// stops it explicitly.
		startService(dialerServiceIntent);
		dialerServiceHelper = new DialerServiceHelper(this).bind();
		
		// Commands sent back on "splash_intent" arrive through commandReceiver; the registration
		// lasts until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				commandReceiver, new IntentFilter("splash_intent"));
		
		// A missing or empty operator code is replaced with the R.string.opcode default, so
		// "op_code" is non-empty from here on unless something overwrites it.
		if (prefs.getString("op_code", "").length() == 0) {
			prefs.edit().putString("op_code", getString(R.string.opcode)).commit();
		}
		
		// Each setting is read with a layout id as its default and written back, so both keys
		// exist after the first run even if the user never opens the settings.
		int autoStart = prefs.getInt("autostart", R.id.auto_start_yes);
		int integrateNative = prefs.getInt("integratewithdialer", R.id.integrate_native_yes);
		prefs.edit().putInt("autostart", autoStart).putInt("integratewithdialer", integrateNative).commit();

		operatorCodeDialogTask = new OperatorCodeDialogTask();
		// Only the splash is shown here; the tab layout waits for the "operator_name" command
		// handled in commandReceiver.
		if (firstLaunch) {
			setContentView(R.layout.splash);
		} else {
			setupTabs();
		}
		
		// Asks for the registration status by local broadcast; setupTabs sends the same request
		// again once the views that show the status exist.
		sendRegistrationStatusRequest();
	}
	
	private void sendRegistrationStatusRequest(){
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("GET_REGISTRATION_STATUS", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
		// Clears the stored status text so a later launch does not start from stale text.
		prefs.edit().putString("reg_status", "").commit();
		dialerServiceHelper.unbind();
		stopService(dialerServiceIntent);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Set by the network dialog when the user opens Wi-Fi settings; on the way back the SIP
		// provider restart is requested once and the flag is cleared.
		if (returningFromWifiSettings) {
			restartSipProvider();
			returningFromWifiSettings = false;
		}
		// Dialog 100012 is shown again on every resume while the operator-code-changed flag stays
		// set.
		if (Options.opCodeChanged)
			showDialog(100012);
		Log.e("jdoe", " on resume called!" + newIntentPending);
		newIntentPending = false;
	}

	private void setupTabs(){
		// Replaces the splash layout; this can run more than once ("operator_name" on first
		// launch, "call_tab_setup" at any time), each run rebuilding the layout and every tab.
		setContentView(R.layout.root);
		registrationStatusView = (ImageView) findViewById(R.id.registration_status);
		// The registration indicator is hidden when the current stun info has VOIP false.
		if(!SIPProvider.getStunInfo().VOIP){
			registrationStatusView.setVisibility(View.INVISIBLE);
		}
		balanceView = (TextView) findViewById(R.id.info);
		headerView = (TextView) findViewById(R.id.header);

		stunInfo = SIPProvider.getStunInfo();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec specMessages = null;
		TabHost.TabSpec specRecents = null;
		TabHost.TabSpec specKeypad = null;
		TabHost.TabSpec specContacts = null;
		TabHost.TabSpec specMore = null;
		// Specs are created in one order but added in another; the addTab order below sets the
		// indices 0 Messages, 1 Recents, 2 Keypad, 3 Contacts, 4 More, which the show*Tab methods
		// and the listener on child 3 depend on.
		specRecents = tabHost.newTabSpec("tide1");
		specContacts = tabHost.newTabSpec("tid2");
		specKeypad = tabHost.newTabSpec("tid3");
		specMessages = tabHost.newTabSpec("tid4");
		specMore = tabHost.newTabSpec("tid5");
		
		addTab(specMessages, "Messages",getResources().getDrawable(
				R.drawable.tab_ims_selector), new Intent(this,
				IMSFragmentActivity.class));
		addTab(specRecents, "Recents", getResources().getDrawable(
				R.drawable.tab_history_selector), new Intent(this,
				CallLogActivity.class));
		addTab(specKeypad, "Keypad",
				getResources().getDrawable(R.drawable.tab_dialpad_selector),
				new Intent(this, ITelMobileDialerGUI.class));
		addTab(specContacts, "Contacts", getResources().getDrawable(
				R.drawable.tab_contact_selector), new Intent(this,
				PhoneBookContainerActivity.class));
		addTab(specMore, "More",
				getResources().getDrawable(R.drawable.tab_more_selector),
				new Intent(this, MorePageActivity.class));

		// Selecting Keypad also shows the operator-code-changed dialog if it is pending.
		showKeypadTab();

		// Placed after the stunInfo assignment above, which it reads.
		ensureCredentials();
		updateMessageBadge();
		
		// The protection prompt appears only while "key_is_first_run_protected" is missing or
		// true; the flag is written false a few lines below, so it appears once.
		if(getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("key_is_first_run_protected", true)){
			new ProtectionPrompt().checkAndPrompt(this);
		}
		startService(new Intent(this, PushStickyService.class));
		prefs.edit().putInt("key_protected_is_destroyed", 200).commit();
		prefs.edit().putBoolean("key_is_first_run_protected", false).commit();

		// Child 3 is the Contacts indicator; a second tap while Contacts is already current is
		// passed on to PhoneBookContainerActivity.onTabReselected.
		tabHost.getTabWidget().getChildAt(3).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View itemView, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(lastTabIndex == 3){//already on the contacts tab, and it was tapped again
						// Posted to the handler so the call runs after this touch event has been
						// dispatched, and only if the current tab activity is still the phone
						// book.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(getCurrentActivity() instanceof PhoneBookContainerActivity){
									((PhoneBookContainerActivity)getCurrentActivity()).onTabReselected();
								}
							}
						});
					}
				}
				lastTabIndex = tabHost.getCurrentTab();
				// The event is left unconsumed so the tab widget still switches tabs.
				return false;//false for propagating to the onclick listener of tab
			}
		});
		
		// Repeated here because registrationStatusView, balanceView and headerView now exist to
		// show the reply.
		sendRegistrationStatusRequest();
	}

	/**
	 * @param updateType 1 hides the "don't ask again" checkbox
	 */
	private void showUpdateDialog(final int updateType){
		// Uses buttons from a custom layout rather than dialog buttons, and touches outside do not
		// close it, so it stays up until a button or back is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View updateLayout = inflater.inflate(R.layout.dialogue_update_dialer, null);
		builder.setView(updateLayout);
		
		Button updateBtn = (Button) updateLayout.findViewById(R.id.update_button);
		Button skipForNowBtn = (Button) updateLayout.findViewById(R.id.dont_update_button);
		CheckBox checkBox = (CheckBox) updateLayout.findViewById(R.id.dont_ask_again_button);
		if(updateType==1) checkBox.setVisibility(View.GONE);
		
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browseIntent = new Intent(Intent.ACTION_VIEW);
				// The URL is read from stun info's autoUpdateUrl at click time, not when the
				// dialog is built.
				String updateUrl = SIPProvider.getStunInfo().autoUpdateUrl.toString();
				browseIntent.setData(Uri.parse(updateUrl));
				startActivity(browseIntent);
				dialog.dismiss();
			}
		});
		
		skipForNowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				prefs.edit().putBoolean("check_update_automatically", !isChecked).commit();//if checked, then user will not be notified
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Opens Options for result 100010 when required credentials are missing: without
	 * AUTO_PROVISION, username and password must be non-empty; with CALLTHROUGH, authentication
	 * type 1 needs a PIN and type 2 needs both PIN and "pass". Example: AUTO_PROVISION true,
	 * CALLTHROUGH true, type 2, PIN "1234", pass "" gives credentialNotOK true.
	 */
	private void ensureCredentials() {
		final String username = prefs.getString("username", "");
		final String password = prefs.getString("password", "");
		final String pin = prefs.getString("PIN", "");
		
		final String pass = prefs.getString("pass", "");

		boolean credentialNotOK = false;

		if (!stunInfo.AUTO_PROVISION) {
			credentialNotOK = (username.length() == 0 || password.length() == 0);
		}

		if (stunInfo.CALLTHROUGH && stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0)
			credentialNotOK = true;

		if (stunInfo.CALLTHROUGH && stunInfo.DID_AUTHENTICATION_TYPE == 2
				&& (pin.length() == 0 || pass.length() == 0))
			credentialNotOK = true;
		
		if (credentialNotOK) {
			Intent intent = new Intent(this, Options.class);
			startActivityForResult(intent, 100010);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from Options: OK with a changed operator code shows the restart dialog, OK
		// otherwise asks the service to reconnect, and cancel shows the empty-credential dialog,
		// whose Yes opens Options again.
		if (requestCode == 100010) {
			if (resultCode == RESULT_OK) {
				if (Options.opCodeChanged)
					showDialog(100012);
				else
					requestReconnect();
			} else if (resultCode == RESULT_CANCELED) {
				showDialog(100011);
			}
		}
	}
	
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Paired with the BillingState.pause() call that SettingsChangeActivity makes when it
		// resumes.
		BillingState.resume();
	}
	
	/**
	 * tabHost is null until setupTabs runs, so these tab methods must not be called while the
	 * splash is showing.
	 */
	public void showKeypadTab() {
		tabHost.setCurrentTab(2);
		if (Options.opCodeChanged)
			showDialog(100012);
	}
	
	public void showRecentsTab() {
		tabHost.setCurrentTab(1);
	}
	
	public void showMoreTab() {
		tabHost.setCurrentTab(4);
	}
	
	public void showMessagesTab() {
		tabHost.setCurrentTab(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		newIntentPending = true;

		Log.e("jdoe", " on new intent called for " + action);
		// A MAIN intent with no stored username or password opens sign-up on top of this screen.
		if (action != null && action.equals(Intent.ACTION_MAIN)){
			String username = prefs.getString("username", "");
			String password = prefs.getString("password", "");
			if(username==null || username.length()==0 || password == null || password.length()==0){
				Intent signup_intent = new Intent(this, SignupMainActivity.class);
				signup_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(signup_intent);
			}
		}
		
		// A VIEW intent for a contact data row is resolved through ContactLookup; the app's call
		// mime type forwards the number as "startcall", the IM type as "startims", and any other
		// type is ignored.
		if(action != null && action.equals(Intent.ACTION_VIEW)){
			Log.d("DATA", intent.getDataString());
			ContactLookup.ResolvedData data = ContactLookup.resolve(this, intent.getData());
			if(data != null){
				Log.d("DATA", "name: "+data.name+"number: "+data.number + "mimetype: "+data.mimeType + "summery: "+data.summary + "details: "+data.details);
				if(data.mimeType != null){
					if(data.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")){
						sendDialerExtra("startcall", data.number);
					}else if(data.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")){
						sendDialerExtra("startims", data.number);
					}
				}
			}
		}
		
		Bundle extras = intent.getExtras();
        if (extras != null) {
            // If both keys are present, "hi" wins and only the Messages tab is shown.
            if (extras.containsKey("hi")){
            	showMessagesTab();
            }else if (extras.containsKey("missed")){
            	showRecentsTab();
            }
	    }
	}
	
	/**
	 * Relies on Keypad being the current tab after showKeypadTab, because the current activity is
	 * cast to ITelMobileDialerGUI.
	 */
	public void dialNumber(String number) {
		showKeypadTab();
		((ITelMobileDialerGUI) getCurrentActivity()).setNumber(number);
	}
	
	/**
	 * Switches to Keypad, then sends what code 12 to the service with a null second argument.
	 */
	public void requestAccountInfo() {
		showKeypadTab();
		Message msg = dialerServiceHelper.getServiceApi().obtainMessage();
		
		msg.what = 12;
		dialerServiceHelper.getServiceApi().sendMessage(msg, null);
	}
	
	/**
	 * Order matters: Keypad first, then requestTopUp on the service, then the More tab.
	 */
	public void shutdownAndShowMore() {
		showKeypadTab();
		dialerServiceHelper.getServiceApi().requestTopUp();
		showMoreTab();
	}

	private void addTab(TabHost.TabSpec spec, String name, Drawable icon, Intent i) {

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated against the tab widget for layout params but not attached; setIndicator hands
		// the view to the TabHost.
		View inflatedView = inflater.inflate(R.layout.tab_indicator,getTabWidget(), false);
		
		TextView title = (TextView) inflatedView.findViewById(R.id.title);
		title.setText(name);

		ImageView icon_view = (ImageView) inflatedView.findViewById(R.id.icon);
		icon_view.setImageDrawable(icon);
		icon_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Only the Messages indicator's notification view is kept, as the badge.
		if (name.equals("Messages"))
			notificationView = (TextView) inflatedView
					.findViewById(R.id.notification);

		spec.setIndicator(inflatedView);
		spec.setContent(i);
		tabHost.addTab(spec);
	}
	
	/**
	 * The count comes from CallLogDatabase on each call; for example 3 makes the badge visible
	 * with text "3", while 0 or a missing badge view hides it.
	 */
	public void updateMessageBadge() {
		int count = CallLogDatabase.getInstance(this).getUnreadMessageCount();
		if (notificationView != null && count != 0) {
			notificationView.setVisibility(View.VISIBLE);
			notificationView.setText("" + count);
		} else {
			hideMessageBadge();
		}
	}
	
	public void hideMessageBadge() {
		if (notificationView != null)
			notificationView.setVisibility(View.GONE);
	}
	
	public void setRegistrationIndicator(boolean onAir) {
		int flag = onAir ? R.drawable.active : R.drawable.inactive;
		if (registrationStatusView != null)
			registrationStatusView.setBackgroundResource(flag);
	}
	
	public void setBalance(String message) {
		Log.d("RootActivity", "called setBalance: "+message + " Registartion status: " + SIPProvider.registered);
		if (balanceView != null)
			balanceView.setText(message);
	}
	
	public void setRegistrationStatus(String message) {
		// The status is stored even before headerView exists; onDestroy clears it.
		prefs.edit().putString("reg_status", message).commit();
		if (headerView != null)
			headerView.setText(message);
	}
	
	/**
	 * The caller's service code becomes what and the number becomes obj of the message sent to the
	 * service.
	 */
	public void dialNumber(String number, int service) {
		Message msg = dialerServiceHelper.getServiceApi().obtainMessage();

		msg.what = service;
		msg.obj = number;
		dialerServiceHelper.getServiceApi().sendMessage(msg, null);
	}
	
	/**
	 * Sends what code 10 with no payload.
	 */
	public void requestRefresh() {
		Message msg = dialerServiceHelper.getServiceApi().obtainMessage();
		msg.what = 10;
		dialerServiceHelper.getServiceApi().sendMessage(msg, null);
	}
	
	/**
	 * Sends what code 11; onActivityResult uses this after Options returns OK with an unchanged
	 * operator code.
	 */
	public void requestReconnect() {
		Message msg = dialerServiceHelper.getServiceApi().obtainMessage();
		msg.what = 11;
		dialerServiceHelper.getServiceApi().sendMessage(msg, null);
	}
	
	/**
	 * Keys are checked in this order and only the first match acts; "operator_name" builds the
	 * tabs only while firstLaunch is true, while "call_tab_setup" rebuilds them each time.
	 */
	BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				if (extras.containsKey("operator_name")) {
					
					if (firstLaunch) {
						firstLaunch = false;
						operatorName = intent.getExtras().getString("operator_name");
						setupTabs();
					}
					
				} else if (extras.containsKey("call_tab_setup")) {
					setupTabs();
				} else if (extras.containsKey("get_operator")) {
					showOperatorCodeDialog();
				} else if (extras.containsKey("newtork_unavialble")) {
					showNetworkDialog();
				} else if (extras.containsKey("exit")) {
					exitApp();
				}else if (extras.containsKey("show_tab_notification")) {
					updateMessageBadge();
				}else if(extras.containsKey("check_for_update")){
					showUpdateDialog(1);
				}				
			}
		}
	};
	
	/**
	 * Finishing leads to onDestroy, which unregisters the receiver, unbinds and stops the service.
	 */
	public void exitApp() {
		dialerServiceHelper.getServiceApi().obtainMessage();
		finish();
	}
	
	public String getOperatorName() {
		return operatorName;
	}
	
	/**
	 * One local broadcast on the dialerguiintent action, carrying a single extra whose key is
	 * type.
	 */
	private void sendDialerExtra(String type, String message) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");	
		intent.putExtra(type, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	public void showOperatorCodeDialog() {
		// Posted to the handler, so the dialog opens after the current broadcast dispatch returns.
		handler.post(operatorCodeDialogTask);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids match those passed to showDialog: 12 network, 100011 empty credentials, 100012
		// operator code changed; Android's managed dialogs build each id once per activity, and
		// any other id gives null.
		switch (id) {
		case 12:
			return createNetworkDialog(R.string.network_dialog_title,
					R.string.network_dialog_content);
		case 100011:
			return createEmptyCredentialDialog();
		case 100012:
			return createOpcodeChangedDialog();
		}
		return null;
	}
	
	private Dialog createEmptyCredentialDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.empty_credential_title)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.empty_credential_alert)
				.setPositiveButton(R.string.yes_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(RootActivity.this,
										Options.class);
								startActivityForResult(intent, 100010);
							}
						})
				.setNegativeButton(R.string.no_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining to enter credentials finishes this activity, and so
								// does cancelling below.
								finish();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();

	}

	private Dialog createOpcodeChangedDialog() {
		return new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.opcode_changed_title)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.opcode_changed_alert)
				.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								// Clears the flag, deletes the cached stun info file and resets
								// the in-memory stun info, so the next launch does not reuse the
								// old values.
								Options.opCodeChanged = false;
								deleteFile("STUN_INFO.txt");
								SIPProvider.getStunInfo().reset();
								finish();
								
								// relaunch this activity a second after finishing
								Intent i = new Intent(RootActivity.this, RootActivity.class);
								// AlarmManager starts this activity again about 1000 ms after the
								// current time; FLAG_CANCEL_CURRENT replaces any earlier pending
								// intent with request code 123456.
								PendingIntent mPendingIntent = PendingIntent.getActivity(RootActivity.this, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
								AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
								mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
								Options.opCodeChanged = false;
							}
						})
				.setCancelable(false).create();
	}
	private boolean returningFromWifiSettings = false; 
	private void showOperatorCodeInput() {

		// Any earlier instance is dismissed, so repeated "get_operator" commands leave only one
		// input dialog open.
		if (operatorCodeDialog != null)
			operatorCodeDialog.dismiss();

		operatorCodeDialog = new Dialog(this, R.style.Dialog);
		operatorCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		operatorCodeDialog.setContentView(R.layout.dialog_operatorcode);
		operatorCodeDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		final EditText operatorCodeInput = (EditText) operatorCodeDialog
				.findViewById(R.id.operator_code);

		View button = operatorCodeDialog.findViewById(R.id.button_ok);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Empty input is ignored and the dialog stays open; otherwise the code is saved
				// before the SIP provider restart is requested.
				if (operatorCodeInput.getText().toString().length() > 0) {
					operatorCodeDialog.dismiss();
					String newCode = operatorCodeInput.getText().toString();
					prefs.edit().putString("op_code", newCode).commit();
					restartSipProvider();
				}
			}
		});
		// Back cancels the dialog and exits the app; touches outside cannot cancel it because of
		// the setting below.
		operatorCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				exitApp();
			}
		});
		operatorCodeDialog.setCanceledOnTouchOutside(false);
		operatorCodeDialog.show();
	}

	private final class OperatorCodeDialogTask implements Runnable {
		public void run() {
			showOperatorCodeInput();
		}
	}
	
	private Dialog createNetworkDialog(int titleId, int messageId) {
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(messageId)
				.setTitle(titleId)
				.setPositiveButton(R.string.network_dialog_connect,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS));
								// Makes onResume request a SIP provider restart when the user
								// comes back from Wi-Fi settings.
								returningFromWifiSettings  = true;

							}
						})
				.setNegativeButton(R.string.network_dialog_work_offlie,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Working offline sets the service's running flag and requests a
								// SIP provider restart without waiting for the network.
								DialerService.serviceRunning  = true;
								restartSipProvider();

							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling the network dialog exits the app.
						exitApp();
					}
				}).create();
	}

	/**
	 * Only requests the restart, by local broadcast; synchronized on this activity.
	 */
	private synchronized void restartSipProvider() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	private void showNetworkDialog() {
		handler.post(networkDialogTask);

	}

	private final class NetworkDialogTask implements Runnable {
		public void run() {
			// Id 12 maps to the network dialog in onCreateDialog.
			showDialog(12);
		}
	}
}
