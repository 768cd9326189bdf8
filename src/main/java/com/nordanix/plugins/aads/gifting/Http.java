/*
 * Each Query starts its own thread named gifting-http, POSTs postData as JSON there and hands the
 * callback the response body, or null when the status is not 200 or anything throws.
 */
package com.nordanix.plugins.aads.gifting;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/** POSTs JSON to the gifting server off the UI thread; the answer's body (null when it fails) goes to the callback. */
public class Http {
	/**
	 * done is called on the gifting-http thread, never on the UI thread, so a callback that
	 * touches views has to post back to it itself.
	 */
	public interface CallBack {
		void done(String result);
	}

	public void Query(final String url, final String postData, final CallBack callBack, Context context) {
		new Thread(new Runnable() {
			public void run() {
				callBack.done(post(url, postData));
			}
		}, "gifting-http").start();
	}

	/**
	 * Both timeouts are 30 seconds, one for connecting and one for each read, so a silent server
	 * holds the worker thread for a while before null comes back.
	 */
	private static String post(String url, String postData) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream output = connection.getOutputStream();
			// A null postData is sent as an empty body.
			output.write((postData == null ? "" : postData).getBytes(StandardCharsets.UTF_8));
			output.close();
			// Only 200 counts as success; any other code, even another 2xx such as 201, ends in
			// null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Gifting.log.error("HTTP {} from {}", connection.getResponseCode(), url);
				connection.disconnect();
				return null;
			}
			InputStream input = connection.getInputStream();
			try {
				// The body is decoded as UTF-8 whatever charset the server declares; if reading
				// throws, the finally block still closes and disconnects, and the outer catch
				// turns the failure into null.
				return IOUtils.toString(input, StandardCharsets.UTF_8);
			} finally {
				input.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			Gifting.log.catching(e);
			return null;
		}
	}
}
