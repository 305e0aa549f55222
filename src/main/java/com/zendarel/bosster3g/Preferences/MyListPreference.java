/*
 * ListPreference subclass that only forwards context and XML attributes to the parent constructor,
 * adding nothing else.
 */
package com.zendarel.bosster3g.Preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
