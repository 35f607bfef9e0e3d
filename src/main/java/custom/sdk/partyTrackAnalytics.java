/*
 * Passes two JavaScript actions to the Track SDK on Cordova's thread pool. trackEvent takes a
 * numeric event id, and trackPurchase records one item with a price and a currency. Each success
 * sends a fixed string, and any exception sends JSON_EXCEPTION.
 */
package custom.sdk;

import it.partytrack.sdk.Track;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class partyTrackAnalytics extends CordovaPlugin {

	public static final String TAG = "PartyTrackAnalytics";
	public static final String ACTION_TRACK_EVENT = "trackEvent";
	public static final String ACTION_TRACK_SPEND = "trackSpend";
	public static final String ACTION_TRACK_PURCHASE = "trackPurchase";

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (ACTION_TRACK_EVENT.equals(action)) {
						// The id comes as a string, so "12" works, but "abc" or a missing index
						// throws and the catch below reports it.
						int eventId = Integer.parseInt(args.getString(0));
						Track.event(eventId);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "track_event_success"));
					} else if (ACTION_TRACK_PURCHASE.equals(action)) {
						String productName = args.getString(0);
						float priceOfSingleItem = Float.parseFloat(args.getString(1));
						String currencyOfItem = args.getString(2);
						// The quantity is always one, so the price given is recorded as the price
						// of that single item.
						int numberOfItems = 1;
						Track.payment(productName, priceOfSingleItem, currencyOfItem, numberOfItems);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "track_purchase_success"));
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}
			}
		});
		return true;
	}
}
