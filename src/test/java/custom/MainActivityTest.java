/*
 * Builds the activity through Robolectric and checks that onCreate leaves a running local web
 * server bound to the loopback address. It also checks that Cordova's plugin manager holds both
 * analytics plugins under their service names.
 */
package custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import custom.sdk.metapsAnalytics;
import custom.sdk.partyTrackAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsServerAndPluginsFromConfig() {
		// setup() drives create, start, post-create, resume and visible, so onCreate has already
		// started the server before the assertions run.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		try {
			assertEquals("127.0.0.1", activity.localWebServer.getIpAddress());
			assertTrue(activity.localWebServer.isAlive());
			assertTrue(activity.localWebServer.webView.pluginManager.getPlugin("metapsAnalytics") instanceof metapsAnalytics);
			assertTrue(activity.localWebServer.webView.pluginManager.getPlugin("partyTrackAnalytics") instanceof partyTrackAnalytics);
		} finally {
			// Runs onDestroy, which stops the local web server, even when an assertion fails; the
			// other tests start a server on the same fixed port.
			controller.pause().stop().destroy();
		}
	}
}
