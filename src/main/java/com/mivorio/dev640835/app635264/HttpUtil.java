package com.mivorio.dev640835.app635264;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, reject a content type, and copy the answer
 * into a file.
 */
public class HttpUtil {

	public interface ProgressListener {
		/** Returns true to stop the transfer. */
		boolean onProgress(long downloaded);
		void addTotalBytes(long totalBytes);
	}

	public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/** True when the answer's media type, without parameters, is one of the given types. */
	public static boolean isUnacceptableContentType(final HttpURLConnection connection, final Collection<String> unacceptableMimeTypes) {
		final String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		final String mimeType = contentType.split(";")[0].trim();
		for (String type : unacceptableMimeTypes) {
			if (type.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the answer into a temporary file beside the target and renames it once complete, so a
	 * stopped or failed transfer never leaves a partial file under the target's name.
	 */
	public static void downloadToFile(final HttpURLConnection connection, final File file, final ProgressListener listener) throws IOException {
		final File temp = new File(file.getPath() + ".tmp");
		boolean complete = false;
		final InputStream in = connection.getInputStream();
		try {
			final OutputStream out = new FileOutputStream(temp);
			try {
				final long length = connection.getContentLength();
				if (length > 0 && listener != null) {
					listener.addTotalBytes(length);
				}
				final byte[] buffer = new byte[8192];
				long downloaded = 0;
				boolean stopped = false;
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					downloaded += n;
					stopped = listener != null && listener.onProgress(downloaded);
				}
				complete = !stopped;
			} finally {
				out.close();
			}
		} finally {
			in.close();
			connection.disconnect();
			if (!complete) {
				temp.delete();
			}
		}
		if (complete && !temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file.getPath());
		}
	}
}
