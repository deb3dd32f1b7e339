package com.mivorio.dev677982.app691412;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page (7.html) of a live stream's server and reads its figures.
 */
public class HtmlInfoTask extends ItemInfoTask<String> {

	public interface ResultListener {
		void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

		/**
		 * Comes before {@link #onShoutcastInfo} with {@link ShoutcastInfo#empty()}.
		 *
		 * @param url the stream's URL
		 * @param code -1 when the page could not be fetched, -3 when it holds no figures
		 */
		void onFailure(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int code;

	public HtmlInfoTask(ResultListener listener) {
		// Results go to the listener, so onPostExecute is overridden and never reaches the null
		// InfoCallback.
		super(null);
		this.listener = listener;
	}

	/**
	 * The status page of the server that serves the stream.
	 */
	static String getStatusUrl(String streamUrl) {
		final Uri stream = Uri.parse(streamUrl);
		return stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
	}

	@Override
	protected Object doInBackground(String... urls) {
		// Kept so that onPostExecute can report which stream failed.
		url = urls[0];
		try {
			// Status pages answer browsers only.
			final HttpURLConnection connection = NetworkUtils.openConnection(getStatusUrl(url), "text/html",
					java.util.Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15 * 1000, 15 * 1000);
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				// A cancelled task stops reading and parses what it has so far.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					page.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			// Set before parsing, so a null from parse reports -3; a failed fetch overwrites it
			// with -1.
			code = -3;
			return ShoutcastInfo.parse(page.toString(StandardCharsets.UTF_8.name()));
		} catch (IOException e) {
			code = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		if (info != null) {
			listener.onShoutcastInfo((ShoutcastInfo) info);
		} else {
			listener.onFailure(url, code);
			listener.onShoutcastInfo(ShoutcastInfo.empty());
		}
	}
}
