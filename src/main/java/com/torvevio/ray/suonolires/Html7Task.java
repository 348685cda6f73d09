/*
 * Runs in the background through TrackInfoTask. It derives the 7.html address from the stream uri,
 * downloads the page, pulls the body out with a regex and parses its seven comma-separated fields
 * into a StreamInfo. Every failure path reports a code through onError and returns null, so the
 * listener always gets exactly one result.
 */
package com.torvevio.ray.suonolires;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status of a live stream from its server's 7.html page, whose body is one
 * line "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * for example "<body>3,1,10,100,2,128,Artist - Song</body>". The song title may hold commas.
 *
 * When the page cannot be used the listener gets null, and a listener that is also a Callback is
 * told why first: -1 the body is not a status line, -2 the page could not be fetched (html ""),
 * -3 a number field is not a number.
 */
class Html7Task extends TrackInfoTask<String> {

	interface Callback extends TrackInfoTask.Listener {
		void onError(String html, int error);
	}

	/**
	 * DOTALL lets the body span line breaks; the greedy group runs to the last closing body tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Within these times the server must answer, so a dead server cannot hold up the tasks queued after this one.
	private static final int TIMEOUT_MILLIS = 15000;

	Html7Task(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... params) {
		String html;
		try {
			html = fetch(params[0]);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			onError("", -2);
			return null;
		}

		Matcher matcher = BODY.matcher(html);
		// The limit of 7 keeps every later comma inside the last field: "3,1,10,100,2,128,A, B"
		// gives the title "A, B".
		String[] fields = matcher.find() ? matcher.group(1).split(",", 7) : null;
		// A page with no body tag, or with fewer than seven fields, counts as error -1.
		if (fields == null || fields.length < 7) {
			onError(html, -1);
			return null;
		}

		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException ex) {
			onError(html, -3);
			return null;
		}
		info.title = fields[6].trim();
		return info;
	}

	/**
	 * Fetches scheme://host[:port]/7.html of the stream's server. SHOUTcast v1 serves this page
	 * only to browsers, so the request names itself as one.
	 */
	private static String fetch(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		// The path and query of the stream uri are dropped. getPort gives -1 when no port is
		// written, and the URL then uses the protocol's default port.
		URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The bytes are decoded only after the whole body is read, so a multibyte character
			// split across two reads stays intact.
			return out.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Listeners that are not a Callback get only the null result.
	 */
	private void onError(String html, int error) {
		if (listener instanceof Callback) {
			((Callback) listener).onError(html, error);
		}
	}

}
