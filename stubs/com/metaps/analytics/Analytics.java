// Stand-in for the Metaps analytics SDK, which no package registry serves: it only logs each call
// and its values, with the members that custom.sdk.metapsAnalytics calls.
package com.metaps.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

	private static final String TAG = "Analytics";

	public static void setLogEnabled(boolean enabled) {
		Log.d(TAG, "setLogEnabled " + enabled);
	}

	public static void setUserId(Context context, String userId) {
		Log.d(TAG, "setUserId " + userId);
	}

	public static void trackEvent(String category, String name, int value) {
		Log.d(TAG, "trackEvent " + category + " " + name + " " + value);
	}

	public static void trackSpend(String category, String name, int value) {
		Log.d(TAG, "trackSpend " + category + " " + name + " " + value);
	}

	public static void trackPurchase(String purchaseId, double price, String currencyCode) {
		Log.d(TAG, "trackPurchase " + purchaseId + " " + price + " " + currencyCode);
	}
}
