/*
 * EditTextPreference subclass whose two-argument constructor, the one XML inflation calls, only
 * forwards to the parent.
 */
package com.zendarel.bosster3g.Preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class MyEditTextPreference extends EditTextPreference {

	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
