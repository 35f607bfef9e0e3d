/*
 * Runs the activity's local web server against a loopback HTTP server on port 8000 that plays the
 * resource host. The host answers with the bytes the hosted map holds for a path, or 404, and
 * records every request URI. Tests fetch through the local server on MainActivity.PORT. They check
 * what it answers, what it asks the host for and what it leaves under the cache directory's
 * resources folder. setUp starts the host before the activity, and tearDown stops both.
 */
package custom.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpServer;

import custom.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {

	// The resource host that assets/www/config/env.xml names.
	private final Map<String, byte[]> hosted = new HashMap<>();
	/**
	 * Every URI the host received, in order; the host's handler runs off the test thread, so it
	 * adds under the list's lock.
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer resourceServer;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File resources;

	@Before
	public void setUp() throws Exception {
		// Backlog 0 takes the system default.
		resourceServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		resourceServer.createContext("/", exchange -> {
			synchronized (requests) {
				requests.add(exchange.getRequestURI().toString());
			}
			byte[] body = hosted.get(exchange.getRequestURI().getPath());
			// Length -1 tells HttpServer there is no body, so a 404 ends with no content.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closing the exchange finishes the response so the local server's download completes.
			exchange.close();
		});
		resourceServer.start();
		// A device's MIME table; Robolectric's starts empty.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Where the server is expected to keep downloaded images.
		resources = new File(activity.getCacheDir(), "resources");
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		resourceServer.stop(0);
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Real PNG bytes, so the download is taken as an image; the text body in
		// refusesWhatIsNoCachedImage is refused.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static HttpURLConnection get(String pathAndQuery) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + MainActivity.PORT + pathAndQuery).openConnection();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	/** Descriptors of this process open on the file, once the server has closed what it served. */
	private static long openHandles(File file) throws Exception {
		// toRealPath resolves links so it matches the targets of /proc/self/fd; it throws if the
		// file is missing.
		Path target = file.toPath().toRealPath();
		long open = 0;
		// Polls up to 50 times, 20 ms apart, about one second, because the server may close the
		// file after the client has its bytes; returns the last count, 0 once none remain. Needs
		// /proc, as on Linux.
		for (int i = 0; i < 50; i++) {
			try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
				open = fds.filter(fd -> {
					try {
						// A descriptor that closes during the listing can't be read and is
						// skipped.
						return Files.readSymbolicLink(fd).equals(target);
					} catch (IOException e) {
						return false;
					}
				}).count();
			}
			if (open == 0) {
				break;
			}
			Thread.sleep(20);
		}
		return open;
	}

	@Test
	public void servesDownloadedImageThenCachedCopy() throws Exception {
		byte[] image = png();
		hosted.put("/img/a.png", image);

		// version=3 puts the copy under version/3/img/a.png, as the next assertions check.
		HttpURLConnection first = get("/img/a.png?version=3");
		assertEquals(200, first.getResponseCode());
		assertEquals("image/png", first.getContentType());
		assertArrayEquals(image, readAll(first.getInputStream()));
		assertArrayEquals(image, Files.readAllBytes(new File(resources, "version/3/img/a.png").toPath()));

		HttpURLConnection second = get("/img/a.png?version=3");
		assertEquals(200, second.getResponseCode());
		assertArrayEquals(image, readAll(second.getInputStream()));
		// Only one request reached the host, with its query unchanged; the second answer came from
		// the cache.
		assertEquals(List.of("/img/a.png?version=3"), requests);
		// Both responses have been read, and no descriptor is left open on the cached file.
		assertEquals(0, openHandles(new File(resources, "version/3/img/a.png")));
	}

	@Test
	public void refusesWhatIsNoCachedImage() throws Exception {
		// A path that isn't an image is refused without asking the host.
		assertEquals(404, get("/page.html").getResponseCode());
		assertTrue(requests.isEmpty());

		hosted.put("/fake.png", "not an image".getBytes(StandardCharsets.UTF_8));
		// The host answers 200 with text under a .png name: still 404, and nothing is cached.
		assertEquals(404, get("/fake.png").getResponseCode());
		assertFalse(new File(resources, "fake.png").exists());

		// The host itself answers 404 here.
		assertEquals(404, get("/missing.png").getResponseCode());

		// Sent by hand, so that no client folds the "..".
		try (Socket socket = new Socket("127.0.0.1", MainActivity.PORT)) {
			OutputStream out = socket.getOutputStream();
			// The path climbs above the server's root; the answer must be 404.
			out.write("GET /../../escape.png HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String reply = new String(readAll(socket.getInputStream()), StandardCharsets.US_ASCII);
			assertTrue(reply, reply.startsWith("HTTP/1.1 404"));
		}
	}

	@Test
	public void garbageExpiresOldFilesAndRemoveAllCacheEmptiesTheCache() throws Exception {
		LocalResourceManager manager = activity.localWebServer.localResourceManager;
		// With nothing cached yet, removeAllCache reports false.
		assertFalse(manager.removeAllCache());

		File old = new File(resources, "old/a.png");
		File fresh = new File(resources, "fresh/b.png");
		old.getParentFile().mkdirs();
		fresh.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		assertTrue(fresh.createNewFile());
		// Eight days old: garbage must delete it together with its folder, while the new file
		// stays, so expiry lies under eight days.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);

		manager.garbage();
		assertFalse(old.getParentFile().exists());
		assertTrue(fresh.exists());

		assertTrue(manager.removeAllCache());
		// rm runs in the background.
		for (int i = 0; i < 100 && fresh.getParentFile().exists(); i++) {
			Thread.sleep(50);
		}
		// Up to 100 waits of 50 ms, about five seconds, for the folder to go.
		assertFalse(fresh.getParentFile().exists());
	}
}
