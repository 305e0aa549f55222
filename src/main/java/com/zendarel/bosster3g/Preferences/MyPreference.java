/*
 * Plain Preference subclass whose one constructor forwards context and attributes to Preference
 * unchanged.
 */
package com.zendarel.bosster3g.Preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class MyPreference extends Preference {

	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
