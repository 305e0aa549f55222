/*
 * Keeps one tappable view in step with TaskService. A tap starts the service while the view is
 * painted as stopped, and otherwise broadcasts stop_service. The look comes only from paint: it is
 * called once with the white action at creation, then with each drawWindow broadcast received
 * while the activity is resumed. So isRunning mirrors the last colour painted, not the service
 * itself. Each resume also completes an ad-removal purchase requested through preferences and
 * records success under isOnHigh.
 */
package com.zendarel.bosster3g.Main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.vending.billing.Store;
import com.zendarel.bosster3g.R;
import com.zendarel.bosster3g.Fonts.OpenSansFontPath;

/**
 * Start screen. Its one view shows TaskService's state (white stopped, blue running, red running
 * with 5 or more failures in a row); a tap starts the service or asks it to stop.
 */
public class MainActivity extends Activity {

	TextView mState;
	Typeface mRegular, mBold;
	SharedPreferences sPref;
	/**
	 * False until a blue or red action is painted; paint is its only writer.
	 */
	boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		mRegular = Typeface.createFromAsset(getAssets(), OpenSansFontPath.REGULAR);
		mBold = Typeface.createFromAsset(getAssets(), OpenSansFontPath.BOLD);
		mState = (TextView) findViewById(R.id.state);
		// Starts from the stopped look whatever the service is doing; only a later drawWindow
		// broadcast changes it.
		paint("drawWindowWhite");
		mState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRunning) {
					// A broadcast rather than stopService: the view changes only when a drawWindow
					// action comes back.
					sendBroadcast(new Intent("stop_service"));
				} else {
					startService(new Intent(MainActivity.this, TaskService.class));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// SettignsActivity's buyAd sets disable_ad_request: the ad removal is bought here.
		if (sPref.getBoolean("disable_ad_request", false)) {
			// Cleared before purchasing, so an unpaid purchase is not retried on the next resume.
			sPref.edit().putBoolean("disable_ad_request", false).commit();
			if (Store.purchase(this, "remove_ads")) {
				sPref.edit().putBoolean("isOnHigh", true).commit();
			}
		}
		IntentFilter intentFilter = new IntentFilter("drawWindowWhite");
		intentFilter.addAction("drawWindowBlue");
		intentFilter.addAction("drawWindowRed");
		registerReceiver(stateReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(stateReceiver);
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			paint(intent.getAction());
		}
	};

	/**
	 * Any action but drawWindowWhite counts as running, and among those only drawWindowRed gives
	 * red. Example: drawWindowBlue gives a blue background with white bold stop_service text.
	 */
	void paint(String action) {
		isRunning = !action.equals("drawWindowWhite");
		mState.setBackgroundColor(isRunning ? (action.equals("drawWindowRed") ? Color.RED : Color.BLUE) : Color.WHITE);
		mState.setTextColor(isRunning ? Color.WHITE : Color.BLACK);
		mState.setTypeface(isRunning ? mBold : mRegular);
		mState.setText(isRunning ? R.string.stop_service : R.string.start_service);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, SettignsActivity.class));
				break;
		}
		// Returns true for any item, listed or not.
		return true;
	}

}
