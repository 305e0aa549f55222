/*
 * Checks SettignsActivity under Robolectric by calling its preference listeners directly, then
 * reading summaries, enabled flags and the default SharedPreferences. Values stored before open
 * show how the screen labels them on creation, and change acts like a user edit without any
 * dialog. The buy flow is checked from the settings side only: it must set the request flag and
 * finish into MainActivity, or, once isOnHigh is set, refuse with a toast.
 */
package com.zendarel.bosster3g.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.zendarel.bosster3g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettignsActivityTest {

	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	SettignsActivity open() {
		return Robolectric.buildActivity(SettignsActivity.class).setup().get();
	}

	void change(Preference p, Object value) {
		// Since the listener is called directly, any value found in sPref afterwards was written
		// by the listener itself.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	void assertOpensMain(SettignsActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// Starting MainActivity is not enough; the settings screen must also be finishing.
		assertTrue(a.isFinishing());
	}

	@Test
	public void opensWithTitleAndLabelsOfStoredValues() {
		sPref.edit().putString("preferences_download_interval", "30000").putString("preferences_file_size", "7").commit();
		SettignsActivity a = open();
		assertEquals(a.getString(R.string.action_settings), a.getTitle());
		// 30000 ms is shown as 30 s.
		assertEquals("30 s", a.mIntervalToDownload.getSummary());
		// No type is stored, so the summary is Ping.
		assertEquals("Ping", a.mType.getSummary());
		// A stored file size of 7 leaves the summary null.
		assertEquals(null, a.mFileSizeToDownload.getSummary());
	}

	@Test
	public void typeSwitchEnablesItsOwnItems() {
		SettignsActivity a = open();
		// Type 1 shows Download, enables the download items and disables the ping ones; type 0
		// reverses both sets.
		change(a.mType, "1");
		assertEquals("1", sPref.getString("preferences_type", null));
		assertEquals("Download", a.mType.getSummary());
		assertTrue(a.mDownloadSource.isEnabled() && a.mFileSizeToDownload.isEnabled());
		assertFalse(a.mHost.isEnabled() || a.mPackageSize.isEnabled() || a.mMaxPingFirstPackage.isEnabled());
		change(a.mType, "0");
		assertFalse(a.mDownloadSource.isEnabled() || a.mFileSizeToDownload.isEnabled());
		assertTrue(a.mHost.isEnabled() && a.mPackageSize.isEnabled() && a.mMaxPingFirstPackage.isEnabled());
	}

	@Test
	public void hostIsStoredWithoutBlanks() {
		SettignsActivity a = open();
		// Leading and trailing spaces and the CR LF are dropped before the host is stored and
		// shown.
		change(a.mHost, " a.b \r\n");
		assertEquals("a.b", sPref.getString("preferences_host", null));
		assertEquals("a.b", a.mHost.getSummary());
	}

	@Test
	public void homeOpensMain() {
		SettignsActivity a = open();
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertOpensMain(a);
	}

	@Test
	public void buyAdAsksMainToBuyUnlessBought() {
		SettignsActivity a = open();
		a.mBuyAd.getOnPreferenceClickListener().onPreferenceClick(a.mBuyAd);
		assertTrue(sPref.getBoolean("disable_ad_request", false));
		assertOpensMain(a);

		sPref.edit().putBoolean("isOnHigh", true).commit();
		a = open();
		a.mBuyAd.getOnPreferenceClickListener().onPreferenceClick(a.mBuyAd);
		assertEquals(a.getString(R.string.buyedAd), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.buyedAd), a.mBuyAd.getTitle());
		assertFalse(a.mBuyAd.isEnabled());
	}
}
