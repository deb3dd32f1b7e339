package com.mivorio.dev677982.app691412;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * Told of a download's size and progress; onProgress returns true to stop it.
	 */
	public interface DownloadCallback {
		/** How many bytes pass between two calls of onProgress. */
		int getBufferSize();

		void setTotalBytes(long total);

		boolean onProgress(long bytesLoaded);
	}

	/**
	 * A connection whose response has arrived.
	 *
	 * @throws FileNotFoundException when the server answers with an error status
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request and waits, so the returned connection already has its
		// status and headers.
		final int status = connection.getResponseCode();
		if (status >= 400) {
			// Disconnected before throwing, so a refused request leaves no open connection.
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + status + " for " + url);
		}
		return connection;
	}

	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> deniedContentTypes) {
		final String contentType = connection.getContentType();
		if (contentType != null) {
			for (String denied : deniedContentTypes) {
				// Only the start is compared, so "audio/mpeg; charset=x" matches a denied
				// "audio/mpeg". Denied types must be given in lower case.
				if (contentType.toLowerCase(java.util.Locale.US).startsWith(denied)) {
					// A match also closes the connection, and the caller must not read from it
					// afterwards.
					connection.disconnect();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the response body into the file; a download that fails or is stopped leaves no file.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		// -1 when the server sends no Content-Length or the length exceeds Integer.MAX_VALUE.
		callback.setTotalBytes(connection.getContentLength());
		final int step = callback.getBufferSize();
		long loaded = 0;
		long reported = 0;
		boolean stopped = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			// stopped is tested before each read, so nothing more is read once the callback asks
			// to stop.
			for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				loaded += n;
				// At most one report per step of bytes. With a step of 65536 and full 8192-byte
				// reads, that is every eighth read.
				if (loaded - reported >= step) {
					reported = loaded;
					stopped = callback.onProgress(loaded);
				}
			}
			if (!stopped) {
				// A last report with the final count, so the total is seen even when it is not a
				// multiple of the step.
				stopped = callback.onProgress(loaded);
			}
		} catch (IOException e) {
			// A partial file is removed before the error is rethrown.
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
		if (stopped) {
			// A stop asked for by the callback also leaves no file.
			file.delete();
		}
	}
}
