/*
 * Runs the invite screen, where four click targets (two buttons and two other views) open
 * InviteFriendsActivity with an invite type of "sms" or "email". That type is passed both as an
 * intent extra and through a static field on InviteFriendsActivity. onCreate initializes the
 * Facebook SDK before the share button gets its content, logs the signing-key hashes, and
 * registers a local broadcast receiver that onDestroy unregisters. onCreate and the receiver both
 * feed the same two display paths: showInfoText for balance text, and updateRegistrationStatus for
 * the header and status icon.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InviteOptionsActivity extends Activity implements OnClickListener {
	
    /**
     * Tag under which printKeyHashes logs each certificate hash and any lookup error.
     */
    private String logTag = "ExampleCarrier";
    Button inviteSmsButton;
    Button inviteEmailButton;
    
    /**
     * Created on the UI thread in onCreate, so posted runnables run on the main thread. It must
     * exist before the first showInfoText call in onCreate.
     */
    private Handler handler;
    
    /**
     * Same "MobileDialer" preferences file that LoginActivity uses. This screen only reads the
     * "reg_status" header text from it.
     */
    private SharedPreferences preferences;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because the inflated layout contains a ShareButton, which
        // needs an initialized SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.setContentView(R.layout.activity_invite_options);
        handler = new Handler();
        
        preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        
        inviteSmsButton = (Button) findViewById(R.id.btnInviteBySms);
        inviteEmailButton = (Button) findViewById(R.id.btnInviteByEmail);
        
        // Both buttons go to onClick(View), which picks the invite type by view id.
        inviteSmsButton.setOnClickListener(this);
        inviteEmailButton.setOnClickListener(this);
        
        //Facebook start
        ShareLinkContent content = new ShareLinkContent.Builder()                
        .setContentUrl(Uri.parse("https://www.facebook.com/examplecompany"))
        .setContentDescription("ExampleApp")
        .setContentTitle("ExampleTel")
        .setImageUrl(Uri.parse("http://203.0.113.10/share_image.png"))
        .build();
        

		((ShareButton) findViewById(R.id.fb_share_button)).setShareContent(content);
		
		// Writes one debug log line per signing certificate. The screen itself does not use the
		// result.
		printKeyHashes();
		//face book end
		
		
        
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
	            new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		
    	Log.i("robin-test",  "registration flag "+SIPProvider.registered);
		// Fills the info text and status icon from static state, so the screen shows values before
		// any broadcast arrives. Later changes come through statusReceiver.
		showInfoText(ITelMobileDialerGUI.balanceText);
		updateRegistrationStatus(SIPProvider.registered);		
		
		// These two views do the same work as the buttons in onClick: set the "type" extra and the
		// static inviteType, then start InviteFriendsActivity.
		findViewById(R.id.inviteBySms).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						  Log.e("casey", " sms ");
						  Intent intent = new Intent(InviteOptionsActivity.this, InviteFriendsActivity.class);
						  intent.putExtra("type", "sms");
						  InviteFriendsActivity.inviteType="sms";
						  startActivity(intent);
					}
				});
		
		findViewById(R.id.inviteByEmail).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(InviteOptionsActivity.this, InviteFriendsActivity.class);
						  intent.putExtra("type", "email");
						  InviteFriendsActivity.inviteType="email";
						  startActivity(intent);
					}
				});
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the receiver would keep a reference
        // to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
    
    /**
     * Acts on at most one key per broadcast. A balance update wins over a registration-image flag,
     * and bundles with neither key are ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String statusMessage;
            Bundle bundle = intent.getExtras();
            if(bundle!=null)
            {
                if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
                {
                	statusMessage = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
 
                	// The text update is queued on the handler rather than applied directly.
                	showInfoText(statusMessage);
                }
                else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
                {
                	boolean imageFlag = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                	updateRegistrationStatus(imageFlag);
                }
                
            }
        }
    };

	@Override
	public void onClick(View view) {

		Intent intent = null;

		// Any id other than the two buttons leaves intent null, so nothing is started.
		switch (view.getId()) {
		case R.id.btnInviteByEmail:
            intent = new Intent(this, InviteFriendsActivity.class);
            intent.putExtra("type","email");
            InviteFriendsActivity.inviteType="email";
			break;
		case R.id.btnInviteBySms:
            intent = new Intent(this, InviteFriendsActivity.class);
            intent.putExtra("type","sms");
            InviteFriendsActivity.inviteType="sms";
			break;

		default:
			intent = null;
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * Hashes each signing certificate's bytes with the "SHA" digest and logs the result as Base64
	 * without line breaks. Lookup or algorithm errors are logged at debug level, not rethrown.
	 */
	public void printKeyHashes() {
		// Print out the key hash of each signing certificate
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (android.content.pm.Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(logTag, Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (NameNotFoundException e) {
			Log.d(logTag, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(logTag, e.getMessage(), e);
		}
	}
	
	/**
	 * Only the cancel_button id does anything, and it leaves the screen as the back key would.
	 */
	public void onCancel(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                onBackPressed();
                break;
        }
    }
	
	/**
	 * Looks the TextView up inside the posted runnable, so the method can be called from any
	 * thread.
	 */
	public void showInfoText(final String text) {
        handler.post(new Runnable(){public void run() {((TextView) findViewById(R.id.info)).setText(text);}});
    }
	
	/**
	 * The header text comes from the stored "reg_status" and is blank if it was never saved. The
	 * registration state only picks the icon.
	 */
	public void updateRegistrationStatus(boolean registered)
    {
         ((TextView) findViewById(R.id.header)).setText(this.preferences.getString("reg_status", ""));
        // The flag only picks the active or inactive drawable. The header text does not depend on
        // it.
        int statusImageId = registered ? R.drawable.active : R.drawable.inactive;
        findViewById(R.id.registration_status).setBackgroundResource(statusImageId);
    }

}
