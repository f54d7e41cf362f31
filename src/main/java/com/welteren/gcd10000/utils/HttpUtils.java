/*
 * Sends a form-encoded POST and returns the body as a string, whatever the status. The URL passes
 * through HttpOperate.route before the connection opens, and the connection is closed in every
 * case.
 */
package com.welteren.gcd10000.utils;

import com.welteren.erp.operate.HttpOperate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP form posts, routed like every request (HttpOperate.route).
 */
public class HttpUtils {

	/**
	 * Posts params as an url-encoded form to url and returns the response body.
	 */
	public static String postUrl(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are joined with '&' in the map's iteration order; a null value is sent as an empty
		// value, for example {a=1, b=null} gives "a=1&b=".
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpOperate.route(url)).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For status 400 and above the error body is read instead, so a failed request returns
			// the server's text rather than throwing.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// getErrorStream can be null, in which case the result is "".
			while (in != null && (n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
