package com.mobi.controler.tools.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters and body of a request. Text parameters go out URL-encoded as a form
 * (application/x-www-form-urlencoded, UTF-8), or as multipart/form-data when a File parameter is
 * present. setQueryString gives a raw body instead (with setContentType, e.g. JSON). For a GET the
 * text parameters are appended to the URL.
 */
public class RequestParams {

	final List<String> names = new ArrayList<String>();
	final List<String> values = new ArrayList<String>();
	final List<String> fileNames = new ArrayList<String>();
	final List<File> files = new ArrayList<File>();
	boolean post;
	String requestMethod;
	String queryString;
	String contentType;

	public void addBodyParameter(String name, String value) {
		names.add(name);
		values.add(value);
	}

	/** A file part; the request becomes multipart/form-data and is sent with POST by default. */
	public void addBodyParameter(String name, File file) {
		fileNames.add(name);
		files.add(file);
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	/** "POST", "PUT" ...; wins over setPost. */
	public void setRequestMethod(String method) {
		this.requestMethod = method;
	}

	/** The raw body to send as is (used instead of the text parameters). */
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/** The Content-Type of a raw or form body. */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
