package com.mobi.controler.tools.download;

/**
 * One HTTP request for DownloadCenter. The caller fills in the public fields and hands the task to
 * DownloadCenter.start.
 */
public class DownloadTask {

	/** The address. queryString and, for GET, the text parameters of requestParams are appended. */
	public String mUrl;

	/** Identifies the task; DownloadCenter.cancel(String) matches on it. */
	public String mId;

	/** A label naming the kind of request. */
	public String mTag;

	/**
	 * true: a plain request whose whole body is handed to onDownloadOver. false together with mPath:
	 * a file download, the body goes to the file mPath and onDownloadOver gets no stream.
	 */
	public boolean mIsSimple;

	/**
	 * When set, a successful body (status below 400) is also written to this file (parent folders
	 * are made). With mIsSimple false this is a file download.
	 */
	public String mPath;

	/** POST instead of GET when neither requestMethod nor requestParams names a method. */
	public boolean isPost;

	/**
	 * Already encoded "a=1&b=2": appended to the URL for GET (and DELETE ...), sent as the form body
	 * for POST when there is no requestParams body.
	 */
	public String queryString;

	/** Body parameters (form, multipart or a raw body); see RequestParams. */
	public RequestParams requestParams;

	/** An explicit HTTP method ("DELETE", "PUT" ...); wins over requestParams and isPost. */
	public String requestMethod;

	/**
	 * 0: no cookies. 1: send the stored cookies and store those the response sets (logins and other
	 * calls where the server may start the session). 2: send the stored cookies only.
	 */
	public int cookieStatus;

	/**
	 * The name of the cookie store (a file in the app's files folder); when null, the one set by
	 * DownloadCenter.setCookiePath is used.
	 */
	public String cookiePath;

	/** How many times to try again after an IO failure (0: one attempt only). */
	public int retryTime;
}
