package custom;

import android.os.Bundle;
import android.util.Log;

import custom.server.LocalWebServer;

import java.io.IOException;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	public static final int PORT = 8080;
	public LocalWebServer localWebServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		// Images of the web view are served from the local cache on this address.
		localWebServer = new LocalWebServer("127.0.0.1", PORT, appView, this);
		try {
			localWebServer.start();
		} catch (IOException e) {
			Log.e(TAG, "fail start local web server", e);
		}
		// Set by <content src="index.html" /> in config.xml
		loadUrl(launchUrl);
	}

	@Override
	public void onDestroy() {
		localWebServer.stop();
		super.onDestroy();
	}
}
