/*
 * Encodes the parameters the same way for both methods, sends them with a 15-second connect and
 * read limit, and returns the trimmed UTF-8 body. Every failure, whether network, status or empty
 * body, reaches the caller as IOException.
 */
package com.welriria.androidsdk.util;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Requests to the SDK server. type 1 sends the params as a GET query, type 2 as a POST form.
 */
public class HttpTool {

	/**
	 * Used for both the connect and the read limit.
	 */
	private static final int TIMEOUT_MS = 15000;

	/** Returns the reply body; IOException when the server can't be reached or sends none. */
	public static String getRequestInfo(String url, List<BasicNameValuePair> params,
			int type) throws IOException {
		// For example, [("gameid","7"), ("f_code",null)] becomes "gameid=7&f_code=". A null value
		// keeps its name with an empty value.
		StringBuilder query = new StringBuilder();
		for (BasicNameValuePair pair : params) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Form encoding: a space becomes "+" and "&" becomes "%26", so values can't break the
			// query apart.
			query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		// Any type other than 2, including 1, sends a GET.
		boolean post = type == 2;
		// A GET always appends "?", even when the query is empty.
		HttpURLConnection connection = (HttpURLConnection) new URL(post ? url
				: url + "?" + query).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Any status but 200, such as 201 or 404, becomes an IOException, and its body isn't
			// read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Trimmed, so a body of only whitespace counts as no reply.
			String reply = body.toString("UTF-8").trim();
			if (reply.isEmpty()) {
				throw new IOException("no reply from " + url);
			}
			return reply;
		} finally {
			// Runs on every path, including the thrown ones.
			connection.disconnect();
		}
	}
}
