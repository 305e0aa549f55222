// Stand-in for the app store's billing service, which can't be had here: it charges nothing and
// answers unpaid. Only a test sets paid, to make it answer paid.
package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

public class Store {

	public static boolean paid = false;

	public static boolean purchase(Activity activity, String product) {
		Log.d("Store", "purchase " + product + ": " + (paid ? "paid" : "unpaid"));
		return paid;
	}

}
