/*
 * Sends the HTTP requests that DownloadTasks describe, on a fixed pool of daemon threads, and
 * reports each one to its DownloadListener through the main looper. start wraps a task in a Job,
 * records it in mJobs and hands it to the executor. Job.run repeats execute until one attempt
 * returns or the tries run out, then leaves mJobs and posts the outcome. execute picks the method,
 * builds the body or query string, keeps the open connection in Job.connection so cancel(String)
 * can break it off, exchanges cookies with a tab-separated store file under COOKIE_LOCK, and reads
 * the answer into memory or to a file. A job's cancelled flag is checked in run, in the retry
 * loop, while writing to a file and in every posted callback.
 */
package com.mobi.controler.tools.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs DownloadTasks: real HTTP with HttpURLConnection on a small pool of background threads. Each
 * body is read whole on the background thread, and every listener callback is posted to the main
 * looper, so listeners may parse and touch views directly.
 *
 * Results (onDownloadOver): -3 a body came back (HTTP status below 500), -4 the server failed
 * (status 500 or more), -5 no answer (no connection or an IO error after task.retryTime retries).
 *
 * Cookies: a cookie store is a file in the app's files folder named by task.cookiePath, else by
 * setCookiePath. cookieStatus 1 sends the stored cookies of the host and stores the cookies the
 * response sets (by name, a newer value replaces an older one, an empty value removes it);
 * cookieStatus 2 only sends them; 0 uses no cookies.
 */
public class DownloadCenter {

	/**
	 * Used both as the log tag and as the prefix of the pool's thread names.
	 */
	private static final String TAG = "DownloadCenter";
	/**
	 * FLAG_NETWORK_ERROR is also the starting value in Job.run, so a job whose every attempt
	 * throws reports it.
	 */
	private static final int FLAG_BODY = -3;
	private static final int FLAG_SERVER_ERROR = -4;
	private static final int FLAG_NETWORK_ERROR = -5;
	/**
	 * At most four requests run at once; further jobs wait in the executor's unbounded queue.
	 */
	private static final int THREADS = 4;
	/**
	 * In milliseconds. A timeout throws an IOException, which counts as a failed attempt and may
	 * be retried.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Used for form and queryString bodies when RequestParams names no content type.
	 */
	private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
	/** Guards every cookie file (they are shared by all tasks). */
	private static final Object COOKIE_LOCK = new Object();

	/**
	 * Created lazily by the synchronized getInstance and kept for the life of the process.
	 */
	private static DownloadCenter mInstance;

	private final Context mContext;
	/**
	 * Bound to the main looper; every listener callback is posted through it.
	 */
	private final Handler mMainHandler;
	private final ExecutorService mExecutor;
	/** Tasks started and not yet over, queued or running. */
	private final List<Job> mJobs = new ArrayList<Job>();
	/**
	 * Read by start when a Job is built, so a new name affects only tasks started afterwards.
	 */
	private volatile String mCookiePath;

	private DownloadCenter(Context context) {
		Context app = context.getApplicationContext();
		// Holds the application context when there is one, so the long-lived singleton keeps no
		// Activity; falls back to the given context.
		mContext = app != null ? app : context;
		mMainHandler = new Handler(Looper.getMainLooper());
		mExecutor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			// Numbers the threads, giving names such as DownloadCenter-1 and DownloadCenter-2.
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG + "-" + count.incrementAndGet());
				// Daemon threads do not keep the process's VM from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Only the context of the first call is used; later contexts are ignored.
	 */
	public static synchronized DownloadCenter getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadCenter(context);
		}
		return mInstance;
	}

	/** Names the cookie store used by tasks whose cookiePath is null. */
	public void setCookiePath(String name) {
		// start resolves the cookie file, so tasks already started keep the store they had.
		mCookiePath = name;
	}

	/** Queues the task; the listener hears of it on the main thread. */
	public void start(DownloadTask task, DownloadListener listener) {
		// The cookie file is resolved on the caller's thread, and the job enters mJobs before
		// execute so either cancel can find it even before a thread picks it up.
		Job job = new Job(task, listener, cookieFile(task));
		synchronized (mJobs) {
			mJobs.add(job);
		}
		mExecutor.execute(job);
	}

	/** Drops every task still waiting in the queue; running tasks finish and report. */
	public void cancel() {
		// Marking and removal happen under the same lock that run uses to check cancelled and set
		// started, so a job is either dropped before it starts or runs through and reports.
		synchronized (mJobs) {
			Iterator<Job> it = mJobs.iterator();
			while (it.hasNext()) {
				Job job = it.next();
				if (!job.started) {
					job.cancelled = true;
					// The job stays in the executor's queue; when its turn comes, run sees
					// cancelled and returns at once.
					it.remove();
				}
			}
		}
	}

	/**
	 * Cancels the unfinished tasks whose mId equals id, queued or running: a running request is
	 * broken off, and none of them calls its listener any more.
	 */
	public void cancel(String id) {
		// Connections are collected under the lock and disconnected after it is released, which
		// keeps network calls out of the mJobs lock.
		List<HttpURLConnection> open = new ArrayList<HttpURLConnection>();
		synchronized (mJobs) {
			Iterator<Job> it = mJobs.iterator();
			while (it.hasNext()) {
				Job job = it.next();
				// TextUtils.equals treats two nulls as equal, so cancel(null) cancels every
				// unfinished task whose mId is null.
				if (TextUtils.equals(job.task.mId, id)) {
					job.cancelled = true;
					if (job.connection != null) {
						open.add(job.connection);
					}
					it.remove();
				}
			}
		}
		for (HttpURLConnection conn : open) {
			// Disconnecting makes a blocked read or write in execute throw; the retry loop then
			// stops because cancelled is set, and postOver skips the listener.
			conn.disconnect();
		}
	}

	private File cookieFile(DownloadTask task) {
		// Any cookieStatus other than 1 or 2 behaves like 0.
		if (task.cookieStatus != 1 && task.cookieStatus != 2) {
			return null;
		}
		// The task's name wins even when it is empty: a cookiePath of "" gives no cookies and does
		// not fall back to mCookiePath.
		String name = task.cookiePath != null ? task.cookiePath : mCookiePath;
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		return new File(mContext.getFilesDir(), name);
	}

	/** One started task with its state. */
	private class Job implements Runnable {
		final DownloadTask task;
		final DownloadListener listener;
		final File cookieFile;
		/**
		 * Set by run under the mJobs lock; cancel() only drops jobs where it is still false.
		 */
		volatile boolean started;
		/**
		 * Written by the cancel methods on the caller's thread and read by the worker and the main
		 * thread, hence volatile.
		 */
		volatile boolean cancelled;
		/**
		 * The connection of the attempt in progress, null between attempts.
		 */
		volatile HttpURLConnection connection;

		Job(DownloadTask task, DownloadListener listener, File cookieFile) {
			this.task = task;
			this.listener = listener;
			this.cookieFile = cookieFile;
		}

		@Override
		public void run() {
			synchronized (mJobs) {
				if (cancelled) {
					return;
				}
				started = true;
			}
			postStart(this);
			// Stays the result when every attempt throws, or when the job is cancelled before the
			// first attempt (the listener is then skipped anyway).
			int flag = FLAG_NETWORK_ERROR;
			byte[] body = null;
			// A negative retryTime counts as 0; retryTime 2 gives three attempts. Only exceptions
			// are retried, with no pause: a status-500 answer returns a Response and ends the
			// loop.
			int attempts = Math.max(0, task.retryTime) + 1;
			for (int i = 0; i < attempts && !cancelled; i++) {
				try {
					Response response = execute(this);
					flag = response.flag;
					body = response.body;
					break;
				} catch (Exception e) {
					Log.w(TAG, "attempt " + (i + 1) + "/" + attempts + " failed: " + task.mUrl + ": " + e);
				}
			}
			synchronized (mJobs) {
				// Removed before posting, so mJobs only ever holds unfinished jobs.
				mJobs.remove(this);
			}
			postOver(this, flag, body);
		}
	}

	/** The outcome of one attempt: the flag and, for a plain request, the body. */
	private static class Response {
		final int flag;
		final byte[] body;

		Response(int flag, byte[] body) {
			this.flag = flag;
			this.body = body;
		}
	}

	private void postStart(final Job job) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// cancelled is checked when the runnable runs on the main thread, so a cancel made
				// after posting still silences the callback.
				if (!job.cancelled && job.listener != null) {
					job.listener.onDownloadStart(job.task);
				}
			}
		});
	}

	private void postRefresh(final Job job, final int percent) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!job.cancelled && job.listener != null) {
					job.listener.onDownloadRefresh(job.task, percent);
				}
			}
		});
	}

	private void postOver(final Job job, final int flag, final byte[] body) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!job.cancelled && job.listener != null) {
					// The bytes are already in memory, so reading this stream never blocks.
					InputStream stream = body == null ? null : new ByteArrayInputStream(body);
					job.listener.onDownloadOver(flag, job.task, stream);
				}
			}
		});
	}

	/** The method: task.requestMethod, else the one of requestParams, else POST or GET. */
	private static String method(DownloadTask task) {
		RequestParams params = task.requestParams;
		String method = task.requestMethod;
		if (TextUtils.isEmpty(method) && params != null) {
			method = params.requestMethod;
		}
		if (TextUtils.isEmpty(method)) {
			// A file part makes POST the default, as does RequestParams.setPost or task.isPost.
			// With no params and isPost false the result is GET.
			boolean post = task.isPost || (params != null && (params.post || !params.files.isEmpty()));
			method = post ? "POST" : "GET";
		}
		// Upper-cased so that, for example, "put" matches the checks in execute.
		return method.toUpperCase();
	}

	/** One attempt: sends the request and reads the answer whole. */
	private Response execute(Job job) throws IOException {
		DownloadTask task = job.task;
		RequestParams params = task.requestParams;
		String method = method(task);
		String url = task.mUrl;
		byte[] body = null;
		String contentType = null;
		// Only POST and PUT carry a body; every other method sends everything in the URL.
		if ("POST".equals(method) || "PUT".equals(method)) {
			// Body priority: file parts (the text parameters travel as parts too), then the raw
			// queryString, then the text parameters as a form.
			if (params != null && !params.files.isEmpty()) {
				// A fresh random boundary for each attempt.
				String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
				body = multipart(params, boundary);
				contentType = "multipart/form-data; boundary=" + boundary;
			} else if (params != null && params.queryString != null) {
				body = params.queryString.getBytes("UTF-8");
				contentType = params.contentType != null ? params.contentType : FORM_TYPE;
			} else if (params != null && !params.names.isEmpty()) {
				body = encodeForm(params).getBytes("UTF-8");
				contentType = params.contentType != null ? params.contentType : FORM_TYPE;
			}
			// Without a body from requestParams, the task's queryString (or an empty body) is sent
			// as a form, so a POST always has a fixed-length body.
			if (body == null) {
				body = (task.queryString == null ? "" : task.queryString).getBytes("UTF-8");
				contentType = FORM_TYPE;
			} else {
				// When requestParams supplied the body, the task's queryString goes into the URL
				// instead.
				url = appendQuery(url, task.queryString);
			}
		} else {
			url = appendQuery(url, task.queryString);
			if (params != null) {
				url = appendQuery(url, encodeForm(params));
				url = appendQuery(url, params.queryString);
			}
		}

		URL address = new URL(url);
		// Lower-cased so cookies match regardless of case; they are keyed by the exact host, with
		// no domain or path rules.
		String host = address.getHost().toLowerCase();
		HttpURLConnection conn = (HttpURLConnection) address.openConnection();
		// Stored before any network call so cancel(String) can disconnect it.
		job.connection = conn;
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			if (job.cookieFile != null) {
				String cookies = cookieHeader(job.cookieFile, host);
				if (cookies != null) {
					conn.setRequestProperty("Cookie", cookies);
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length streaming sends Content-Length and lets the connection stream the
				// body instead of buffering another copy.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			// Blocks until the status line arrives; a connection failure throws here and counts as
			// a failed attempt.
			int code = conn.getResponseCode();
			// Cookies are stored for every status, including 4xx and 5xx, before the body is read.
			if (job.cookieFile != null && task.cookieStatus == 1) {
				saveCookies(job.cookieFile, host, conn.getHeaderFields());
			}
			if (code >= 500) {
				return new Response(FLAG_SERVER_ERROR, null);
			}
			// For 4xx the error stream is used; it may be null, and readAll then gives an empty
			// body.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			boolean handBody = task.mIsSimple || TextUtils.isEmpty(task.mPath);
			// A file is written only for a status below 400; a 4xx answer always hands over its
			// error body, whatever mIsSimple is.
			if (code < 400 && !TextUtils.isEmpty(task.mPath)) {
				// getContentLength is -1 when the server sends no length, and readToFile then
				// reports no progress until the end.
				byte[] data = readToFile(job, in, conn.getContentLength(), handBody);
				return new Response(FLAG_BODY, handBody ? data : null);
			}
			return new Response(FLAG_BODY, readAll(in));
		} finally {
			// Runs on every path, so cancel(String) finds no stale connection after an attempt
			// ends.
			conn.disconnect();
			job.connection = null;
		}
	}

	private static String appendQuery(String url, String query) {
		if (TextUtils.isEmpty(query)) {
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	private static String encodeForm(RequestParams params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// names and values are paired by index; a null value is sent as empty, as in "a=&b=2".
		for (int i = 0; i < params.names.size(); i++) {
			String value = params.values.get(i);
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(params.names.get(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * The whole body, every file included, is built in memory because fixed-length streaming needs
	 * its size first. Text parts come before file parts.
	 */
	private static byte[] multipart(RequestParams params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < params.names.size(); i++) {
			String value = params.values.get(i);
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + params.names.get(i) + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			out.write((value == null ? "" : value).getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		for (int i = 0; i < params.files.size(); i++) {
			File file = params.files.get(i);
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + params.fileNames.get(i)
					+ "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with "--".
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * A null stream gives an empty array, not null, so the listener still gets a (empty) stream
	 * with -3.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				copy(in, out);
			} finally {
				in.close();
			}
		}
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Writes the body to task.mPath (through a ".part" file renamed at the end), reporting progress
	 * in percent; returns the bytes too when keep is true.
	 */
	private byte[] readToFile(Job job, InputStream in, int length, boolean keep) throws IOException {
		File target = new File(job.task.mPath);
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Writing to a ".part" file means an interrupted download never leaves a half file under
		// mPath; an older file there stays until the new one is complete.
		File part = new File(target.getAbsolutePath() + ".part");
		ByteArrayOutputStream kept = keep ? new ByteArrayOutputStream() : null;
		OutputStream out = new FileOutputStream(part);
		boolean done = false;
		try {
			if (in != null) {
				byte[] buffer = new byte[8192];
				long total = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read; the exception leads the finally block to delete the
					// part file, and the retry loop then stops because cancelled is set.
					if (job.cancelled) {
						throw new IOException("cancelled");
					}
					out.write(buffer, 0, n);
					if (kept != null) {
						kept.write(buffer, 0, n);
					}
					total += n;
					// With length 2000, after 1000 bytes percent is 50; only changes are posted,
					// so at most 101 refreshes. Math.min clamps when more bytes arrive than
					// declared.
					if (length > 0) {
						int percent = (int) Math.min(100, total * 100 / length);
						if (percent != lastPercent) {
							lastPercent = percent;
							postRefresh(job, percent);
						}
					}
				}
				// Guarantees a final 100, which is the only refresh when the length is unknown.
				if (lastPercent != 100) {
					postRefresh(job, 100);
				}
			}
			// Closed before the rename so every byte is on disk; the second close in finally then
			// does nothing.
			out.close();
			// The target is deleted first because File.renameTo may fail onto an existing file on
			// some file systems.
			if (target.exists() && !target.delete()) {
				throw new IOException("cannot replace " + target);
			}
			if (!part.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
			done = true;
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
			// On any failure the part file is removed; a previous target survives unless it was
			// already deleted for the rename.
			if (!done) {
				part.delete();
			}
		}
		return kept != null ? kept.toByteArray() : null;
	}

	/** The stored cookies of a host as a Cookie header, or null when there are none. */
	private static String cookieHeader(File store, String host) {
		// The lock keeps a concurrent saveCookies from rewriting the file mid-read.
		synchronized (COOKIE_LOCK) {
			StringBuilder sb = new StringBuilder();
			for (String[] cookie : readCookies(store)) {
				if (cookie[0].equals(host)) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append(cookie[1]).append('=').append(cookie[2]);
				}
			}
			return sb.length() > 0 ? sb.toString() : null;
		}
	}

	/** Stores the Set-Cookie values of a response for the host. */
	private static void saveCookies(File store, String host, Map<String, List<String>> headers) {
		List<String> setCookies = new ArrayList<String>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Header names are matched ignoring case; the map's null key for the status line is
			// skipped, since equalsIgnoreCase(null) is false.
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
				setCookies.addAll(header.getValue());
			}
		}
		// A response that sets no cookies leaves the file untouched.
		if (setCookies.isEmpty()) {
			return;
		}
		synchronized (COOKIE_LOCK) {
			// The read, change and rewrite happen under one lock so two responses cannot drop each
			// other's cookies.
			List<String[]> cookies = readCookies(store);
			for (String setCookie : setCookies) {
				// Only the name=value before the first ';' is kept: "sid=abc; Path=/" stores sid =
				// abc. Attributes such as Path or Expires are dropped, so only an empty value
				// removes a cookie.
				String pair = setCookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				// Skips a pair with no '=' or with an empty name.
				if (eq <= 0) {
					continue;
				}
				String name = pair.substring(0, eq).trim();
				String value = pair.substring(eq + 1).trim();
				Iterator<String[]> it = cookies.iterator();
				// Earlier entries with the same host and name go first, so each host and name is
				// stored at most once.
				while (it.hasNext()) {
					String[] old = it.next();
					if (old[0].equals(host) && old[1].equals(name)) {
						it.remove();
					}
				}
				if (value.length() > 0) {
					cookies.add(new String[] { host, name, value });
				}
			}
			writeCookies(store, cookies);
		}
	}

	/** The store's lines: host, name and value separated by tabs. */
	private static List<String[]> readCookies(File store) {
		List<String[]> cookies = new ArrayList<String[]>();
		// A missing store means no cookies yet.
		if (!store.exists()) {
			return cookies;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(store), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The limit of 3 keeps a value that contains a tab whole; lines with fewer
					// than three fields are skipped.
					String[] cookie = line.split("\t", 3);
					if (cookie.length == 3) {
						cookies.add(cookie);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read cookies " + store + ": " + e);
		}
		return cookies;
	}

	private static void writeCookies(File store, List<String[]> cookies) {
		try {
			File parent = store.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// The whole file is rewritten from the list each time.
			Writer writer = new OutputStreamWriter(new FileOutputStream(store), "UTF-8");
			try {
				for (String[] cookie : cookies) {
					writer.write(cookie[0] + "\t" + cookie[1] + "\t" + cookie[2] + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot write cookies " + store + ": " + e);
		}
	}
}
