/*
 * Runs as a background task that builds the status-page address from a stream URI, fetches it and
 * parses its one CSV line into a ShoutcastInfo. Every failure path returns null and records its
 * cause in errorCode. onPostExecute then turns that null into onError followed by onMetadata with
 * an empty info, so the listener always gets exactly one onMetadata.
 */
package com.mivorio.dev353832.app746232;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html on the stream's host and
 * port. Its body is one line:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * The listener gets the figures through onMetadata. On a failure it first gets onError with the
 * stream uri and a code (ERROR_*), then onMetadata with ShoutcastInfo.empty(), so the screen
 * still shows the item. Both run on the main thread.
 */
public class HtmlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	/** The server answered with something other than a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The page could not be fetched: no connection, a timeout or a cut transfer. */
	public static final int ERROR_NO_CONNECTION = -2;
	/** The server answered with an HTTP error: it has no status page. */
	public static final int ERROR_HTTP_STATUS = -3;

	/**
	 * Used for both the connect and the read, so a silent server ends the task after at most about
	 * 15 s per phase.
	 */
	private static final int TIMEOUT_MS = 15000;

	public interface DownloadListener {
		void onMetadata(ShoutcastInfo info);

		/** uri is the stream whose server gave no status page; errorCode is one of ERROR_*. */
		void onError(String uri, int errorCode);
	}

	private final DownloadListener listener;
	/**
	 * uri and errorCode are written in doInBackground and read in onPostExecute. AsyncTask makes
	 * those writes visible on the main thread.
	 */
	private String uri;
	private int errorCode;

	public HtmlInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		// Only the first argument is used.
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(uri);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast server sends the status page only to a browser; other clients get audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any non-200 status, including redirects, counts as having no status page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP_STATUS;
				return null;
			}
			// A 200 answer whose body does not parse still returns null, with
			// ERROR_NOT_STATUS_PAGE.
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			if (info == null) {
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return info;
		} catch (IOException e) {
			errorCode = ERROR_NO_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(uri, errorCode);
			// Replaced after onError, so the listener's onMetadata never gets null.
			info = ShoutcastInfo.empty();
		}
		listener.onMetadata(info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The whole body is buffered and decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The figures from the page's body, or null when the page is not in that form. */
	private static ShoutcastInfo parse(String page) {
		// The lower-cased copy is used only to find the tags in any case; the values are cut from
		// the original text, so the song title keeps its case.
		String lowerCase = page.toLowerCase(Locale.US);
		int start = lowerCase.indexOf("<body>");
		int end = lowerCase.indexOf("</body>");
		// A missing tag, or "</body>" before "<body>", is not a status page.
		if (start < 0 || end < start) {
			return null;
		}
		// The song title is last and may itself hold commas.
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		// Fewer than six commas means a short or foreign page.
		if (values.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = values[6].trim();
		return info;
	}
}
