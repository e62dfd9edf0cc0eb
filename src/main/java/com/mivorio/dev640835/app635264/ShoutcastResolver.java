package com.mivorio.dev640835.app635264;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of the server that carries a stream. Its body holds
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
final class ShoutcastResolver {

	/**
	 * Gets the result on the UI thread. On failure onResolved(null) comes first, then
	 * onError(url, code). Codes: -1 the page is no status page, -2 the server could not be read,
	 * -3 the server answered with an HTTP error.
	 */
	interface ResolveListener {

		void onResolved(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private ShoutcastResolver() {
	}

	/**
	 * Returns the ShoutcastInfo of the stream at url, or the Integer error code.
	 */
	static Object resolve(String url) {
		try {
			// Example: "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// A SHOUTcast server sends the stream itself instead of the page to anything but a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return Integer.valueOf(-3);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536;) {
					page.write(buffer, 0, n);
				}
				return parse(page.toString("ISO-8859-1"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return Integer.valueOf(-2);
		}
	}

	private static Object parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return Integer.valueOf(-1);
		}
		try {
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return Integer.valueOf(-1);
		}
	}
}
