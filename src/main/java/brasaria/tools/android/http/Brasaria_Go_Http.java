/*
 * Makes one blocking HTTP request with HttpURLConnection and returns the whole body as text. It
 * must be called off the UI thread, which is why the entry, statistics and sign-in code start
 * their own threads for it.
 */
package brasaria.tools.android.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Go_Http {
	private static final int DEFAULT_TIMEOUT = 15000;

	public Brasaria_Go_Http(Context context) {
	}

	/**
	 * Requests url with params (a query string: appended to the url for GET, the body for POST).
	 * isUtf8 picks the charset of the body sent and read (else ISO-8859-1); headers may be null;
	 * timeout is in milliseconds, 0 for the default. Returns the body, or null on any failure.
	 */
	public String Get_HttpString(String url, String params, boolean isPost, boolean isUtf8, Map<String, String> headers, int timeout) {
		String charset = isUtf8 ? "UTF-8" : "ISO-8859-1";
		HttpURLConnection conn = null;
		try {
			// For a GET, url a with params x=1 gives a?x=1; empty params leave the url unchanged.
			if (!isPost && params != null && !params.isEmpty()) {
				url = (url.indexOf('?') < 0 ? url + "?" : url) + params;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Both connecting and reading wait 15 seconds unless timeout is positive.
			conn.setConnectTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
			conn.setReadTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (isPost) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// The content type declares the same charset the body bytes are written in.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream out = conn.getOutputStream();
				out.write((params == null ? "" : params).getBytes(charset));
				out.close();
			}
			// Any status but 200, including other 2xx codes, counts as failure and yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logs.e("msg", "Brasaria_Go_Http, Get_HttpString " + url + " answered " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			String body = new String(in.readAllBytes(), charset);
			in.close();
			return body;
		} catch (IOException e) {
			Logs.e("msg", "Brasaria_Go_Http, Get_HttpString is error, e == " + e);
			return null;
		} finally {
			// Disconnecting runs on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
