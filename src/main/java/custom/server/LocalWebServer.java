/*
 * Serves only png, jpg, jpeg and gif requests over HTTP, fetching each file through
 * LocalResourceManager, which caches it and downloads it when missing. A request with any other
 * extension, a missing resource or image content that does not match gets a plain-text 404. Each
 * file's header is decoded first to confirm it really is an image. A file that fails that check is
 * deleted from the cache, so the next request downloads it again.
 */
package custom.server;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class LocalWebServer extends NanoHTTPD {

	public CordovaWebView webView;
	public CordovaInterface cordova;
	public LocalResourceManager localResourceManager;

	public LocalWebServer(int port, CordovaWebView cw, CordovaInterface ci) {
		super( port );
		this.webView = cw;
		this.cordova = ci;
		this.localResourceManager = new LocalResourceManager( this.webView , this.cordova );
	}

	public LocalWebServer(String hostname, int port, CordovaWebView cw, CordovaInterface ci) {
		super(hostname, port);
		this.webView = cw;
		this.cordova = ci;
		this.localResourceManager = new LocalResourceManager( this.webView, this.cordova );
	}

	/**
	 * Returns the bound socket's address once the server has started, and an empty string before
	 * that.
	 */
	public String getIpAddress() {

		String hostIp = "";

		if (wasStarted()) {

			hostIp = myServerSocket.getInetAddress().getHostAddress();

		}
		return hostIp;
	}

	@Override
	public Response serve( IHTTPSession session ) {

		String uri = session.getUri();

		Response response;

		String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
		// The extension check ignores case, so a.PNG passes, while a.svg gets a 404 before any
		// cache lookup or download.
		Pattern p = Pattern.compile("^(?i)(png|jpg|jpeg|gif)$");

		if (!p.matcher(ext).find()) {

			Log.e(this.getClass().getSimpleName(), "invalid file extension : " + ext);
			response = new Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");

		} else {

			String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			InputStream is = null;
			Response.IStatus status = null;

			Map<Response.IStatus, InputStream> getResult = this.localResourceManager.getResource(session);
			if (getResult.isEmpty()) {

				Log.e(this.getClass().getSimpleName(), "fail get resource");
				response = new Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");

			} else {

				// The map holds a single entry, so its first entry gives both the status and the
				// stream.
				for (Map.Entry<Response.IStatus, InputStream> entry : getResult.entrySet()) {
					status = entry.getKey();
					is = entry.getValue();
					break;
				}

				// Read only the image header to check the real content type
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// Decoding the bounds consumes the stream, which is why it is closed and the file is
				// reopened before it is served.
				BitmapFactory.decodeStream(is, null, opt);
				try {
					is.close();
				} catch (IOException e) {
					Log.w(this.getClass().getSimpleName(), "fail close input stream");
				}
				// outMimeType looks like image/png, so the pattern matches the part after the
				// slash. A null type means the bytes did not decode as an image.
				p = Pattern.compile("(?i)/(png|jpg|jpeg|gif)$");

				if (opt.outMimeType == null || !p.matcher(opt.outMimeType).find()) {

					Log.e(this.getClass().getSimpleName(), "invalid mime type : " + opt.outMimeType);
					this.localResourceManager.fileDelete(session);
					response = new Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");

				} else {

					try {
						is = this.localResourceManager.getInputStream(session);
					} catch (FileNotFoundException e) {
						Log.e(this.getClass().getSimpleName(), "fail reget input stream");
						return new Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
					}
					// The response uses the status from getResource and the MIME type from the
					// extension, not the type decoded from the header.
					response = new Response(status, MIME, is);
				}
			}
		}
		return response;
	}
}
