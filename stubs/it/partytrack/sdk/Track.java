// Stand-in for the Party Track SDK, which no package registry serves: it only logs each call and
// its values, with the members that custom.sdk.partyTrackAnalytics calls.
package it.partytrack.sdk;

import android.util.Log;

public class Track {

	private static final String TAG = "Track";

	public static void event(int eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
		Log.d(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " " + itemNum);
	}
}
