package com.mobi.controler.tools.download;

import java.io.InputStream;

/**
 * Callbacks of one DownloadTask. DownloadCenter calls them all on the main thread: first
 * onDownloadStart, then any onDownloadRefresh (file downloads only), and at the end one
 * onDownloadOver.
 */
public interface DownloadListener {

	/** The task left the queue and its request is about to be sent. */
	void onDownloadStart(DownloadTask t);

	/** Progress of a file download to DownloadTask.mPath, in percent (0 to 100). */
	void onDownloadRefresh(DownloadTask t, int percent);

	/** Part of the contract; DownloadCenter has no pause, so it never calls this. */
	void onDownloadPause(DownloadTask t);

	/**
	 * The end of the task.
	 * @param flag -3: a response body came back (also for an HTTP 4xx answer); -4: the server
	 *        answered with status 500 or more; -5: no answer (no connection, or an IO error after
	 *        all retries).
	 * @param stream with -3, the whole body, already read, for a plain request (mIsSimple, or no
	 *        mPath); null for a file download whose body went to the file mPath (for a 4xx answer
	 *        no file is written and the stream is the error body); null with -4 and -5.
	 */
	void onDownloadOver(int flag, DownloadTask t, InputStream stream);
}
