/*
 * Maps an HTTP request to a file under the app cache's resources directory and returns it,
 * downloading it from webHost first when it is absent. The cache path is the request URI, prefixed
 * by a version parameter when there is one. isInside rejects any path that resolves outside that
 * directory. The constructor reads webHost from an XML asset before any request is served. Each
 * cache hit refreshes the file's modification time, and garbage uses that time to delete files
 * idle for seven days.
 */
package custom.server;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;
import android.webkit.CookieManager;

import custom.server.NanoHTTPD.IHTTPSession;
import custom.server.NanoHTTPD.Response;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.filetransfer.FileProgressResult;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves files from a cache under the app's cache directory and downloads a missing file from
 * webHost on first request.
 */
public class LocalResourceManager {
	private static final String LOGTAG = "LocalResourceManager";
	public CordovaWebView webView;
	public CordovaInterface cordova;
	/**
	 * Set only after a full parse succeeds, so a failed parse leaves the default envName and
	 * webHost in place.
	 */
	private Boolean configLoaded = false;
	private String configPath = "www/config/env.xml";
	/**
	 * Name of the element whose children hold the target settings. An env_name text node in the
	 * config replaces it before later elements are compared.
	 */
	private String envName = "release_env_info";
	/**
	 * Kept unless the config has a non-blank axi_resource_url inside the target environment
	 * element.
	 */
	private String webHost = "http://cache.android.resources.example/";
	/**
	 * Copy buffer for downloads: 16 * 1024 = 16384 bytes per read.
	 */
	private static final int MAX_BUFFER_SIZE = 16 * 1024;

	public LocalResourceManager(CordovaWebView cw, CordovaInterface ci) {
		webView = cw;
		cordova = ci;
		loadConfig(false);
	}

	private void loadConfig(Boolean force) {

		// Parsing runs only when force is false and nothing has loaded yet; with force true the
		// body is skipped.
		if( !force && !configLoaded ){

			XmlPullParser parser = Xml.newPullParser();
			AssetManager am = cordova.getActivity().getAssets();
			try (InputStream is = am.open( this.configPath );
					InputStreamReader isr = new InputStreamReader(is)) {
				parser.setInput(isr);
				int type = parser.getEventType();
				String tag = "", attr = "";
				Boolean targetEnv = false;
				// Events arrive in document order. Inside the envName element every nested start
				// tag name goes into attr, so the next text node is matched against the innermost
				// open tag.
				while (type != XmlPullParser.END_DOCUMENT) {
					switch (type) {
						case XmlPullParser.START_TAG:
							tag = parser.getName();
							if( tag.equals(this.envName) ){
								targetEnv = true;
							}else if( targetEnv ){
								attr = parser.getName();
							}
							break;
						case XmlPullParser.TEXT:
							String value = parser.getText();
							// Whitespace-only text between tags is skipped, so indentation never
							// overwrites a value.
							if(value.trim().length() != 0){
								if( tag.equals("env_name") ){
									this.envName = value;
								}else if( targetEnv && attr.equals("axi_resource_url") ){
									this.webHost = value;
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Closing the target element stops capture, so an axi_resource_url
							// outside it is ignored.
							if( parser.getName().equals(this.envName) ){
								targetEnv = false;
							}
							break;
					}
					type = parser.next();
				}
				this.configLoaded = true;

			} catch (IOException e) {
				Log.e( LOGTAG , e.getMessage() );
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				Log.e( LOGTAG , e.getMessage() );
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty map means failure: the path escapes the cache directory, the download failed or was
	 * refused, or an IOException occurred.
	 */
	public Map<Response.IStatus, InputStream> getResource(IHTTPSession session) {

		// Only one entry, keyed OK, is ever put, and callers take the stream from it.
		Map<Response.IStatus, InputStream> result = new HashMap<>();
		File file = getCacheFile(session);
		if (file == null) {
			Log.w(LOGTAG, "Resource path is outside of the resource directory: " + session.getUri());
			return result;
		}

		try {
			InputStream is;
			if (!file.exists()) {
				// The remote URL repeats the path and raw query, for example webHost +
				// "/img/a.png" + "?version=3".
				String source = webHost + session.getUri() + "?" + session.getQueryParameterString();
				is = getWebResource(source, file.getAbsolutePath());
				if (is != null) {
					result.put(Response.Status.OK, is);
				}
			} else {
				// Touching the file marks it as recently used, so garbage keeps it for another
				// seven days.
				file.setLastModified(System.currentTimeMillis());
				is = new FileInputStream(file);
				result.put(Response.Status.OK, is);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null when the built path resolves outside cache/resources, for example a URI
	 * containing "/../"; getResource, getInputStream and fileDelete all check for that null.
	 */
	public File getCacheFile(IHTTPSession session) {
		String path = buildFilePath(session);
		File base = new File(cordova.getActivity().getCacheDir(), "resources");
		// E.g. uri "/img/a.png" with parameter version=3 resolves to
		// cache/resources/version/3/img/a.png.
		File file = new File(cordova.getActivity().getCacheDir(), "resources/" + path);
		if (!isInside(base, file)) {
			return null;
		}
		return file;
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. The trailing separator stops
	 * the base itself, or a sibling such as resources2, from counting as inside. Any IOException
	 * counts as outside.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adds /key/value for the version parameter from getVersion, or nothing when there is none, so
	 * each version of one URI gets its own directory.
	 */
	private String buildFilePath(IHTTPSession session) {
		String path = "";
		Map<String, String> versions = getVersion(session);
		for (Map.Entry<String, String> entry : versions.entrySet()) {
			path += "/" + entry.getKey() + "/" + entry.getValue();
		}
		path += session.getUri();
		return path;
	}

	/**
	 * Keeps only the first parameter whose name ends in version or verion, ignoring case, such as
	 * appVersion or VERSION. If several names match, the one kept depends on the map's iteration
	 * order.
	 */
	private final Map<String, String> getVersion(IHTTPSession session) {
		Map<String, String> version = new HashMap<String, String>();
		Pattern p = Pattern.compile("(?i)vers?ion$");

		Map<String, String> params = session.getParms();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (p.matcher(entry.getKey()).find()) {
				version.put(entry.getKey(), entry.getValue());
				break;
			}
		}
		return version;
	}

	/**
	 * Saves source to target and returns a stream over the saved file. Returns null when the URI
	 * type is unknown, the source is not whitelisted, or no file exists afterwards.
	 */
	private InputStream getWebResource( String source , String target ) throws FileNotFoundException {

		Uri targetUri, sourceUri;
		InputStream result;

		CordovaResourceApi resourceApi = webView.getResourceApi();
		sourceUri = resourceApi.remapUri(Uri.parse(source));
		targetUri = resourceApi.remapUri(Uri.fromFile(new File(target)));

		int uriType = CordovaResourceApi.getUriType(sourceUri);

		if (uriType == CordovaResourceApi.URI_TYPE_UNKNOWN) {
			Log.e(LOGTAG, "Unsupported URI: " + targetUri );
			result = null;
		}else if (!Config.isUrlWhiteListed(source)) {
			Log.w(LOGTAG, "Source URL is not in white list: '" + source + "'");
			result = null;
		}else{

			boolean noModify = false;
			File targetFile = null;
			InputStream is = null;

			try {
				targetFile = resourceApi.mapUriToFile(targetUri);
				FileProgressResult progress = new FileProgressResult();

				HttpURLConnection connection = resourceApi.createHttpConnection(sourceUri);
				connection.setRequestMethod("GET");
				String cookie = CookieManager.getInstance().getCookie(sourceUri.toString());

				if (cookie != null) {
					connection.setRequestProperty("cookie", cookie);
				}
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.connect();

				// A 304 reply writes nothing, so any existing target file is left as it is.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
					noModify = true;
					connection.disconnect();
				} else {
					// The progress total is set only for plain or gzip bodies whose length is
					// known.
					if ((connection.getContentEncoding() == null) || (connection.getContentEncoding().equalsIgnoreCase("gzip"))) {
						if (connection.getContentLength() != -1) {
							progress.setLengthComputable(true);
							progress.setTotal(connection.getContentLength());
						}
					}
					is = getInputStream(connection);
				}

				if (!noModify) {
					byte[] buffer = new byte[MAX_BUFFER_SIZE];
					OutputStream os = null;

					try {
						os = resourceApi.openOutputStream(targetUri);
						int bytesRead = 0;
						// read returns -1 at end of stream, which ends the loop, and each pass
						// writes only the bytes actually read.
						while ((bytesRead = is.read(buffer)) > 0) {
							os.write(buffer, 0, bytesRead);
						}
					} finally {
						is.close();
						os.close();
					}
				}

			} catch (FileNotFoundException e) {
				Log.e(LOGTAG, e.getMessage(), e);
				// A failed download deletes the partial file, so a later request retries instead
				// of serving truncated data.
				if (!noModify && targetFile != null) {
					targetFile.delete();
				}
			} catch (IOException e) {
				Log.e(LOGTAG, e.getMessage(), e);
				if (!noModify && targetFile != null) {
					targetFile.delete();
				}
			} catch (Throwable e) {
				Log.e(LOGTAG, e.getMessage(), e);
				if (!noModify && targetFile != null) {
					targetFile.delete();
				}
			}
			// After a failure the file is gone, so this yields null and getResource returns an
			// empty map.
			result = targetFile.exists() ? new FileInputStream(targetFile) : null;
		}
		return result;
	}

	/**
	 * Unwraps gzip bodies, since gzip was requested in the Accept-Encoding header; any other
	 * encoding is returned as it is.
	 */
	private InputStream getInputStream(URLConnection conn) throws IOException {
		String encoding = conn.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			return new GZIPInputStream(conn.getInputStream());
		}
		return conn.getInputStream();
	}

	/**
	 * Opens the cached file without downloading it. Throws FileNotFoundException when the path is
	 * outside the cache or the file is missing.
	 */
	public InputStream getInputStream( IHTTPSession session ) throws FileNotFoundException {
		File f = getCacheFile(session);
		if (f == null) {
			throw new FileNotFoundException(session.getUri());
		}
		return new FileInputStream(f);
	}

	public void garbage() {
		// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days and still fits in an int.
		long baseTime = System.currentTimeMillis() - ( 7 * 24 * 60 * 60 * 1000);
		File dir = new File(cordova.getActivity().getCacheDir(), "resources");
		if (dir.exists()) {
			File[] childs = dir.listFiles();
			if (childs != null) {
				for (File f : childs) {
					fileDelete(f, baseTime);
				}
			}
		}
	}

	/**
	 * Deletes files modified at or before baseTime and recurses into directories. It then removes
	 * a directory that has been left empty.
	 */
	private void fileDelete(File file, long baseTime) {
		if (file.exists()) {
			if (file.isFile() && file.lastModified() <= baseTime) {
				file.delete();
			} else if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					fileDelete(child, baseTime);
				}
				File[] childs = file.listFiles();
				if (childs != null && childs.length < 1) {
					file.delete();
				}
			}
		}
	}

	/**
	 * The cutoff is the current time, so the cached file for this request is removed whatever its
	 * age.
	 */
	public void fileDelete(IHTTPSession session) {
		File file = getCacheFile(session);
		if (file == null) {
			return;
		}
		long baseTime = System.currentTimeMillis();
		fileDelete(file, baseTime);
	}

	/**
	 * Runs rm -Rf on each child of the resources directory. Returns true once the commands are
	 * launched, without waiting for them or checking their exit status. Returns false when the
	 * directory is missing or cannot be listed.
	 */
	public  Boolean removeAllCache() {

		File dir = new File(cordova.getActivity().getCacheDir(), "resources");
		Boolean result = false;

		if (!dir.exists()) {
			result = false;
		} else {
			File[] childs = dir.listFiles();
			if (childs == null) {
				result = false;
			} else {
				Runtime localRuntime = Runtime.getRuntime();
				String cmdPre = "rm -Rf ";
				for (File f : childs) {
					try {
						localRuntime.exec(cmdPre + f.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
						Log.w(LOGTAG, "Fail delete directory: " + f.getAbsolutePath());
					}
				}
				result = true;
			}
		}
		return result;
	}

	private Boolean removeOldVersions( IHTTPSession session ) {

		String id = "", version = "";
		Map<String, String> versions = getVersion(session);
		Boolean result;

		if (versions.isEmpty()) {
			result = false;
		} else {
			for (Map.Entry<String, String> entry : versions.entrySet()) {
				id = entry.getKey();
				version = entry.getValue();
				break;
			}
			File dir = new File(cordova.getActivity().getCacheDir(), "resources/" + id);
			if (!dir.exists() || !isInside(new File(cordova.getActivity().getCacheDir(), "resources"), dir)) {
				result = false;
			} else {
				File[] childs = dir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.isDirectory();
					}
				});
				if (childs == null) {
					result = false;
				} else {
					Runtime localRuntime = Runtime.getRuntime();
					String cmdPre = "rm -Rf ";
					for (File f : childs) {
						if (!f.getName().equals(version)) {
							try {
								localRuntime.exec(cmdPre + f.getAbsolutePath());
							} catch (IOException e) {
								e.printStackTrace();
								Log.w(LOGTAG, "Fail delete directory: " + f.getAbsolutePath());
							}
						}
					}
					result = true;
				}
			}
		}
		return result;
	}
}
