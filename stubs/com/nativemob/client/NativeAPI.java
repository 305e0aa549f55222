// Stand-in for the NativeMob ad SDK, which no registry serves: it shows no ad and only logs the call.
package com.nativemob.client;

import android.app.Activity;
import android.util.Log;

public class NativeAPI {

	public static void showAdaptiveInterstitial(Activity activity) {
		Log.d("NativeAPI", "showAdaptiveInterstitial: no ad shown");
	}

}
