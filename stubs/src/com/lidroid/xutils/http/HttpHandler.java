/*
 * Stand-in for xUtils' HttpHandler (the library is not served): runs one request on a worker
 * thread through java.net.HttpURLConnection and hands its callbacks to the main looper. A form
 * POST answers with the body as a String; a download (target set) writes the body into the file,
 * resuming from the file's length, and answers with the File.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHandler<T> implements Runnable {
	public enum State {
		WAITING, STARTED, LOADING, FAILURE, STOPPED, SUCCESS
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final String url;
	private final RequestParams params;
	private final String target;
	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;

	/**
	 * Unlike xUtils, whose handler wraps an Apache HttpClient, this one takes the url, form fields
	 * and target path itself; a null target makes it a form POST.
	 */
	public HttpHandler(String url, RequestParams params, String target, RequestCallBack<T> callBack) {
		this.url = url;
		this.params = params;
		this.target = target;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	/**
	 * Only marks the state: the connection is not aborted, the worker notices the stop between
	 * reads, and onCancelled follows only for downloads.
	 */
	public synchronized void stop() {
		state = State.STOPPED;
	}

	/** A stop stays a stop. */
	private synchronized void setState(State s) {
		if (state != State.STOPPED) {
			state = s;
		}
	}

	public HttpHandler<T> start() {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(this).start();
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		setState(State.STARTED);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			final T result;
			if (target == null) {
				result = (T) post(conn);
			} else {
				result = (T) download(conn);
				if (result == null) {
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onCancelled();
						}
					});
					return;
				}
			}
			final ResponseInfo<T> info = new ResponseInfo<T>(result, conn.getHeaderFields());
			setState(State.SUCCESS);
			post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(info);
				}
			});
		} catch (final IOException e) {
			setState(State.FAILURE);
			post(new Runnable() {
				@Override
				public void run() {
					callBack.onFailure(new HttpException(e.getMessage(), e), String.valueOf(e.getMessage()));
				}
			});
		}
	}

	private String post(HttpURLConnection conn) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.body.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		for (Map.Entry<String, String> e : params.headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() >= 400) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(conn.getInputStream(), body, 0, -1);
		return body.toString("UTF-8");
	}

	/** Returns the file, or null when stopped on the way. */
	private File download(HttpURLConnection conn) throws IOException {
		File file = new File(target);
		file.getParentFile().mkdirs();
		// Resumes from any bytes already in the file with no way to turn it off, where xUtils
		// resumes only when autoResume is set.
		long have = file.exists() ? file.length() : 0;
		if (have > 0) {
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		}
		int code = conn.getResponseCode();
		if (code == 416 && have > 0) { // nothing left to fetch: the file is already whole
			return file;
		}
		if (code >= 400) {
			throw new IOException("HTTP " + code);
		}
		if (code != HttpURLConnection.HTTP_PARTIAL) {
			have = 0;
		}
		setState(State.LOADING);
		OutputStream out = new FileOutputStream(file, have > 0);
		try {
			return copy(conn.getInputStream(), out, have, have + conn.getContentLength()) ? file : null;
		} finally {
			out.close();
		}
	}

	/** Copies in to out, reporting progress when total >= 0; false when stopped. */
	private boolean copy(InputStream in, OutputStream out, long current, final long total) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				if (state == State.STOPPED) {
					return false;
				}
				out.write(buf, 0, n);
				current += n;
				if (total >= 0) {
					final long now = current;
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, now, false);
						}
					});
				}
			}
			return true;
		} finally {
			in.close();
		}
	}

	private void post(Runnable r) {
		main.post(r);
	}
}
