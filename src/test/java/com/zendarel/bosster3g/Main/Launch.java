/*
 * Drives the app end to end from the command line and prints each colour change of MainActivity's
 * view. Properties named preferences_* go into the default SharedPreferences before the activity
 * is built, so they are in place when MainActivity and TaskService are created.
 */
package com.zendarel.bosster3g.Main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, not a test: mvn -q test -Dtest=Launch [-Dseconds=N] [-Dpreferences_KEY=VALUE ...].
 * It plays the Android host: stores the settings, opens MainActivity, taps it, runs the main
 * looper in real time and taps again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String key : System.getProperties().stringPropertyNames()) {
			String value = System.getProperty(key);
			// Only preferences_ keys are stored, under the full key. The exact strings true and
			// false become booleans; anything else, numbers included, is stored as a string.
			// Example: -Dpreferences_stop_on_errors=false stores boolean false.
			if (!key.startsWith("preferences_")) {
				continue;
			} else if (value.equals("true") || value.equals("false")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else {
				editor.putString(key, value);
			}
		}
		editor.commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		String colour = colour(a);
		System.out.println("state: " + colour);
		a.mState.performClick();
		// The tap only records the start request; the service is built from that intent and given
		// start id 1 by hand.
		ServiceController<TaskService> service = Robolectric.buildService(TaskService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
		// Without -Dseconds this is 12 × 1000 = 12000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 12);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!colour.equals(colour(a))) {
				colour = colour(a);
				System.out.println("state: " + colour);
			}
			// Sleeping 100 ms of real time after each 100 ms of looper time keeps the two clocks
			// roughly in step.
			Thread.sleep(100);
		}
		// This tap broadcasts stop_service only if the view is painted as running; if it is white,
		// it asks for another start.
		a.mState.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
		System.out.println("state: " + colour(a));
	}

	/**
	 * Only opaque blue and opaque red are matched exactly; every other colour reads as white.
	 */
	String colour(MainActivity a) {
		switch (((ColorDrawable) a.mState.getBackground()).getColor()) {
			case 0xFF0000FF: return "blue";
			case 0xFFFF0000: return "red";
			default: return "white";
		}
	}
}
