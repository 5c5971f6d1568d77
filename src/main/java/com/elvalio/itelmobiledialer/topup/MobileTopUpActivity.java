/*
 * Runs a two-step mobile top-up screen: the user picks a country, then an operator, service type,
 * number and amount, and each step sends a request through MessageSender over the TopUpClient
 * socket. Each request runs in an AsyncTask that connects the shared TopUpClient when needed and
 * then posts the send back to the main thread through handler. One static
 * TopUpClient.progressDialog is replaced for each request and dismissed when any reply broadcast
 * reaches actionReceiver. That receiver fills the country and operator spinners, or opens
 * ConfirmTopUpActivity once the amount is accepted. A second, local receiver keeps the balance
 * text and registration icon current, and the contacts picker can fill in the mobile number.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BillingState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileTopUpActivity extends Activity{
	private TextView amountField = null;
	private TextView mobileField = null;
	private Spinner countrySpinner = null;
	private Spinner operatorSpinner = null;
	private Spinner serviceSpinner = null;
	
	/**
	 * Shared client from TopUpClient.getInstance, assigned in onCreate after initViews; the
	 * handlers check its countries and operators for null or empty before using them.
	 */
	private TopUpClient topUpSession = null;
	
	private Button nextButton = null;
	private Button continueButton = null;
	private Button backButton = null;
	private ImageButton phonebookButton = null;

	private Handler handler = null;
	
	/**
	 * 0 while the country is being chosen, 1 once the operator part of the form is shown; the back
	 * button uses it to choose between stepping back and finishing.
	 */
	int step = 0;
	/**
	 * Position in the unsorted operators.list of the operator whose name matches the spinner;
	 * reset to 0 on the background thread, then counted up in the posted runnable.
	 */
	int operatorIndex;
	
	private LinearLayout lowerLayout = null;

	/**
	 * Paired with BillingState.pause in onResume: pause while this screen is in front, resume when
	 * the user leaves it.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		BillingState.resume();
	}
	
	private void initViews() {
		// Created here on the main thread, so every runnable posted to it, including the socket
		// sends, runs on the main thread; showInfo and updateRegistrationStatus post to it, so
		// initViews must run before them.
		handler = new Handler();
		
		amountField = (EditText)findViewById(R.id.topup_amount);
		mobileField = (EditText)findViewById(R.id.mobile_number);
		
		countrySpinner = (Spinner)findViewById(R.id.topup_country);
		// The spinner has no items until populateCountries sets an adapter, so selections only
		// start once country data has arrived.
		countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onCountrySelected();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		operatorSpinner = (Spinner)findViewById(R.id.topup_operator);
		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilds the service list for the chosen operator by name, because the spinner
				// shows a sorted copy whose positions differ from operators.list.
				populateServiceTypes(operatorSpinner.getSelectedItem().toString());				
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		serviceSpinner = (Spinner)findViewById(R.id.topup_service_type);
		
		continueButton = (Button)findViewById(R.id.button_continue);
		nextButton = (Button)findViewById(R.id.button_next);
		
		continueButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same path as onCountrySelected: it needs a non-empty country list, moves to step
				// 1 and requests the operators of the selected country.
				if (topUpSession.countries != null && topUpSession.countries.list.size() != 0) {
					step = 1;
					
					operatorSpinner.requestFocus();
					
					nextButton.setVisibility(View.GONE);
					continueButton.setVisibility(View.VISIBLE);
					
					lowerLayout.setVisibility(View.VISIBLE);
					
	                // The connect runs in the background, while the send is posted to handler and
	                // reads the spinner selection there, on the main thread.
	                new AsyncTask<String, Void, String>() {
	                	@Override
	                	protected void onPreExecute() {
	                		// Dismisses whatever shared dialog is showing before replacing it, so
	                		// TopUpClient.progressDialog holds a single please-wait dialog; this
	                		// expects that field to be non-null.
	                		TopUpClient.progressDialog.dismiss();
	    					
	                	    TopUpClient.progressDialog = ProgressDialog.show(
	                	    		MobileTopUpActivity.this, "", MobileTopUpActivity.this.getString(R.string.please_wait));
	                	    TopUpClient.progressDialog.setCancelable(true);
	                	}
					    
	                   protected String runInBackground(String... message) {
	                		if (!topUpSession.isConnected())
	                			topUpSession.connect();
	
	        	        	if (topUpSession.isConnected()) {
	        		   			handler.post(new Runnable() {
	        		   				
	        					    public void run() {
	        					    	// Sends the socket, the URL built from countries.urlPrefix
	        					    	// + appKey + appSuffix, the selected country's id and
	        					    	// appKey; indexing list by spinner position works because
	        					    	// populateCountries sorted that list in place.
	        					    	MessageSender.send(
	        					    			topUpSession.getSocket(), 
	        					    			topUpSession.countries.urlPrefix + topUpSession.appKey + topUpSession.appSuffix, 
	        					    			topUpSession.countries.list.get(countrySpinner.getSelectedItemPosition()).getId(), 
	        					    			topUpSession.appKey);
	        					    }
	        		   			 });	
	        				} else {
	        					TopUpClient.progressDialog.dismiss();
	        	        		handler.post(new Runnable() {
	        		       			 public void run() {
	        						    Toast.makeText(MobileTopUpActivity.this,  R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	        						    }
	        		       		});	
	        				}
	        	        	
	        	            return null;
	                    }

						@Override
						protected String doInBackground(String... params) {
							return runInBackground(params);
						}
	                }.execute("");					
	
					// Locked until back returns to step 0, so the country cannot change while its
					// operators are on screen.
					countrySpinner.setEnabled(false);
				} else {
					Toast.makeText(MobileTopUpActivity.this, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is only built when both fields are non-empty and an operators list
				// exists.
				if (validateInput()) {
					
					if (topUpSession.operators == null) {
						Toast.makeText(MobileTopUpActivity.this, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
					} else {	
					
	                new AsyncTask<String, Void, String>() {
	                	@Override
	                	protected void onPreExecute() {
	                		TopUpClient.progressDialog.dismiss();
	    					
	                		 TopUpClient.progressDialog = ProgressDialog.show(
	                	    		MobileTopUpActivity.this, "", MobileTopUpActivity.this.getString(R.string.please_wait));
	                		TopUpClient.progressDialog.setCancelable(true);
	                	}
					    
	                   protected String runInBackground(String... message) {
	                		if (!topUpSession.isConnected())
	                			topUpSession.connect();
	
	        	        	if (topUpSession.isConnected()) {
	        	        		operatorIndex = 0;
	        		   			handler.post(new Runnable() {
	        		   				
	        					    public void run() {
	        					    	// Maps the selected name back to its index in
	        					    	// operators.list, the order serviceTypes also uses.
	        					    	// Example: if operators.list is [Zain, Airtel], the
	        					    	// spinner shows [Airtel, Zain]; choosing Airtel at
	        					    	// position 0 gives operatorIndex 1.
	        					    	for (TopUpEntry entry:topUpSession.operators.list) {
	        					    		if (entry.getName().equals(operatorSpinner.getSelectedItem().toString())) {
	        					    			break;
	        					    		}
	        					    		
	        					    		operatorIndex++;
	        					    	}
	        					    	
	        					    	// Sends the amount, the operator id, the selected service
	        					    	// type's id, appKey and the same URL as the country
	        					    	// request; the service position indexes serviceTypes
	        					    	// directly because populateServiceTypes keeps its order.
	        					    	MessageSender.send(
	        					    				topUpSession.getSocket(),
	        					    				amountField.getText().toString(),
	        					    				topUpSession.operators.list.get(operatorIndex).getId(),
	        					    				topUpSession.operators.serviceTypes.get(operatorIndex).get(serviceSpinner.getSelectedItemPosition()).getId(), 
	        					    				topUpSession.appKey,
	        					    				topUpSession.countries.urlPrefix + topUpSession.appKey + topUpSession.appSuffix);
	        					    }
	        		   			 });	
	        				} else {
	        	        		TopUpClient.progressDialog.dismiss();
	        	        		handler.post(new Runnable() {
	        		       			 public void run() {
	        						    Toast.makeText(MobileTopUpActivity.this,  R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	        						}
	        		       		});	
	        				}
	        	        	
	        	            return null;
	                    }

						@Override
						protected String doInBackground(String... params) {
							return runInBackground(params);
						}
	                }.execute("");					
					}
				}
			}
		});

		backButton = (Button)findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At step 1, back returns to the country choice and unlocks the country spinner
				// instead of leaving; at step 0 it closes the screen.
				if (step == 1) {
					nextButton.setVisibility(View.VISIBLE);
					continueButton.setVisibility(View.GONE);
					
					lowerLayout.setVisibility(View.GONE);
					
					countrySpinner.setEnabled(true);
					
					step = 0;
					
				} else {
					finish();
				}
			}
		});
		
		phonebookButton = (ImageButton)findViewById(R.id.button_phonebook);
		phonebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, so if the picked contact has no number the field stays empty
				// rather than keeping an old one.
				mobileField.setText("");
				ContactHelper.getInstance().startPicker(MobileTopUpActivity.this, 12321);
			}
		});
		
		// Assigned last, but the click handlers that use it only run after initViews returns; it
		// starts hidden for step 0.
		lowerLayout = (LinearLayout)findViewById(R.id.lower_layout);
		lowerLayout.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mtu_main);
	
		// Loaded before updateRegistrationStatus is called, since that method reads reg_status
		// from it.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);		
		
		initViews();
		
		 // Registered for the whole life of the activity and removed in onDestroy, unlike
		 // actionReceiver, which only listens between onResume and onPause.
		 LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		showInfo(ITelMobileDialerGUI.balanceText);
		updateRegistrationStatus(SIPProvider.registered);
		
		topUpSession = TopUpClient.getInstance(this);
		
        // Startup request: connect, call loadData, then send appKey; what follows is driven by the
        // broadcasts actionReceiver handles, such as TOP_UP_COUNTRY_LIST or LOGIN_FAILED.
        new AsyncTask<String, Void, String>() {
        	@Override
        	protected void onPreExecute() {
        		 TopUpClient.progressDialog.dismiss();
              	// Unlike the later dialogs, cancelling this one finishes the activity, because the
              	// form cannot proceed without the country list.
              	TopUpClient.progressDialog = ProgressDialog.show(
                		MobileTopUpActivity.this, "", MobileTopUpActivity.this.getString(R.string.please_wait), false, true, 
                			new OnCancelListener() {
    					public void onCancel(DialogInterface di) {
                			MobileTopUpActivity.this.finish();
    					    Toast.makeText(MobileTopUpActivity.this.getApplicationContext(),  R.string.request_cancelled, Toast.LENGTH_SHORT).show();
    					}
                		});
                TopUpClient.progressDialog.setCancelable(true);
              }
		    
           protected String runInBackground(String... message) {
	        	// Connects unconditionally here, while the later requests only connect when
	        	// isConnected is false.
	        	topUpSession.connect();
	        	
	        	topUpSession.loadData();
				
				if (topUpSession.isConnected()) {
					MessageSender.send(topUpSession.getSocket(), topUpSession.appKey);
				} else {
            		TopUpClient.progressDialog.dismiss();
            		handler.post(new Runnable() {
               			 public void run() {
    					    Toast.makeText(MobileTopUpActivity.this,  R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    					    }
               		});	
            		// The screen closes when no connection could be made; the toast is posted to
            		// handler because this code runs off the main thread.
            		finish();
				}
	        	
	            return null;
            }

			@Override
			protected String doInBackground(String... params) {
				return runInBackground(params);
			}
        }.execute("");
	}
	

	@Override
	protected void onResume() {
		BillingState.pause();
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");

		// Registered on each resume and removed in onPause, so replies that arrive while the
		// activity is paused are not handled.
		registerReceiver(actionReceiver, filter);

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(actionReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		
		super.onDestroy();
	}

	private List<String> phoneNumbers = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset on each result so onCreateDialog only sees numbers from the latest pick.
        phoneNumbers = null;

        // 12321: contact picked from the phonebook, 12322: top-up confirmed
        if (requestCode == 12321 && resultCode == RESULT_OK) {
            // Index 0 holds the entry used as the dialog title and the numbers follow, so fewer
            // than two entries means the contact has no number.
            phoneNumbers = ContactHelper.getInstance().getContacts(MobileTopUpActivity.this, data.getData());
            if (phoneNumbers.size() < 2) {
                Toast.makeText(getBaseContext(), R.string.mtu_no_number_found, Toast.LENGTH_SHORT).show();
                return;
            }
            // Exactly one number is filled in directly; more than one opens dialog 2 so the user
            // can choose.
            if (phoneNumbers.size() == 2) {
                mobileField.setText(phoneNumbers.get(1));
            } else {
                // Removed first because a managed dialog is otherwise built once and reused, which
                // would list the numbers of an earlier contact.
                removeDialog(2);
                showDialog(2);
            }
        } 
        
        // Finishing here as well means that after a confirmed top-up, back does not return to the
        // filled form.
        if (requestCode == 12322 && resultCode == RESULT_OK)
        	finish();
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
	    // Ignores id and builds from phoneNumbers, skipping index 0. Example: [title, n1, n2]
	    // lists n1 and n2, and tapping the second item (which = 1) sets phoneNumbers.get(2), which
	    // is n2.
	    return new AlertDialog.Builder(this).setTitle(phoneNumbers.get(0)).setItems(phoneNumbers.subList(1, phoneNumbers.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            mobileField.setText(phoneNumbers.get(which + 1));
	        }
	    }).create();
	}	

	private SharedPreferences preferences;
	/**
	 * Orders entries by String.compareTo on their names, which is case-sensitive: "Zambia" sorts
	 * before "angola" because uppercase letters have lower code points.
	 */
	Comparator<TopUpEntry> nameComparator = new Comparator<TopUpEntry>() {
		
		public int compare(TopUpEntry t1, TopUpEntry t2) {
			return t1.getName().compareTo(t2.getName());
		}
		
    };
	
	/**
	 * Sorts the shared countries list in place, so spinner positions equal the list indexes used
	 * later for country ids and for the country_index extra.
	 */
	private void populateCountries() {
		int size = topUpSession.countries.list.size();
		String countries[] = new String[size];
		
		Collections.sort(topUpSession.countries.list, nameComparator);
		
		for (int i = 0; i < size; i++) {
			countries[i] = topUpSession.countries.list.get(i).getName();
		}
		
		// Only the collapsed view gets text_color; dropdown rows use the default dropdown layout.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View element = null;
				
    			element = super.getView(position, convertView, parent);
   				((TextView)element).setTextColor(getResources().getColor(R.color.text_color));
			
   				return element;
    		}
		};
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);

		// Called directly so the operators for the first country are requested as soon as the list
		// is shown.
		onCountrySelected();		
	}

	private void populateOperators() {
		int size = topUpSession.operators.list.size();
		String operators[] = new String[size];
		int i;
		
		// Sorts a copy, leaving operators.list in the order serviceTypes matches by index, which
		// is why spinner positions are mapped back by name elsewhere.
		List<TopUpEntry> tempList = new ArrayList<TopUpEntry>();
		tempList.addAll(topUpSession.operators.list);
		
		Collections.sort(tempList, nameComparator);

		for (i = 0; i < size; i++) {
			operators[i] = tempList.get(i).getName();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operators) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View element = null;
			
				element = super.getView(position, convertView, parent);
				((TextView)element).setTextColor(getResources().getColor(R.color.text_color));

				return element;
    		}
		};
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorSpinner.setAdapter(adapter);
	}

	private void populateServiceTypes(String operatorName) {
		int size, i, operatorIndex;
		String[] serviceTypes;
		ArrayAdapter<String> adapter;
		
		// This local operatorIndex shadows the field and is found by the same name scan; if two
		// entries share a name, the first one is used.
		operatorIndex = 0;
    	for (TopUpEntry entry:topUpSession.operators.list) {
    		if (entry.getName().equals(operatorName)) {
    			break;
    		}
    		
    		operatorIndex++;
    	}
		
		// serviceTypes holds one list per operator, parallel to operators.list, and its order is
		// kept, so a service spinner position is also its index.
		size = topUpSession.operators.serviceTypes.get(operatorIndex).size();
		serviceTypes = new String[size];
		
		for (i = 0; i < size; i++) {
			serviceTypes[i] = topUpSession.operators.serviceTypes.get(operatorIndex).get(i).getName();
		}
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, serviceTypes) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View element = null;
			
				element = super.getView(position, convertView, parent);
				((TextView)element).setTextColor(getResources().getColor(R.color.text_color));

				return element;
    		}
		};
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serviceSpinner.setAdapter(adapter);		
	}

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		Log.d("MobileTopUpActivity", "BroadcastReceived for action  : " + intent.getAction());
          
		    // Any of the four replies ends the current wait, so the shared dialog is dismissed
		    // before branching.
		    TopUpClient.progressDialog.dismiss();
          
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
            	populateCountries();
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
            	populateOperators();
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
            	// A result code of "0" counts as accepted; any other code shows result.message and
            	// leaves the form unchanged.
            	if (!topUpSession.result.code.equals("0")) {
            		Toast.makeText(MobileTopUpActivity.this, topUpSession.result.message, Toast.LENGTH_LONG).show();
            	} else {	
            		Intent confirmActivityIntent = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
            		confirmActivityIntent.putExtra("mobile", mobileField.getText().toString());
            		// country_index is a position in the sorted countries list, which is also its
            		// list index.
            		confirmActivityIntent.putExtra("country_index", countrySpinner.getSelectedItemPosition());
            		
            		// The operator is passed as its index in operators.list, not as its spinner
            		// position, found by the same name scan.
            		int i = 0;
            		for (TopUpEntry entry:topUpSession.operators.list) {
                		if (entry.getName().equals(operatorSpinner.getSelectedItem().toString())) {
                			break;
                		}
                		
                		i++;
                	}
            		
            		confirmActivityIntent.putExtra("opeartor_index", i);
            		// service_index is the spinner position, which equals the index in that
            		// operator's serviceTypes list.
            		confirmActivityIntent.putExtra("service_index", serviceSpinner.getSelectedItemPosition());
            		
            		startActivityForResult(confirmActivityIntent, 12322);
            	}
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
    			Log.v("MobileTopUpActivity", "Login failed");
    			
    			// Uses the application context because finish follows right away.
    			Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
    			finish();
    		}
        }
    };
    
	@Override
	public void onBackPressed() {
		// Closes the shared dialog first so it does not stay on screen after this activity goes
		// away.
		TopUpClient.progressDialog.dismiss();
		
		super.onBackPressed();
	}
	
	//---------------Image of registration and balance-----------------------
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				// The balance key is checked first, so a bundle carrying both keys only updates
				// the balance.
				if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
				{
					showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				}
				else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
				{
					updateRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}
			}
		}
	};


	public boolean validateInput() {
		// Only empty text is rejected; the content is not checked, so a lone space passes.
		if (mobileField.getText().toString().equals("")) {
			Toast.makeText(MobileTopUpActivity.this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
			
			return false;
		}
		
		if (amountField.getText().toString().equals("")) {
			Toast.makeText(MobileTopUpActivity.this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
			
			return false;
		}
		
		return true;
	}

	
	public void showInfo(final String text){
			// Posts the update through handler, so callers such as balanceReceiver or onCreate may
			// run on any thread; the view is looked up when the runnable runs.
			Runnable runnable = new Runnable()
			{
	            public void run()
				{
	            	TextView balanceView = (TextView) findViewById(R.id.info);
	            	balanceView.setText(text);
	            }
			};
			
			
			handler.post(runnable);
				
	} // method ends

	
	public void updateRegistrationStatus(boolean registrationStatus) {
		// Writes the stored reg_status (or an empty string) to the header at once; the posted
		// runnable then overwrites it with "Registered", or with the stored reg_status, or
		// "Registering" when none is saved.
		String text = preferences.getString("reg_status", "");
		TextView headerTextView = (TextView)findViewById(R.id.header);
		headerTextView.setText(text);

		final String headerText;
		final int imageRes;
		
		// The icon follows the flag only: active when registered, inactive otherwise.
		if (registrationStatus) {
			headerText = "Registered";
			imageRes = R.drawable.active;
		} else {
			headerText = preferences.getString("reg_status", "Registering");
			imageRes = R.drawable.inactive;
		}
		
		Runnable runnable = new Runnable() {
            public void run() {
				ImageView image = (ImageView) findViewById(R.id.registration_status);
				image.setBackgroundResource(imageRes);
				
            	TextView tv = (TextView) findViewById(R.id.header);
            	tv.setText(headerText);
            }
		};
		
		handler.post(runnable);
	} //method ends

	/**
	 * Runs both when the country selection changes and from populateCountries; each call sends one
	 * operator request for the selected country and moves the form to step 1.
	 */
	public void onCountrySelected() {
		if (topUpSession.countries != null && topUpSession.countries.list.size() != 0) {
			step = 1;
			
			operatorSpinner.requestFocus();
			
			nextButton.setVisibility(View.GONE);
			continueButton.setVisibility(View.VISIBLE);
			
			lowerLayout.setVisibility(View.VISIBLE);
			
            new AsyncTask<String, Void, String>() {
            	@Override
            	protected void onPreExecute() {
            		TopUpClient.progressDialog.dismiss();
					
            	    TopUpClient.progressDialog = ProgressDialog.show(
            	    		MobileTopUpActivity.this, "", MobileTopUpActivity.this.getString(R.string.please_wait));
            	    TopUpClient.progressDialog.setCancelable(true);
            	}
			    
               protected String runInBackground(String... message) {
            		if (!topUpSession.isConnected())
            			topUpSession.connect();

    	        	if (topUpSession.isConnected()) {
    		   			handler.post(new Runnable() {
    		   				
    					    public void run() {
    					    	MessageSender.send(
    					    			topUpSession.getSocket(), 
    					    			topUpSession.countries.urlPrefix + topUpSession.appKey + topUpSession.appSuffix, 
    					    			topUpSession.countries.list.get(countrySpinner.getSelectedItemPosition()).getId(), 
    					    			topUpSession.appKey);
    					    }
    		   			 });	
    				} else {
    					TopUpClient.progressDialog.dismiss();
    	        		handler.post(new Runnable() {
    		       			 public void run() {
    						    Toast.makeText(MobileTopUpActivity.this,  R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    						    }
    		       		});	
    				}
    	        	
    	            return null;
                }

				@Override
				protected String doInBackground(String... params) {
					return runInBackground(params);
				}
            }.execute("");					
			
			// Stays locked until the back button resets step to 0.
			countrySpinner.setEnabled(false);
		} else {
			Toast.makeText(MobileTopUpActivity.this, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the view with id cancel_button acts; it goes through onBackPressed so the shared dialog
	 * is dismissed before leaving.
	 */
	public void onCancel(View view) {
		if (view.getId() == R.id.cancel_button) {
			onBackPressed();
		}
	}
}
