/*
 * Fetches a URL with a GET and returns the whole reply body decoded as UTF-8.
 */
package com.quamevo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * A plain GET; the reply's body as a UTF-8 string.
	 */
	public static String doGetReturnString(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// If either 15-second limit runs out, a SocketTimeoutException, which is an IOException,
		// goes to the caller.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			// For a 4xx or 5xx reply this throws instead of returning the error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs on failure too, so the connection is always released.
			conn.disconnect();
		}
	}
}
