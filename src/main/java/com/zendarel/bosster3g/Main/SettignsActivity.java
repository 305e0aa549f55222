/*
 * Shows the preference screen from R.xml.preferences and keeps each preference's summary showing
 * the label for its stored value. Every change listener stores the new value itself and returns
 * false, so the framework does not save it a second time. updateSummary then redraws the summaries
 * and enables or disables rows for the chosen measurement type. It runs on each resume and after
 * each change. The ad row either reports that ads were already bought, or sets a flag in shared
 * preferences and returns to MainActivity.
 */
package com.zendarel.bosster3g.Main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.zendarel.bosster3g.Preferences.MyEditTextPreference;
import com.zendarel.bosster3g.Preferences.MyListPreference;
import com.zendarel.bosster3g.Preferences.MyPreference;
import com.zendarel.bosster3g.R;
import com.nativemob.client.NativeAPI;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class SettignsActivity extends BasePreferenceActivity{

	MyPreference mBuyAd;
	MyListPreference mDownloadSource, mFileSizeToDownload, mPackageSize, mType, mIntervalToDownload, mMaxPingFirstPackage;
	MyEditTextPreference mHost;
	/**
	 * Default shared preferences, set in onCreate before any listener can fire; read by
	 * updateSummary and written by the host and ad handlers.
	 */
	SharedPreferences sPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NativeAPI.showAdaptiveInterstitial(this);
    	sPref = PreferenceManager.getDefaultSharedPreferences(this);
		getActionBar().setIcon(R.drawable.ic_action_bar_back_button);
		setTitle(getString(R.string.action_settings));
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
        
        // Preferences must be inflated before findPreference. Each cast assumes the XML declares
        // that key with that custom class; a missing key leaves a null that fails when its
        // listener is set below.
        addPreferencesFromResource(R.xml.preferences);
        mDownloadSource = (MyListPreference)findPreference("preferences_download_source");
        mFileSizeToDownload = (MyListPreference)findPreference("preferences_file_size");
        mIntervalToDownload = (MyListPreference)findPreference("preferences_download_interval");
        mMaxPingFirstPackage = (MyListPreference)findPreference("preferences_max_ping_first_package");
        mType = (MyListPreference)findPreference("preferences_type");
        mPackageSize = (MyListPreference)findPreference("preferences_ping_package_size");
        mHost = (MyEditTextPreference)findPreference("preferences_host");
        mBuyAd = (MyPreference)findPreference("buyAd");
        // Returning false stops the framework from persisting newVal; setValue stores it instead,
        // so the summary can be refreshed right after the write.
        mDownloadSource.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newVal) {
				mDownloadSource.setValue((String) newVal);
				updateSummary();
				return false;
			}
        });
        mFileSizeToDownload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mFileSizeToDownload.setValue((String) newValue);
				updateSummary();
				return false;
			}
		});
        mIntervalToDownload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mIntervalToDownload.setValue((String) newValue);
				updateSummary();
				return false;
			}
		});
        mType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mType.setValue((String) newValue);
				updateSummary();
				return false;
			}
		});
        mPackageSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPackageSize.setValue((String) newValue);
				updateSummary();
				return false;
			}
		});
        mMaxPingFirstPackage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mMaxPingFirstPackage.setValue((String) newValue);
				updateSummary();
				return false;
			}
		});
        mHost.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Spaces and line breaks are stripped, so " example.org\n" is saved as
				// "example.org"; TaskService appends this stored string to its ping command.
				String valueToSave = ((String) newValue)
						.replaceAll(" ", "")
						.replaceAll("\n", "")
						.replaceAll("\r", "");
				sPref.edit().putString("preferences_host", valueToSave).commit();
				mHost.setText(valueToSave);
				updateSummary();
				return false;
			}
		});
        mBuyAd.setOnPreferenceClickListener(new  OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// If isOnHigh is set, ads were already bought and only a toast is shown. Otherwise
        		// disable_ad_request is stored, MainActivity is started and this screen finishes.
        		if (sPref.getBoolean("isOnHigh", false)) {
        			Toast.makeText(getApplication(), getString(R.string.buyedAd), Toast.LENGTH_LONG).show();
        			updateSummary();
        		} else {
        			Intent i = new Intent(getApplicationContext(), MainActivity.class);
    				sPref.edit().putBoolean("disable_ad_request", true).commit();
    				SettignsActivity.this.startActivity(i);
    				finish();
        		}
        		
        		return false;
        	}
        });

	}
	
	/**
	 * The action bar home button starts MainActivity and finishes this screen; every item returns
	 * true, so no other menu handling runs.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	startActivity(new Intent(getApplicationContext(), MainActivity.class));
            	finish();
            	break;
        }
        return true;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes summaries so values changed while away from this screen show on return.
		updateSummary();
	}
	
	/**
	 * For each list preference, finds the stored value's index in its *_entries array and shows
	 * the string at the same index in the matching label array. For example, a stored type equal
	 * to types_entries[1] gives the summary types[1]. If no entry matches, that summary is left
	 * unchanged.
	 */
	public void updateSummary() {
		// Once bought, the ad row is locked; nothing here enables it again if the flag later reads
		// false.
		if (sPref.getBoolean("isOnHigh", false)) {
			mBuyAd.setSelectable(false);
			mBuyAd.setTitle(R.string.buyedAd);
			mBuyAd.setSummary(null);
			mBuyAd.setEnabled(false);
		}
		// The host summary shows the raw stored text, or the default host when none is stored.
		mHost.setSummary(sPref.getString("preferences_host", getString(R.string.host_default_value)));
		int i = 0;
		for (String str : getResources().getStringArray(R.array.download_source_entries)) {
			if (str.equals(sPref.getString("preferences_download_source", getString(R.string.server_default_value)))) {
				mDownloadSource.setSummary(getResources().getStringArray(R.array.download_source)[i]);
				break;
			}
			i++;
		}
		i = 0;
		for (String str : getResources().getStringArray(R.array.files_sizes_entries)) {
			if (str.equals(sPref.getString("preferences_file_size", getString(R.string.file_size_default_value)))) {
				mFileSizeToDownload.setSummary(getResources().getStringArray(R.array.files_sizes)[i]);
				break;
			}
			i++;
		}
		i = 0;
		for (String str : getResources().getStringArray(R.array.download_interval_entries)) {
			if (str.equals(sPref.getString("preferences_download_interval", getString(R.string.interval_default_value)))) {
				mIntervalToDownload.setSummary(getResources().getStringArray(R.array.download_interval)[i]);
				break;
			}
			i++;
		}
		i = 0;
		for (String str : getResources().getStringArray(R.array.types_entries)) {
			if (str.equals(sPref.getString("preferences_type", getString(R.string.type_default_value)))) {
				mType.setSummary(getResources().getStringArray(R.array.types)[i]);
				break;
			}
			i++;
		}
		i = 0;
		for (String str : getResources().getStringArray(R.array.ping_package_sizes_entries)) {
			if (str.equals(sPref.getString("preferences_ping_package_size", getString(R.string.ping_package_size_default_value)))) {
				mPackageSize.setSummary(getResources().getStringArray(R.array.ping_package_sizes)[i]);
				break;
			}
			i++;
		}
		i = 0;
		for (String str : getResources().getStringArray(R.array.max_ping_first_package_entries)) {
			if (str.equals(sPref.getString("preferences_max_ping_first_package", getString(R.string.max_ping_first_package_default_value)))) {
				mMaxPingFirstPackage.setSummary(getResources().getStringArray(R.array.max_ping_first_package)[i]);
				break;
			}
			i++;
		}
		
		// The stored type must parse as an integer, else NumberFormatException. Type 0 enables the
		// ping rows (packet size, host, max ping) and disables the download rows; type 1 does the
		// opposite. Any other value leaves the rows as they are, and the interval row is never
		// toggled.
		switch (Integer.parseInt(sPref.getString("preferences_type", getString(R.string.type_default_value)))) {
			case 0:
				mDownloadSource.setEnabled(false);
				mDownloadSource.setSelectable(false);
				mFileSizeToDownload.setEnabled(false);
				mFileSizeToDownload.setSelectable(false);
				mPackageSize.setEnabled(true);
				mPackageSize.setSelectable(true);
				mHost.setEnabled(true);
				mHost.setSelectable(true);
				mMaxPingFirstPackage.setEnabled(true);
				mMaxPingFirstPackage.setSelectable(true);
				break;
			case 1:
				mDownloadSource.setEnabled(true);
				mDownloadSource.setSelectable(true);
				mFileSizeToDownload.setEnabled(true);
				mFileSizeToDownload.setSelectable(true);
				mPackageSize.setEnabled(false);
				mPackageSize.setSelectable(false);
				mHost.setEnabled(false);
				mHost.setSelectable(false);
				mMaxPingFirstPackage.setEnabled(false);
				mMaxPingFirstPackage.setSelectable(false);
				break;
			default:
				break;
		}
	}

}
