/*
 * Lists recharge history records of one of four kinds, chosen by the "historyType" intent extra,
 * under a header showing balance and registration state. onCreate sets the title for that kind and
 * reads the stored credentials. When a network is connected, it also starts a
 * RechargeHistoryLoader thread that fills loadedReports and then calls onResult on that thread.
 * onResult posts to the main thread, where the records are appended to reports, sorted with
 * RechargeRecord as comparator and pushed to the list through the adapter. statusReceiver keeps
 * balance and registration current between onCreate and onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.Collections;

public class RechargeReportActivity extends Activity implements View.OnClickListener, ResultCallback {

    /**
     * Backing list of the adapter. It changes only inside the runnable posted by onResult, so only
     * on the main thread.
     */
    ArrayList<RechargeRecord> reports = new ArrayList<>();
    /** Filled by the loader thread; onResult copies it into reports on the main thread. */
    private final ArrayList<RechargeRecord> loadedReports = new ArrayList<>();
    RechargeReportAdapter adapter;
    /**
     * Built when the activity is constructed, which happens on the main thread, so every post from
     * the loader thread or the receiver runs there.
     */
    Handler handler = new Handler();
    private SharedPreferences preferences;
    private String username,password;
    ListView listView;
    /**
     * Values 0 to 3 pick a title in onCreate; any other value keeps the layout's title but is
     * still passed to the loader.
     */
    int listType = 0;
    LinearLayout noDataLayout;
    Thread loaderThread;
    private TextView titleView;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras(); //balance updated here
            if(bundle != null) {
                if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    showInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")){
                    setRegistrationStatus(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_report_main);
        titleView = (TextView)findViewById(R.id.titleText);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Without the extra, listType stays 0, the general report.
            if(bundle.containsKey("historyType")){
                listType = bundle.getInt("historyType");
            }
        }
        Log.i("casey","listType = "+listType);

        noDataLayout = (LinearLayout)findViewById(R.id.noDataAvailable);
        noDataLayout.setVisibility(View.GONE);

        if(listType == 0){
            titleView.setText("Report");
        }else if(listType == 1){
            titleView.setText("SHARE REPORT");
        }else if(listType == 2){
            titleView.setText("VOUCHER REPORT");
        }else if(listType == 3){
            titleView.setText("PAYPAL RECHARGE HISTORY");
        }

        preferences=getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Empty strings when nothing is stored; they go to the loader unchanged.
        username=preferences.getString("username", "");
        password=preferences.getString("password", "");
        adapter = new RechargeReportAdapter(this,getLayoutInflater(),reports);
        listView = (ListView) this.findViewById(android.R.id.list);

        // With no connected network no loader runs, so the list stays empty; noDataLayout was
        // hidden above and stays hidden.
        if(isNetworkAvailable(this)){
            // The loader fills its own list, so the adapter's list changes only on the main thread.
            loaderThread = new Thread(new RechargeHistoryLoader(this,handler,listType, username, password, loadedReports,this));
            loaderThread.start();
        }else{
            Toast.makeText(this, "No active internet connection", Toast.LENGTH_SHORT).show();
        }

        // The adapter is attached after the thread starts but still before any records arrive,
        // because loaded records reach reports only through a handler post, which cannot run
        // before onCreate returns.
        listView.setAdapter(adapter);


        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        showInfo(ITelMobileDialerGUI.balanceText);

        setRegistrationStatus(SIPProvider.registered);

        TextView headerTitleTxt = (TextView)findViewById(R.id.header);
        // Rewrites the header text set by setRegistrationStatus, using "Registering" instead of an
        // empty string when no status is stored.
        headerTitleTxt.setText(preferences.getString("reg_status",
                "Registering"));

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        super.onDestroy();
    }

    public void showInfo(final String text)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView info = findViewById(R.id.info);
                info.setText(text);
            }
        });
    }

    public void setRegistrationStatus(boolean status){
        TextView title=findViewById(R.id.header);
        title.setText(preferences.getString("reg_status",""));
        final int drawable_id;
        if(status)// active
        {
            drawable_id = R.drawable.active;
        }else{
            drawable_id = R.drawable.inactive;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imv = findViewById(R.id.registration_status);
                imv.setBackgroundResource(drawable_id);
            }
        });
    }

    /**
     * True as soon as any network reports CONNECTED; false when the service is missing, the array
     * is null or no entry is connected.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        if (netInfo != null) {
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the rows when the screen returns to the foreground, without reloading them.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if (id == R.id.backBtn){

            onBackPressed();
        }
    }

    /**
     * Called on the loader thread when loading ends. The loaded records are shown, newest first,
     * on the main thread; the result code is ignored here.
     */
    @Override
    public void onResult(int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the loader has finished with loadedReports. Each
                // call appends, so a second onResult would list every record twice.
                reports.addAll(loadedReports);
                Collections.sort(reports, new RechargeRecord());
                adapter.notifyDataSetChanged();
            }
        });
    }

}
