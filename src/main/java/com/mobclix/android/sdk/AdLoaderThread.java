/*
 * Fetches a URL off the caller's thread and reports the outcome to a Handler as a Bundle message:
 * on success "type" is "success" and "response" holds the UTF-8 body, and any exception becomes
 * "type" "failure" with "errorCode" -1. The static get blocks and is also called directly from a
 * background thread, so it must stay off the main thread.
 */
package com.mobclix.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to its URL and hands the body to its handler as a "success" message, or a
 * "failure" message with an error code.
 */
class AdLoaderThread implements Runnable {
	private String url;
	final Handler handler;

	AdLoaderThread(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	final void setUrl(String url) {
		this.url = url;
	}

	/** The body of a GET to url; an HTTP status other than 200 throws. */
	static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1; decoding happens once at the end,
			// so a multi-byte UTF-8 character split across two chunks is still decoded whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			// Runs on both the error path and the success path, releasing the connection once the
			// body has been read.
			connection.disconnect();
		}
	}

	@Override
	public void run() {
		try {
			Bundle data = new Bundle();
			data.putString("response", get(url));
			data.putString("type", "success");
			send(data);
		} catch (Exception e) {
			// Every failure, including a non-200 status or a malformed URL, reaches the handler as
			// error code -1.
			notifyFailure(-1);
		}
	}

	final void notifyFailure(int errorCode) {
		Bundle data = new Bundle();
		data.putString("type", "failure");
		data.putInt("errorCode", errorCode);
		send(data);
	}

	private void send(Bundle data) {
		// obtainMessage ties the message to this handler, so handleMessage runs on the handler's
		// own looper thread rather than this one.
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
