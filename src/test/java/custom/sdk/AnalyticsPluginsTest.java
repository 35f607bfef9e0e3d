/*
 * Drives the two analytics Cordova plugins that the activity's plugin manager holds by calling
 * execute directly, with a callback that drops each result into a one-slot queue. setUp builds a
 * fresh activity and tearDown destroys it, which stops the local web server before the next test
 * starts one. Answers are checked by status and message. Effects on the SDK are checked by the
 * last line Robolectric logged under that SDK class's tag.
 */
package custom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import custom.MainActivity;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** Calls the plugin that Cordova made from config.xml; its answer comes in the queue. */
	private BlockingQueue<PluginResult> send(String service, String action, JSONArray args) throws Exception {
		// Capacity one: a call should answer once, and a second answer would make add throw
		// IllegalStateException.
		final BlockingQueue<PluginResult> results = new ArrayBlockingQueue<>(1);
		// Because sendPluginResult is overridden, the null web view given to the constructor is
		// never used.
		CallbackContext callback = new CallbackContext("test", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				results.add(pluginResult);
			}
		};
		// In Cordova's convention false means the action is unknown; the answer may arrive later
		// on another thread, hence the queue.
		assertTrue(controller.get().localWebServer.webView.pluginManager.getPlugin(service)
				.execute(action, args, callback));
		return results;
	}

	private PluginResult call(String service, String action, String... args) throws Exception {
		// new JSONArray(String[]) keeps each string as an element, so numbers reach the plugin as
		// strings such as "2"; poll gives null after ten seconds without an answer.
		PluginResult result = send(service, action, new JSONArray(args)).poll(10, TimeUnit.SECONDS);
		assertNotNull(action + " gave no answer", result);
		return result;
	}

	private void assertOk(String message, PluginResult result) {
		// getStatus returns an int, so the expected status is compared by its ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(message, result.getStrMessage());
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// The newest entry is last; with no entry for the tag this throws
		// IndexOutOfBoundsException.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void metapsAnalyticsHandsEachCallToTheSdk() throws Exception {
		assertOk("set_userId_success", call("metapsAnalytics", "setUserId", "user1"));
		assertOk("track_event_success", call("metapsAnalytics", "trackEvent", "shop", "open", "2"));
		assertOk("track_spend_success", call("metapsAnalytics", "trackSpend", "shop", "coins", "30"));
		assertOk("track_purchase_success", call("metapsAnalytics", "trackPurchase", "p1", "1.99", "USD"));
		// The text "1.99" reached the SDK as the double 1.99.
		assertEquals("trackPurchase p1 1.99 USD", lastLog("Analytics"));

		// trackEvent reads three arguments and gets two; the failure comes back as a
		// JSON_EXCEPTION status through the callback, not as a thrown exception.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
				call("metapsAnalytics", "trackEvent", "shop", "open").getStatus());
	}

	@Test
	public void partyTrackAnalyticsHandsEachCallToTheSdk() throws Exception {
		assertOk("track_event_success", call("partyTrackAnalytics", "trackEvent", "12"));
		assertEquals("event 12", lastLog("Track"));
		assertOk("track_purchase_success", call("partyTrackAnalytics", "trackPurchase", "gem", "1.99", "JPY"));
		// Track.payment logs the price as a float and an item count, which is 1 here.
		assertEquals("payment gem 1.99 JPY 1", lastLog("Track"));

		// "twelve" is no integer, so reading it fails and the answer is JSON_EXCEPTION.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
				call("partyTrackAnalytics", "trackEvent", "twelve").getStatus());
	}

	@Test
	public void callsAtTheSameTimeAnswerEachItsOwnCallback() throws Exception {
		// For each plugin, a first call is held inside its argument reading while a second call is
		// answered; afterwards the first must still get its own answer.
		for (String service : new String[] {"metapsAnalytics", "partyTrackAnalytics"}) {
			// reading opens once the first call starts reading its arguments; release lets it go
			// on.
			final CountDownLatch reading = new CountDownLatch(1);
			final CountDownLatch release = new CountDownLatch(1);
			// The first call stops at its arguments until a second call has been answered.
			JSONArray held = new JSONArray(new String[] {"7", "7", "7"}) {
				@Override
				public String getString(int index) throws JSONException {
					reading.countDown();
					try {
						// Bounded so a stuck test ends; after release opens, each later getString
						// passes straight through.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new JSONException(e.toString());
					}
					return super.getString(index);
				}
			};
			BlockingQueue<PluginResult> first = send(service, "trackEvent", held);
			// Ensures the first call has reached its arguments before the second is sent.
			assertTrue(reading.await(10, TimeUnit.SECONDS));
			assertOk("track_event_success", call(service, "trackEvent", "8", "8", "8"));
			release.countDown();
			PluginResult result = first.poll(10, TimeUnit.SECONDS);
			assertNotNull(service + ": the first call gave no answer", result);
			assertOk("track_event_success", result);
		}
	}
}
