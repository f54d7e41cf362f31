/*
 * Network helpers: getAPNType reports the type of the active connection, and getEntity sends a GET
 * or a form POST through a new DefaultHttpClient after passing the URL through
 * com.welteren.erp.operate.HttpOperate.route. On status 200 the caller gets the response entity to
 * read. If execute fails, or the status is anything else, the client's connection manager is shut
 * down before the exception leaves.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpOperate {

	/**
	 * @return the type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none
	 */
	public static int getAPNType(Context context) {
		// getSystemService may return null, so the manager is checked before use; a network that
		// exists but is not connected also gives -1.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * Sends the pairs as a query (method 1, GET) or a form body (method 2, POST) and returns the
	 * response entity; any status other than 200 throws.
	 */
	public static HttpEntity getEntity(String url, List<NameValuePair> nvps, int method) throws Exception {
		// Both branches build on the routed address, so the error message also shows the routed
		// target and not the url passed in.
		String target = com.welteren.erp.operate.HttpOperate.route(url);
		HttpUriRequest request;
		if (method == 2) {
			HttpPost post = new HttpPost(target);
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			request = post;
		} else {
			if (nvps != null && !nvps.isEmpty()) {
				target += (target.indexOf('?') < 0 ? "?" : "&")
						+ org.apache.http.util.EntityUtils.toString(new UrlEncodedFormEntity(nvps, "UTF-8"));
			}
			request = new HttpGet(target);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response;
		try {
			// A failed execute shuts the connection manager down before rethrowing.
			response = client.execute(request);
		} catch (Exception e) {
			client.getConnectionManager().shutdown();
			throw e;
		}
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// The error body is consumed before shutdown so the connection is released; the
			// finally block shuts down even if consuming throws.
			try {
				HttpEntity errorEntity = response.getEntity();
				if (errorEntity != null) {
					errorEntity.consumeContent();
				}
			} finally {
				client.getConnectionManager().shutdown();
			}
			throw new Exception("HTTP " + response.getStatusLine().getStatusCode() + " " + target);
		}
		return response.getEntity();
	}
}
