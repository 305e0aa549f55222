/*
 * Runs as a foreground service that repeats one network round per interval: a single ping to the
 * configured host or a text download from the configured source, chosen by preferences_type.
 * startMission schedules a CountDownTimer. Its onFinish starts a worker thread for the round and
 * calls startMission again at once, so rounds repeat without waiting for the previous one.
 * Failures raise errorsInRow and successes reset it; the count picks which colour broadcast is
 * sent and can stop the service. A partial wake lock is held while running, and screen on/off
 * receivers can pause and resume the loop.
 */
package com.zendarel.bosster3g.Main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zendarel.bosster3g.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class TaskService extends Service {
	
	SharedPreferences sPref;
	/**
	 * isNeedToStop is set only in onDestroy; isNeedToPause is set by the screen receivers and
	 * keeps startMission from scheduling a new timer.
	 */
	boolean isNeedToStop = false, isNeedToPause = false;
	/**
	 * Consecutive failed rounds; any successful ping or download resets it to 0.
	 */
	int errorsInRow = 0;
	PowerManager pm;
	PowerManager.WakeLock wl;
	/**
	 * When true, the next ping uses the big packet size. It is cleared once a ping starts and set
	 * again when the parsed reply value exceeds the configured limit.
	 */
	boolean firstRun = true;
	
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;
	Notification notification;
	PendingIntent contentIntent, stopService;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Built once: tapping the notification opens MainActivity, and its action button
		// broadcasts stop_service, which stopServiceReceiver handles.
		contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(TaskService.this, MainActivity.class), Intent.FILL_IN_DATA);
		stopService = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("stop_service"), 0);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenOnReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(screenOffReceiver, intentFilter1);
        registerReceiver(stopServiceReceiver, new IntentFilter("stop_service"));
        // Receivers registered above are unregistered in onDestroy.
        showPendingNotification();
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A second start command replaces the wake lock and the loop of the first.
		if (wl != null && wl.isHeld()) { wl.release(); }
		if (mTimer != null) { mTimer.cancel(); }
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		Log.d("here", "1c");
		startMission();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds an ongoing, high-priority notification with a stop action. setProgress(0, 0, false)
	 * shows no progress bar. The same id 120 goes to notify and startForeground, so one
	 * notification serves both.
	 */
	private void showPendingNotification() {
		mBuilder = new NotificationCompat.Builder(this);
    	mBuilder.setContentTitle(getString(R.string.app_name))
		    .setContentText(getString(R.string.app_slogan_en))
		    .setSmallIcon(R.drawable.ic_not)
		    .setContentIntent(contentIntent)
		    .setOngoing(true)
		    .setAutoCancel(false)
	    	.setProgress(0, 0, false)
	    	.addAction(0, getString(R.string.stop_service), stopService)
	    	.setPriority(Notification.PRIORITY_HIGH);
	    notification = mBuilder.build();
	    notification.tickerText = getString(R.string.app_slogan_en);
	    mNotificationManager.notify(120, notification);
	    startForeground(120, notification);
	}
	
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when pause-on-screen is enabled: it clears the pause, takes a new wake
			// lock and restarts the loop.
			if (sPref.getBoolean("preferences_pause_on_screen", false)) {
				Log.i("screenState", "ON");
				isNeedToPause = false;
				pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
				wl.acquire();
				startMission();
			}
		}
	};
	
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels the pending countdown and releases the wake lock; a round already running on
			// its thread still finishes.
			if (sPref.getBoolean("preferences_pause_on_screen", false)) {
				Log.i("screenState", "OFF");
				isNeedToPause = true;
				mTimer.cancel();
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		}
	};
	
	private BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Tells the UI to draw its window white before stopping; onDestroy then does the
			// cleanup.
			sendBroadcast(new Intent("drawWindowWhite"));
			stopSelf();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wl != null && wl.isHeld()) { wl.release(); }
		// The pending timer is cancelled, so no round runs after the service is destroyed.
		isNeedToStop = true;
		if (mTimer != null) { mTimer.cancel(); }
		// cancelAll removes every notification posted by this app, not only id 120.
		mNotificationManager.cancelAll();
		// unregisterReceiver throws for a receiver that was never registered, such as when no
		// start command arrived; the catch keeps onDestroy from failing.
		try {
			unregisterReceiver(screenOffReceiver);
			unregisterReceiver(screenOnReceiver);
			unregisterReceiver(stopServiceReceiver);
		} catch (Exception e) { e.printStackTrace(); }
		Log.d("here", "2c");
	}
	
	
	/**
	 * Reads the error count left by earlier rounds, since the current round's thread may still be
	 * running. It then picks the window colour and schedules the next round unless stopping or
	 * paused. For example, errorsInRow 7 sends drawWindowRed and schedules; 50 with stop-on-errors
	 * on sends drawWindowWhite and stops.
	 */
	public void startMission() {
		Log.e("errorsInRow", errorsInRow+"");
		if (errorsInRow >= 50 && sPref.getBoolean("preferences_stop_on_errors", true)) {
			sendBroadcast(new Intent("drawWindowWhite"));
			stopSelf();
		} else { 
			if (errorsInRow >= 5) { sendBroadcast(new Intent("drawWindowRed")); } else { sendBroadcast(new Intent("drawWindowBlue")); }
			if (!isNeedToStop) {
				if (!isNeedToPause) {
					// The interval preference serves as both the countdown length and the tick
					// interval, in milliseconds, so the next round starts one interval later; the
					// value must parse as an integer.
					mTimer = new timer(Integer.parseInt(sPref.getString("preferences_download_interval", getResources().getString(R.string.interval_default_value))),
											   Integer.parseInt(sPref.getString("preferences_download_interval", getResources().getString(R.string.interval_default_value))));
					mTimer.start();
				}
			} else {
				stopSelf();
			}
		}
	}
	
	private timer mTimer;
	/**
	 * Countdown whose only work is in onFinish; onTick is empty.
	 */
	public class timer extends CountDownTimer {
		
		public timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) { }

		@Override
		public void onFinish() { 
			// The round runs on a new thread because ping and HTTP calls block; startMission is
			// called right after start, so the next countdown begins at once.
			Thread thr = new Thread (new Runnable() {			
				@Override
				public void run() {
					// Type 0 pings and type 1 downloads; any other value does nothing and counts
					// as neither success nor failure.
					switch(Integer.parseInt(sPref.getString("preferences_type", getString(R.string.type_default_value)))) {
						case 0:
							try {
								// bigSize is sent on the first run or after a slow reply, smallSize otherwise
								int bigSize = 1024, smallSize = 8;
								// Stored size -2 gives 1024 first and 8 afterwards; -1 gives 512
								// then 8. A fixed size uses the same value both times, and any
								// other value keeps the defaults 1024 and 8.
								switch(Integer.parseInt(sPref.getString("preferences_ping_package_size", getString(R.string.ping_package_size_default_value)))) {
									case -2: bigSize = 1024; smallSize = 8; break;
									case -1: bigSize = 512; smallSize = 8; break;
									case 8: bigSize = 8; smallSize = 8; break;
									case 32: bigSize = 32; smallSize = 32; break;
									case 128: bigSize = 128; smallSize = 128; break;
									case 512: bigSize = 512; smallSize = 512; break;
									case 1024: bigSize = 1024; smallSize = 1024; break;
								}
								
							    // -c 1 sends one packet and -s sets the payload size; size 8 with
							    // host "example.org" runs "/system/bin/ping -c 1 -s 8
							    // example.org".
							    Process p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -s " + (firstRun ? bigSize : smallSize)+ " " + sPref.getString("preferences_host", getString(R.string.host_default_value)));
							    BufferedReader reader = new BufferedReader( new InputStreamReader( p.getInputStream()));
							    firstRun = false;
							    char[] buffer = new char[4096];
							    StringBuffer output = new StringBuffer();
							    int read = 0;
							    // Reads standard output until end of stream, so the whole reply is
							    // collected before the exit status is checked.
							    while ((read = reader.read(buffer)) > 0) {
							        output.append(buffer, 0, read);
							    }
							    reader.close();
							    Log.i("Load", output.toString());
							    // Exit status 0 with output longer than 10 characters counts as a
							    // reply and resets the error count. A ping with no reply exits
							    // with 1, though it still prints its statistics.
							    if (p.waitFor() == 0 && output.toString() != null && output.toString().length() > 10) {
							    	errorsInRow = 0;
							    	// Captures the first run of digits after "mdev = " in the
							    	// output, so text "mdev = 45.120/..." gives 45. If that
							    	// exceeds the max-ping preference, the next ping goes back to
							    	// the big size.
							    	Pattern p1 = Pattern.compile("mdev = (\\d+)"); 
						    		Matcher m = p1.matcher(output.toString());
						    		if (m.find()) {
						    			if (Integer.parseInt(m.group(1))>Integer.parseInt(sPref.getString("preferences_max_ping_first_package", getString(R.string.max_ping_first_package_default_value)))) {
						    				firstRun = true;
						    			}
						    		}
							    	
							    } else { errorsInRow++; }
							    // Ends the ping process whether or not the reply counted.
							    p.destroy();
							    
							} catch (Exception e) { 
								e.printStackTrace(); 
								errorsInRow++;
							}
							break;
						case 1:
							try {
								// The URL is the source preference followed by the file size value
								// and ".txt", so size "10" fetches source + "10.txt"; the page
								// text is only logged.
								Log.i("Load", Jsoup.connect(sPref.getString("preferences_download_source", getString(R.string.server_default_value)) + 
										(sPref.getString("preferences_file_size", getResources().getString(R.string.file_size_default_value)) + ".txt")).get().text());
								// Any completed fetch resets the count; a thrown exception adds
								// one.
								errorsInRow=0;
							} catch (Exception e) {
								e.printStackTrace();
								errorsInRow++;
							}
							break;
					}
				}
			});
			thr.start(); 
			startMission();
		}
	}
}
