/*
 * An empty PreferenceActivity subclass that adds no behaviour of its own.
 */
package com.zendarel.bosster3g.Main;

import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {

}
