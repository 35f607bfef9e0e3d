/*
 * Passes JavaScript analytics calls to the Analytics SDK. Cordova calls execute with an action
 * name and a JSON argument array. The work runs on Cordova's thread pool, so execute returns at
 * once. Each action that matches reads its arguments by position, converts the numbers it needs,
 * calls the SDK and reports a fixed success string. Any exception is reported as JSON_EXCEPTION.
 * initialize must run first, because it stores the context that setUserId needs.
 */
package custom.sdk;

import android.content.Context;

import com.metaps.analytics.Analytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class metapsAnalytics extends CordovaPlugin {

	public static final String TAG = "metapsAnalytics";
	/**
	 * Application context captured in initialize; only the setUserId branch uses it.
	 */
	private Context context;
	public static final String ACTION_TRACK_EVENT = "trackEvent";
	public static final String ACTION_SET_USERID = "setUserId";
	public static final String ACTION_TRACK_SPEND = "trackSpend";
	public static final String ACTION_TRACK_PURCHASE = "trackPurchase";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		context = this.cordova.getActivity().getApplicationContext();
		// SDK logging is switched off as soon as the plugin starts.
		Analytics.setLogEnabled(false);
	}

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// The JavaScript callback fires later from a pool thread. An action that matches none of
		// the four names sends no result, so its callback never fires.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (ACTION_SET_USERID.equals(action)) {
						String userId = args.getString(0);
						Analytics.setUserId(context, userId);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "set_userId_success"));
					} else if (ACTION_TRACK_EVENT.equals(action)) {
						String category = args.getString(0);
						String name = args.getString(1);
						// The value arrives as a string, so "42" becomes 42, while "4.2" or a
						// missing third argument throws and ends in JSON_EXCEPTION.
						int value = Integer.parseInt(args.getString(2));
						Analytics.trackEvent(category, name, value);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "track_event_success"));

					} else if (ACTION_TRACK_SPEND.equals(action)) {
						String category = args.getString(0);
						String name = args.getString(1);
						int value = Integer.parseInt(args.getString(2));
						Analytics.trackSpend(category, name, value);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "track_spend_success"));

					} else if (ACTION_TRACK_PURCHASE.equals(action)) {
						String purchaseId = args.getString(0);
						// The price may carry decimals, e.g. "1.5"; a missing or non-numeric
						// value throws.
						double price = Double.parseDouble(args.getString(1));
						String currencyCode = args.getString(2);
						Analytics.trackPurchase(purchaseId, price, currencyCode);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "track_purchase_success"));

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					// Every failure, whether a bad number or a missing index, maps to the same
					// status, so the caller cannot tell the causes apart.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}
			}
		});
		return true;
	}
}
