/*
 * Hosts the package fragment singleton in an activity with no title bar and reloads it on request.
 * onCreate places PackageFragment.getInstance() in pack_container and registers a local receiver
 * for the package intent action. When such a broadcast carries "refresh_package_list", the
 * fragment is detached and reattached so that its view is rebuilt. onDestroy unregisters the
 * receiver, and the cancel button finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class FragPack extends FragmentActivity {

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("refresh_package_list")) {
				Log.i("jdoe", "Refresh Package Fragment");
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				Fragment fragment = com.elvalio.itelmobiledialer.promotions.PackageFragment.getInstance();
				// Detach then attach in one transaction tears down and recreates the fragment's
				// view while keeping the same fragment instance.
				transaction.detach(fragment);
				transaction.attach(fragment);
				transaction.commit();

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_frag_pack);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.packageintent"));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.pack_container, com.elvalio.itelmobiledialer.promotions.PackageFragment
                .getInstance());
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    item.getItemId();

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the cancel_button id finishes the activity; other views routed here do nothing.
	 */
	public void onCancel(View view) {
		switch (view.getId()) {
			case R.id.cancel_button:
				finish();
				break;
		}
	}
}
