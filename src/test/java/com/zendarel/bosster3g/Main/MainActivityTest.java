/*
 * Checks MainActivity under Robolectric: its first look, how taps and drawWindow broadcasts
 * repaint the view, the settings menu, and the purchase that the settings screen hands over to it.
 * Each test builds a fresh activity with open, whose setup call runs create through resume so the
 * state receiver is registered. The broadcast helper then idles the main looper so receivers have
 * run before anything is asserted.
 */
package com.zendarel.bosster3g.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.android.vending.billing.Store;
import com.zendarel.bosster3g.R;
import com.zendarel.bosster3g.Fonts.OpenSansFontPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(app);

	MainActivity open(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	void assertState(MainActivity a, int colour, int word) {
		// setBackgroundColor leaves a ColorDrawable, so the cast holds for every painted state.
		assertEquals(colour, ((ColorDrawable) a.mState.getBackground()).getColor());
		assertEquals(a.getString(word), a.mState.getText().toString());
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchOpensWhiteWithStartWordInOpenSans() {
		MainActivity a = open(null);
		assertState(a, Color.WHITE, R.string.start_service);
		assertEquals(OpenSansFontPath.REGULAR, shadowOf(a.mState.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void tapStartsAndStopsServiceAndBroadcastsPaintTheView() {
		MainActivity a = open(null);
		a.mState.performClick();
		assertEquals(TaskService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		broadcast("drawWindowBlue");
		assertState(a, Color.BLUE, R.string.stop_service);
		broadcast("drawWindowRed");
		assertState(a, Color.RED, R.string.stop_service);
		a.mState.performClick();
		// getNextStartedService consumed the first start, so null proves the second tap started
		// nothing.
		assertEquals(null, shadowOf(a).getNextStartedService());
		// Index 2 because the list reads drawWindowBlue, drawWindowRed, stop_service in sending
		// order.
		assertEquals("stop_service", shadowOf(app).getBroadcastIntents().get(2).getAction());
		broadcast("drawWindowWhite");
		assertState(a, Color.WHITE, R.string.start_service);
	}

	@Test
	public void menuOpensSettings() {
		MainActivity a = open(null);
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(a.getString(R.string.action_settings), menu.getItem(0).getTitle());
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals(SettignsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	boolean buyFromSettings() {
		SettignsActivity s = Robolectric.buildActivity(SettignsActivity.class).setup().get();
		// The click sets disable_ad_request and starts MainActivity. Opening that intent runs
		// onResume, which clears the flag and calls Store.purchase.
		s.mBuyAd.getOnPreferenceClickListener().onPreferenceClick(s.mBuyAd);
		open(shadowOf(s).getNextStartedActivity());
		assertFalse(sPref.getBoolean("disable_ad_request", true));
		// isOnHigh turns true only when the purchase returned true.
		return sPref.getBoolean("isOnHigh", false);
	}

	@Test
	public void buyAdAsksTheStore() {
		assertFalse(buyFromSettings());
		assertEquals("purchase remove_ads: unpaid", ShadowLog.getLogsForTag("Store").get(0).msg);
		// paid decides what Store.purchase returns and logs.
		Store.paid = true;
		try {
			assertTrue(buyFromSettings());
		} finally {
			// Reset in finally so a failing assertion cannot leave paid true for later tests.
			Store.paid = false;
		}
		// A new settings screen reads isOnHigh and shows the bought title.
		SettignsActivity s = Robolectric.buildActivity(SettignsActivity.class).setup().get();
		assertEquals(s.getString(R.string.buyedAd), s.mBuyAd.getTitle());
	}
}
